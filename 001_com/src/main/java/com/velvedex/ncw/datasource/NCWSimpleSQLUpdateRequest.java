package com.velvedex.ncw.datasource;

/**
 * An update given as SQL text, which may hold several statements.
 */
public class NCWSimpleSQLUpdateRequest extends NCWUpdateRequest
{
    /**
     * Null until set, and toString then shows "(null)".
     */
    protected String _sql = null;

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
