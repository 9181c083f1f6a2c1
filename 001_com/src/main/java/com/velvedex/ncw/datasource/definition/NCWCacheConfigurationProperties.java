package com.velvedex.ncw.datasource.definition;

/**
 * Settings of a data source's results cache: whether it is on, how long a result stays valid and
 * how often the cleaner runs (seconds). The cache is off unless the definition turns it on.
 */
public class NCWCacheConfigurationProperties
{
    protected boolean _enabled = false;
    /**
     * Both times are in seconds, so 60 means one minute.
     */
    protected long _maxAge = 60;
    protected long _cleanerSleepTime = 60;

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    public long getMaxAge()
    {
        return _maxAge;
    }

    public void setMaxAge(long maxAge)
    {
        _maxAge = maxAge;
    }

    public long getCleanerSleepTime()
    {
        return _cleanerSleepTime;
    }

    /**
     * This setter is named setCleanSleepTime, unlike its getter.
     */
    public void setCleanSleepTime(long cleanerSleepTime)
    {
        _cleanerSleepTime = cleanerSleepTime;
    }
}
