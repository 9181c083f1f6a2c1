package com.velvedex.ncw.datasource.assignment;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the available servers of a list in turn.
 */
public class NCWRobinator
{
    protected List _readServerList = new ArrayList();

    /**
     * This is where the next search starts. It is reset to 0 with each new list and stays within
     * 0..size-1.
     */
    protected int _next = 0;

    public synchronized void setReadServerList(List readServerList)
    {
        _readServerList = readServerList;
        _next = 0;
    }

    /**
     * @return the next available server after the one last handed out
     * @throws NCWDataSourceException if none is available
     */
    public synchronized NCWDataSource getNextAvailableServer() throws NCWDataSourceException
    {
        // An empty list skips the loop and throws, so size 0 never reaches the modulo.
        int size = _readServerList.size();
        for (int i = 0; i < size; i++)
        {
            // Scans at most one full lap from _next, skipping unavailable servers. Example: with
            // size 3, _next 2 and server 2 down, index 0 is handed out and _next becomes 1.
            NCWDataSource server = (NCWDataSource) _readServerList.get((_next + i) % size);
            if (server.isInAvailable())
            {
                _next = (_next + i + 1) % size;
                return server;
            }
        }
        throw new NCWDataSourceException("NCWRobinator: no read server available");
    }
}
