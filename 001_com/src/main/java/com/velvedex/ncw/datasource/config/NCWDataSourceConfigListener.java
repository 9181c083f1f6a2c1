package com.velvedex.ncw.datasource.config;

/**
 * Told before (IS_RESYNCHRONIZING) and after (RESYNCHRONIZED) a data source configuration is
 * resynchronized.
 */
public interface NCWDataSourceConfigListener
{
    /**
     * An exception thrown here is logged by fireEvent and does not stop the other listeners.
     */
    public void configChanged(NCWConfigChangeEvent event);
}
