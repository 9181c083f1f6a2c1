package com.velvedex.ncw.datasource.definition;

import java.util.List;

/**
 * A source of the preferred default data source names, most preferred first.
 */
public interface NCWDefaultDataSourceListProvider
{
    /**
     * @return the names, or null when they could not be read
     */
    public List getDefaultDataSourceList();
}
