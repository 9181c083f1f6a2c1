package com.velvedex.ncw.datasource;

import java.sql.SQLException;

/**
 * Runs SQL updates on the JDBC connection of an NCWConnection.
 */
public class NCWSimpleSQLUpdateConnectionRequestWorker extends NCWConnectionRequestWorker
{
    /**
     * @return the number of rows changed
     */
    public int doUpdate(String updateString) throws SQLException
    {
        // SQLException passes to the caller; nothing is caught or retried here.
        return executeUpdate(updateString);
    }
}
