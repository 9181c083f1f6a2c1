/*
 * Builds a multi server datasource from its definition by copying the name, enabled flag, failback
 * resync wait and result cache settings. It then opens connections for the primary server, the
 * optional backup and every read server. Connections come from the inherited createConnection, so
 * each one gets the datasource's shared credentials, polling settings and timeout. A missing
 * primary or an empty read server list stops generation with IllegalArgumentException.
 */
package com.velvedex.ncw.datasource.generator;

import com.velvedex.ncw.datasource.NCWConnection;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;
import com.velvedex.ncw.datasource.NCWDataSourceReadCloud;
import com.velvedex.ncw.datasource.NCWMSDataSource;
import com.velvedex.ncw.datasource.definition.NCWMSDataSourceDefinition;
import com.velvedex.ncw.datasource.definition.NCWOSDefinition;
import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NCWMSConnectionProviderWorker extends NCWSSConnectionGeneratorWorker
{
    protected NCWConnectionFactory _connectionFactory = new NCWConnectionFactory();

    public NCWMSConnectionProviderWorker()
    {
    }

    /**
     * This overload takes the multi server definition type, so it does not override the inherited
     * method, and callers must pass a statically typed NCWMSDataSourceDefinition to reach it.
     */
    public NCWDataSource generateDataSource(NCWMSDataSourceDefinition dataSourceDefinition) throws
            NCWDataSourceException,
            NullPointerException,
            IllegalArgumentException
    {
        if(dataSourceDefinition == null)
            throw new NullPointerException();

        Utility.monitor(1, "Generating MSD DataSource: " + dataSourceDefinition.getName());

        NCWMSDataSource dataSource = new NCWMSDataSource();

        dataSource.setName(dataSourceDefinition.getName());
        dataSource.setEnabled(dataSourceDefinition.isEnabled());
        dataSource.setFailBackResyncWaitTime(dataSourceDefinition.getFailBackResyncWaitTime());
        dataSource.getResultsCache().setCacheProperties(dataSourceDefinition.getCacheProperties());
        // The order is primary, backup, then read cloud. If the primary is missing, the exception
        // stops the method before the backup or read servers get connections.
        generatePrimary(dataSource, dataSourceDefinition);
        generateBackup(dataSource, dataSourceDefinition);
        generateReadCloud(dataSource, dataSourceDefinition);

      return dataSource;
    }

    protected void generatePrimary(NCWMSDataSource dataSource, NCWMSDataSourceDefinition dataSourceDefinition) throws
            IllegalArgumentException
    {
        NCWOSDefinition primaryOSDefinition = dataSourceDefinition.getPrimaryOSDefinition();
        NCWConnection primaryConnection = null;

        if(primaryOSDefinition == null)
            throw new IllegalArgumentException("No primary datasource defined!");

        primaryConnection = createConnection(primaryOSDefinition, dataSourceDefinition, dataSource.getDataSourceConfig());
        Utility.nCWAssert(dataSource);
        Utility.nCWAssert(primaryConnection);

        dataSource.setPrimaryConnection(primaryConnection);
    }

    protected void generateBackup(NCWMSDataSource dataSource, NCWMSDataSourceDefinition dataSourceDefinition)
    {
        NCWOSDefinition backupOSDefinition = dataSourceDefinition.getBackupOSDefinition();

        if(backupOSDefinition != null) // NCWMSDS may not have a backup OS
        {
            NCWConnection backupConnection = createConnection(backupOSDefinition, dataSourceDefinition, dataSource.getDataSourceConfig());

            dataSource.setFailoverConnection(backupConnection);
        }
    }

    protected void generateReadCloud(NCWMSDataSource dataSource, NCWMSDataSourceDefinition dataSourceDefinition) throws IllegalArgumentException
    {
        NCWDataSourceReadCloud readCloud = new NCWDataSourceReadCloud();
        // The read cloud definition must not be null here; a definition built by the multi server
        // factory always has one, because the factory asserts it before setting it.
        List readServers = dataSourceDefinition.getNCWReadCloudDefinition().getOSDefinitions();

        // A null or empty list is rejected, for example when every configured read server was
        // malformed and skipped by the factory.
        if(readServers == null || readServers.size() == 0)
            throw new IllegalArgumentException("No Read Servers specified for the datasource " + dataSourceDefinition.getName());

        ArrayList readConnections = new ArrayList();

        // Connections are added in the same order as the read server definitions.
        for(Iterator i = readServers.iterator(); i.hasNext(); )
        {
            NCWOSDefinition osDefinition = (NCWOSDefinition)i.next();
            NCWConnection readConnection = createConnection(osDefinition, dataSourceDefinition, dataSource.getDataSourceConfig());

            readConnections.add(readConnection);
        }
        readCloud.setReadServers(readConnections);
        dataSource.setReadCloud(readCloud);
    }
}
