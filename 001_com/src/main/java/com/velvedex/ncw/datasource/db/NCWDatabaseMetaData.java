package com.velvedex.ncw.datasource.db;

import com.velvedex.ncw.datasource.NCWConnection;

/**
 * Ties the field metadata of a connection to that connection; the connection's metadata worker
 * reads the JDBC metadata through it.
 */
public class NCWDatabaseMetaData
{
    /**
     * Null until setNCWConnection, and the metadata worker needs it set before reading.
     */
    protected NCWConnection _ncwConnection = null;

    public NCWConnection getNCWConnection()
    {
        return _ncwConnection;
    }

    public void setNCWConnection(NCWConnection connection)
    {
        _ncwConnection = connection;
    }
}
