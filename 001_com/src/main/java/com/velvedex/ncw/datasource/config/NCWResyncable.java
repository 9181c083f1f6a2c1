package com.velvedex.ncw.datasource.config;

import com.velvedex.ncw.datasource.NCWDataSourceException;

/**
 * Anything that re-reads its cached state from a data source when the configuration is
 * resynchronized.
 */
public interface NCWResyncable
{
    /**
     * Called from notifyResyncables; an exception thrown here is logged and the others still run.
     */
    public void resync() throws NCWDataSourceException;
}
