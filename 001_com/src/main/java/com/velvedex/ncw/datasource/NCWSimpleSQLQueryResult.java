package com.velvedex.ncw.datasource;

import java.util.List;

/**
 * Rows of a plain SQL query, each an Object[] of column values.
 */
public class NCWSimpleSQLQueryResult extends NCWResult
{
    /**
     * Null until set. NCWOSUsers.resync iterates this list, so a result without one fails that
     * resync.
     */
    protected List _resultsList = null;

    public List getResultsList()
    {
        return _resultsList;
    }

    public void setResultsList(List resultsList)
    {
        _resultsList = resultsList;
    }
}
