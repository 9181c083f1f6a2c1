package com.velvedex.ncw.datasource.assignment;

import java.io.Serializable;

/**
 * A user's session with one data source: the address assigned to it, null until assigned.
 */
public class NCWConnectionSession implements Serializable
{
    /**
     * Null means no read server has been assigned yet. This class is Serializable so it can live
     * in an HTTP session.
     */
    protected NCWConnectionAddress _connectionAddress = null;

    public NCWConnectionAddress getConnectionAddress()
    {
        return _connectionAddress;
    }

    public void setConnectionAddress(NCWConnectionAddress connectionAddress)
    {
        _connectionAddress = connectionAddress;
    }
}
