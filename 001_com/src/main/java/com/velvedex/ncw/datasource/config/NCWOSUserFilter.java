package com.velvedex.ncw.datasource.config;

/**
 * The restriction filter of an Object Server user: a where-clause that limits the rows the user
 * sees. An empty filter means none.
 */
public class NCWOSUserFilter
{
    protected String _filter = "";

    public boolean filterEnabled()
    {
        // Null also counts as no filter, though the default is the empty text.
        return _filter != null && _filter.length() != 0;
    }

    public String getFilter()
    {
        return _filter;
    }

    void setFilter(String filter)
    {
        _filter = filter;
    }
}
