package com.velvedex.ncw.datasource.config;

import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWDataSourceException;

/**
 * Base of the configuration parts (users, groups, colors, conversions...) that are read from the
 * data source they are given.
 */
public abstract class NCWConfigElementContainer
{
    protected NCWDataSource _dataSource = null;

    public NCWDataSource getDataSource()
    {
        return _dataSource;
    }

    public void setDataSource(NCWDataSource dataSource)
    {
        _dataSource = dataSource;
    }

    /**
     * Re-reads this part from the data source set above. NCWOSUsers throws when that data source
     * is null or unavailable.
     */
    public abstract void resync() throws NCWDataSourceException;
}
