package com.velvedex.ncw.datasource.definition;

/**
 * Settings of a data source's configuration cache: the seconds between two resyncs.
 */
public class NCWConfigCacheConfigurationProperties
{
    /**
     * The value is in seconds, so the default of 3600 resyncs once an hour.
     */
    protected long _resyncTime = 3600;

    public long getResyncTime()
    {
        return _resyncTime;
    }

    public void setResyncTime(long resyncTime)
    {
        _resyncTime = resyncTime;
    }
}
