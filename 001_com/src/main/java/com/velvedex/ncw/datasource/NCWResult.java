/*
 * Holds a query's status, the request it answers and its keep options; NCWSSDataSource caches a
 * result only when its status is 0.
 */
package com.velvedex.ncw.datasource;

/**
 * The answer to a query: status 0 means success.
 */
public class NCWResult
{
    /**
     * Default 0, so a result counts as successful until setStatus changes it.
     */
    protected int _status = 0;

    protected NCWQueryRequest _request = null;

    protected NCWResultOptions _resultOptions = new NCWResultOptions();

    public int getStatus()
    {
        return _status;
    }

    public void setStatus(int status)
    {
        _status = status;
    }

    public void setRequest(NCWQueryRequest request)
    {
        _request = request;
    }

    public NCWResultOptions getResultOptions()
    {
        return _resultOptions;
    }
}
