package com.velvedex.ncw.datasource;

/**
 * The answer to an update: status 0 means success, 1 failure.
 */
public class NCWUpdateResponse
{
    /**
     * Defaults to 0, so a response whose status is never set reads as success.
     */
    protected int _status = 0;

    public int getStatus()
    {
        return _status;
    }

    public void setStatus(int status)
    {
        _status = status;
    }
}
