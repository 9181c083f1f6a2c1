/*
 * Turns a datasource definition into a live datasource by choosing a worker from the definition's
 * type code: -101 goes to the single server worker and -100 to the multi server worker. Any other
 * code is logged and rejected with IllegalArgumentException, as is a request without a definition,
 * and a null request gives NullPointerException.
 */
package com.velvedex.ncw.datasource.generator;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.definition.NCWDataSourceDefinition;
import com.velvedex.ncw.datasource.definition.NCWFailoverPairDefinition;
import com.velvedex.ncw.datasource.definition.NCWMSDataSourceDefinition;
import com.velvedex.wave.utility.LogFile;

/** Ingest a dataSource Definition and then return a production datasource */

public class NCWConnectionGenerator
{
    protected NCWSSConnectionGeneratorWorker _ssConnectionGeneratorWorker = new NCWSSConnectionGeneratorWorker();
    public NCWMSConnectionProviderWorker _msConnectionProviderWorker = new NCWMSConnectionProviderWorker();
    public NCWConnectionGenerator()
    {
    }

    public NCWDataSource generateDataSource(NCWDataSourceGeneratorRequest request) throws NullPointerException, IllegalArgumentException, NCWDataSourceException
    {
        if(request == null)
            throw new NullPointerException();

        NCWDataSource dataSource = null;
        NCWDataSourceDefinition dataSourceDefinition = request.getDataSourceDefinition();

        if(dataSourceDefinition == null)
            throw new IllegalArgumentException();

        // The type code is checked instead of instanceof because the multi server definition is a
        // subclass of the single server one and would match both.
        if(dataSourceDefinition.getType() == -101) // single server datasource
        {
            dataSource = _ssConnectionGeneratorWorker.generateDataSource((NCWFailoverPairDefinition)dataSourceDefinition);
        }
        else
        if (dataSourceDefinition.getType() == -100) // multi server datasource
        {
            // The cast selects the worker's multi server overload. Without it, the call would
            // resolve to the inherited single server method and build no read cloud.
            dataSource = _msConnectionProviderWorker.generateDataSource((NCWMSDataSourceDefinition)dataSourceDefinition);
        }
        else
        {
            LogFile.println("NCWConnectionGenerator.generateDataSource() unknown datasource type: " + dataSourceDefinition.getType());
            throw new IllegalArgumentException("Unknown data source type!");
        }
        return dataSource;
    }
}
