package com.velvedex.ncw.datasource;

import com.velvedex.ncw.datasource.assignment.NCWAssigninatorProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The read servers (NCWConnections) of a multi server data source.
 */
public class NCWDataSourceReadCloud implements NCWAssigninatorProvider
{
    /**
     * A raw list of NCWConnection. The setter and getter hand over the list itself, so callers
     * share one instance.
     */
    protected List _readServers = new ArrayList();

    public void setReadServers(List readServers)
    {
        _readServers = readServers;
    }

    public List getReadServerList()
    {
        return _readServers;
    }
}
