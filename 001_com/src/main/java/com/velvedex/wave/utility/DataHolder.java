package com.velvedex.wave.utility;

/**
 * The status summary of one entity: its metric, lowest and highest severity, flash setting and
 * the number of events at each severity.
 */
public class DataHolder
{
    private int _metric = 0;
    private int _minSeverity = 0;
    private int _maxSeverity = 0;
    private int _flash = 0;
    /**
     * Six counts, for severities 0 to 5. setDistribution keeps the given array without a length
     * check, and getDistribution returns it directly.
     */
    private int[] _distribution = new int[6];

    public int getMetric()
    {
        return _metric;
    }

    public void setMetric(int metric)
    {
        _metric = metric;
    }

    public int getMinSeverity()
    {
        return _minSeverity;
    }

    public void setMinSeverity(int severity)
    {
        _minSeverity = severity;
    }

    public int getMaxSeverity()
    {
        return _maxSeverity;
    }

    public void setMaxSeverity(int severity)
    {
        _maxSeverity = severity;
    }

    public int getFlash()
    {
        return _flash;
    }

    /**
     * Event counts indexed by severity.
     */
    public int[] getDistribution()
    {
        return _distribution;
    }

    public void setDistribution(int[] distribution)
    {
        _distribution = distribution;
    }
}
