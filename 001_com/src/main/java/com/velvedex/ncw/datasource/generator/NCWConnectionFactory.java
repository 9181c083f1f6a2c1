/*
 * Builds a new NCWConnection on every call from the data source config, then attaches the
 * ObjectServer definition; nothing is cached or shared between calls.
 */
package com.velvedex.ncw.datasource.generator;

import com.velvedex.ncw.datasource.NCWConnection;
import com.velvedex.ncw.datasource.config.NCWDataSourceConfig;
import com.velvedex.ncw.datasource.definition.NCWOSDefinition;

/**
 * Makes the connection to one ObjectServer of a data source.
 */
public class NCWConnectionFactory
{
    public NCWConnection getOSConnection(NCWOSDefinition definition, NCWDataSourceConfig config)
    {
        NCWConnection connection = new NCWConnection(config);
        connection.setOSDefinition(definition);
        return connection;
    }
}
