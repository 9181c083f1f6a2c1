package com.velvedex.ncw.utility;

/**
 * The one source of the current time, in milliseconds.
 */
public class NCWTimeProvider
{
    private static final NCWTimeProvider _instance = new NCWTimeProvider();

    private NCWTimeProvider()
    {
    }

    public static NCWTimeProvider getInstance()
    {
        return _instance;
    }

    public long getCurrentTime()
    {
        // Wall-clock time, so it can jump when the system clock is changed.
        return System.currentTimeMillis();
    }
}
