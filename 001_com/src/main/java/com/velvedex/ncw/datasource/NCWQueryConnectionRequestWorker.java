package com.velvedex.ncw.datasource;

import java.sql.SQLException;

/**
 * Runs one kind of query on the JDBC connection of an NCWConnection.
 */
public abstract class NCWQueryConnectionRequestWorker extends NCWConnectionRequestWorker
{
    /**
     * SQLException from the JDBC connection is left to the caller. Each subclass runs one kind of
     * query.
     */
    public abstract NCWResult doQuery(NCWQueryRequest request) throws NCWDataSourceException, SQLException;
}
