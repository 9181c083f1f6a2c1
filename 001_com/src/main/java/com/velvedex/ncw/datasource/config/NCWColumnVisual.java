package com.velvedex.ncw.datasource.config;

/**
 * The column title of one field (alerts.col_visuals row).
 */
public class NCWColumnVisual
{
    /**
     * Only setters exist, and both field and title stay null until set.
     */
    protected String _field = null;
    protected String _title = null;

    public void setField(String field)
    {
        _field = field;
    }

    public void setTitle(String title)
    {
        _title = title;
    }
}
