/*
 * Carries raw SQL text as query type 0; NCWSSDataSource keys its results cache on this text.
 */
package com.velvedex.ncw.datasource;

/**
 * A plain SQL query (query type 0).
 */
public class NCWSimpleSQLQueryRequest extends NCWQueryRequest
{
    protected String _sql = null;

    public NCWSimpleSQLQueryRequest()
    {
    }

    public NCWSimpleSQLQueryRequest(String sql)
    {
        _sql = sql;
    }

    public int getQueryType()
    {
        // doQuery casts only type 0 requests to this class, to read the SQL used as the cache key.
        return 0;
    }

    public String getSQL()
    {
        return _sql;
    }

    public void setSQL(String sql)
    {
        _sql = sql;
    }

    public String toString()
    {
        return getClass().getName() + "(" + getSQL() + ")";
    }
}
