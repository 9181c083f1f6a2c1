package com.velvedex.ncw.datasource;

import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;

/**
 * A query for a data source. A sessioned request is read from the server assigned to the user's
 * connection sessions, where the data source has several read servers.
 */
public abstract class NCWQueryRequest
{
    /**
     * Used only when _isSessioned is set and the data source has read servers.
     */
    protected NCWConnectionSessions _connectionSessions = null;

    protected boolean _isSessioned = false;

    /**
     * Starts as new cachable options, so a query may be answered from the results cache unless the
     * caller sets otherwise.
     */
    protected NCWResultOptions _resultOptions = new NCWResultOptions();

    /**
     * NCWSSDataSource runs types 0 and 1 and throws NCWUnknownQueryTypeException for any other.
     */
    public abstract int getQueryType();

    public NCWConnectionSessions getConnectionSessions()
    {
        return _connectionSessions;
    }

    public void setConnectionSessions(NCWConnectionSessions connectionSessions)
    {
        _connectionSessions = connectionSessions;
    }

    public boolean isSessioned()
    {
        return _isSessioned;
    }

    public void setIsSessioned(boolean isSessioned)
    {
        _isSessioned = isSessioned;
    }

    public NCWResultOptions getResultOptions()
    {
        return _resultOptions;
    }

    public void setResultOptions(NCWResultOptions resultOptions)
    {
        _resultOptions = resultOptions;
    }
}
