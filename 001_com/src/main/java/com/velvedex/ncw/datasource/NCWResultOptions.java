package com.velvedex.ncw.datasource;

/**
 * How a result may be kept: whether the results cache may hold it, and for how many seconds.
 */
public class NCWResultOptions
{
    /**
     * Results may be cached unless a request turns this off.
     */
    protected boolean _cachable = true;

    /**
     * Seconds. Defaults to 0.
     */
    protected long _maxAge = 0L;

    public boolean isCachable()
    {
        return _cachable;
    }

    public void setCachable(boolean cachable)
    {
        _cachable = cachable;
    }

    /**
     * @return the age in seconds after which a cached result is no longer used
     */
    public long getMaxAge()
    {
        return _maxAge;
    }

    public void setMaxAge(long maxAge)
    {
        _maxAge = maxAge;
    }
}
