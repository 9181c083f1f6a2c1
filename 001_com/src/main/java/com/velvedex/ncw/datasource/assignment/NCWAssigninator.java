package com.velvedex.ncw.datasource.assignment;

import com.velvedex.ncw.datasource.NCWConnection;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;

/**
 * Assigns the users' connection sessions to read servers.
 */
public interface NCWAssigninator
{
    /**
     * Given the provider whose read server list the assignments are drawn from. It may fail with
     * NCWDataSourceException.
     */
    void setProvider(NCWAssigninatorProvider provider) throws NCWDataSourceException;

    /**
     * @param session the user's session with this data source; its address is set when a read
     *            server is assigned
     * @param writeConnection the connection updates go to
     * @return the read server to use
     */
    NCWDataSource getConnection(NCWConnectionSession session, NCWConnection writeConnection) throws NCWDataSourceException;
}
