/*
 * Wraps a result in an NCWCachedResult, which stamps it with the current time.
 */
package com.velvedex.ncw.datasource.cache;

import com.velvedex.ncw.datasource.NCWResult;

public class NCWCachedResultFactory
{
    public NCWCachedResult createCachedResult(NCWResult result)
    {
        return new NCWCachedResult(result);
    }
}
