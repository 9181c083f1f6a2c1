/*
 * Groups four references into one mutable holder so they can be passed along as a single argument.
 * Every field starts null, and each setter stores the given reference without checking it. A
 * consumer must therefore allow for any field whose setter was never called being null.
 */
package com.velvedex.ncw.datasource.utils;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWSQLToolUpdateRequest;
import com.velvedex.ncw.datasource.assignment.NCWConnectionSessions;
import com.velvedex.ncw.datasource.config.NCWUserIdentifier;

/**
 * What NCWUpdateRequestFactory needs to filter an SQL tool update: the request, the user running
 * it, the data source and the user's connection sessions.
 */
public class NCWUpdateRequestTemplate
{
    protected NCWSQLToolUpdateRequest _sqlToolUpdateRequest = null;

    /**
     * The connection sessions of the same user, kept beside the data source so both are at hand
     * together.
     */
    protected NCWConnectionSessions _connectionSessions = null;

    protected NCWUserIdentifier _user = null;

    protected NCWDataSource _dataSource = null;

    public NCWSQLToolUpdateRequest getSqlToolUpdateRequest()
    {
        return _sqlToolUpdateRequest;
    }

    public void setSqlToolUpdateRequest(NCWSQLToolUpdateRequest sqlToolUpdateRequest)
    {
        _sqlToolUpdateRequest = sqlToolUpdateRequest;
    }

    public NCWConnectionSessions getConnectionSessions()
    {
        return _connectionSessions;
    }

    public void setConnectionSessions(NCWConnectionSessions connectionSessions)
    {
        _connectionSessions = connectionSessions;
    }

    public NCWUserIdentifier getUser()
    {
        return _user;
    }

    public void setUser(NCWUserIdentifier user)
    {
        _user = user;
    }

    public NCWDataSource getDataSource()
    {
        return _dataSource;
    }

    public void setDataSource(NCWDataSource dataSource)
    {
        _dataSource = dataSource;
    }
}
