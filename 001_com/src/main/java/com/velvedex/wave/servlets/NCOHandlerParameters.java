package com.velvedex.wave.servlets;

import java.util.Map;

/**
 * The per-entity request parameters of a handler page: displayed columns (entity to int[]) and
 * first and last rows (entity to Integer). Each map is null when the request names none.
 */
public class NCOHandlerParameters
{
    protected Map _columns;
    protected Map _startRows;
    protected Map _endRows;

    /**
     * The map is stored as given and not copied; null stands for no columns named.
     */
    public void setColumnsParameters(Map columns)
    {
        _columns = columns;
    }

    public Map getColumnsParameters()
    {
        return _columns;
    }

    /**
     * Start and end rows are kept apart, so either map may be set while the other stays null.
     */
    public void setStartRowsParameters(Map startRows)
    {
        _startRows = startRows;
    }

    public Map getStartRowsParameters()
    {
        return _startRows;
    }

    public void setEndRowsParameters(Map endRows)
    {
        _endRows = endRows;
    }

    public Map getEndRowsParameters()
    {
        return _endRows;
    }
}
