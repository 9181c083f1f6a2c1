package com.velvedex.ncw.datasource;

import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;

/**
 * A change to a data source. Update type 0 is plain SQL, 1 a journal insert.
 */
public abstract class NCWUpdateRequest
{
    protected NCWConnectionSessions _connectionSessions = null;

    public NCWConnectionSessions getConnectionSessions()
    {
        return _connectionSessions;
    }

    public void setConnectionSessions(NCWConnectionSessions connectionSessions)
    {
        _connectionSessions = connectionSessions;
    }
}
