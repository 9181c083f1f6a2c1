package com.velvedex.ncw.datasource.cache;

import com.velvedex.ncw.datasource.NCWResult;
import com.velvedex.ncw.utility.NCWTimeProvider;

/**
 * A result in the results cache with the time it was stored. It has aged once it is older than
 * the max age (seconds) of its result options.
 */
public class NCWCachedResult
{
    protected NCWResult _result;

    protected long _storeTime;

    public NCWCachedResult(NCWResult result)
    {
        _result = result;
        _storeTime = NCWTimeProvider.getInstance().getCurrentTime();
    }

    public NCWResult getResult()
    {
        return _result;
    }

    public boolean hasAged()
    {
        long age = NCWTimeProvider.getInstance().getCurrentTime() - _storeTime;
        // The max age is in seconds and is scaled to the provider's milliseconds. With max age 60,
        // a result 60001 ms old has aged, but one 60000 ms old has not.
        return age > _result.getResultOptions().getMaxAge() * 1000L;
    }
}
