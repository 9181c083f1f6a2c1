package com.velvedex.ncw.datasource.cache;

import com.velvedex.ncoweb.nova.Nova;
import com.velvedex.ncw.NCWObject;
import com.velvedex.ncw.NCWReport;
import com.velvedex.ncw.NCWReportRequest;
import com.velvedex.ncw.NCWSimpleReport;
import com.velvedex.ncw.datasource.NCWConnectionEvent;
import com.velvedex.ncw.datasource.NCWConnectionListener;
import com.velvedex.ncw.datasource.NCWDataSource;
import com.velvedex.ncw.datasource.NCWResult;
import com.velvedex.ncw.datasource.definition.NCWCacheConfigurationProperties;
import com.velvedex.ncw.utility.NCWSimpleKey;
import com.velvedex.ncw.utility.NCWTimeProvider;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The NCWResultsCache class stores various NCWResults for the purpose of
 * minimizing access to database resources. Results are stored under an
 * NCWSimpleKey and given the maximum age from the cache properties.
 * Aged results are removed on lookup and by a background cleaner thread.
 * The cache is flushed on any connection event and when it is disabled.
 * The cache properties define the following values.
 * <ul>
 * <li>Max age
 * <li>Cleaner sleep time
 * <li>Enable cacheing
 * </ul>
 */
public class NCWResultsCache
        implements NCWObject, NCWConnectionListener, Runnable
{

    /**
     * Default sleep time of the cleaner thread, in seconds.
     */
    protected static final long DEFAULT_CLEANER_SLEEPTIME = 60L;

    /**
     * Minimum sleep time of the cleaner thread, in seconds.
     */
    protected static final long MINIMUM_CLEANER_SLEEPTIME = 30L;

    /**
     * The datasource that these results come from.
     */
    protected NCWDataSource _dataSource = null;

    protected NCWCachedResultFactory _resultsFactory;

    /**
     * The _cachedResults is used to cache NCWResults. The key into the HashMap
     * is an NCWSimpleKey.
     * @see #storeResults
     * @see #getResults
     * @see #flush
     */
    protected Map _cachedResults;

    /**
     * A new thread is created to manage the
     * cleaning up of the cache. This thread appears after the
     * first results are stored in the cache.
     */
    protected Thread _cleanerThread = null;

    /**
     * The time that the {@link #run run()} method for _cleanerThread
     * will sleep for. This is in seconds.
     */
    protected long _cleanerSleepTime = DEFAULT_CLEANER_SLEEPTIME;

    /**
     * Holds the NCWCacheConfigurationProperties interface
     * which defines various properties used by this object
     * such as enabled, and max age. This value should NEVER
     * be null.
     */
    protected NCWCacheConfigurationProperties _cacheProperties;
    /**
     * A long used to keep track of when the last purgeAgedResults()
     * call was made.
     */
    protected long _lastPurgeTime = 0;

    /**
     * The default constructor creates an NCWResultsCache using an HashMap.
     * The HashMap is wrapped in a Collections.synchronizedMap so that
     * the cache can be acessed during a removal operation.
     * <p>
     * Default cache properties are created as well.
     */
    public NCWResultsCache()
    {
        // A synchronized map makes single calls thread safe; iteration still needs an explicit
        // lock on the map, as in purgeAgedResults().
        this._cachedResults = this._cachedResults = Collections.synchronizedMap(new HashMap());
        this._resultsFactory = new NCWCachedResultFactory();
        this._cleanerThread = null;
        this._cleanerSleepTime = DEFAULT_CLEANER_SLEEPTIME;
        this._cacheProperties = new NCWCacheConfigurationProperties();
    }

    /**
     * Sets a reference to the DataSource that these results come from.
     *
     * @param oDateSource The new _dataSource value
     */
    public void setDataSource(NCWDataSource oDateSource)
            throws java.lang.NullPointerException
    {
        if (oDateSource == null)
        {
            throw new java.lang.NullPointerException();
        }

        this._dataSource = oDateSource;
    }

    /**
     * Responsible for extracting the name of the cache's datasource
     * from the datasource reference. Will return "" if unavailable.
     */
    protected String getDataSourceName()
    {
        // Stays empty when no data source has been set, so log lines still print.
        String sName = "";

        try
        {
            sName = this._dataSource.getName();
        }
        catch (NullPointerException ex)
        {
            Utility.printStackTrace(ex);
        }

        return sName;
    }


    /**
     * Responsible for flushing the cache. Sets the lastPurgeTime
     * to the current time.
     */
    public void flush()
    {
        String sName = "";

        Utility.monitor(1, "Flushing results cache for " + this.getDataSourceName());

        // Sets the purge time as well, so the report counts "Last Purged" from the flush.
        this._cachedResults.clear();
        this._lastPurgeTime = NCWTimeProvider.getInstance().getCurrentTime();

    }


    /**
     * Responsible for returning NCWResult associated with the specified
     * key. If the key cannot be found in the cache, a null NCWResult
     * shall be returned. If the cached results have aged, the results
     * shall be removed from the cache and null shall be returned.
     * @param key the result to return using a key
     * @return Returns the NCWResult objec that is in the cache.
     */
    public NCWResult getResults(NCWSimpleKey key)
            throws NCWResultsCacheException
    {
        NCWResult r = null;

        // is cacheing enabled?
        if (isEnabled() == true)
        {
            NCWCachedResult cr = (NCWCachedResult) this._cachedResults.get(key);
            if (cr != null)
            {
                // Aged entries are removed on lookup, so a miss due to age also shrinks the cache.
                if (cr.hasAged() == false)
                {
                    Utility.monitor(2, "NCWResultsCache.getResults() found current cached result for " + key.getValue());
                    r = cr.getResult();
                }
                else
                {
                    // Result has aged, remove
                    synchronized (this._cachedResults)
                    {
                        this._cachedResults.remove(key);
                    }
                }
            }
        }
        else
        // if disabled, no results can be returned
        {
            throw new NCWResultsCacheException("Cache is disabled. No results stored!");
        }

        return r;
    }

    /**
     * Responsible for storing the NCWResults in the cache.
     * These results will be associated with the given key.
     * It is assumed that if an NCWResultsCache is being used then results
     * will be explicitly stored using this method.
     * @param aCacheKey The key to use for the cache entry.
     * @param aResult The NCWResult to store in the cache.
     */
    public void storeResults(NCWSimpleKey aCacheKey, NCWResult aResult)
            throws NCWResultsCacheException, java.lang.NullPointerException, java.lang.IllegalArgumentException
    {

        // Null key or result is refused before the enabled check, so the caller gets
        // NullPointerException even when caching is off.
        if (aCacheKey == null || aResult == null)
        {
            throw new java.lang.NullPointerException();
        }

        if (this.isEnabled() == false)
        {
            throw new NCWResultsCacheException("Cache is disabled! Results may not be stored.");
        }

        // has report request already been stored in cache?
        // if we have an unaged result for this cache entry
        // then jsut return, there is no need to replace.
        NCWResult oOldResult = this.getResults(aCacheKey);

        if (oOldResult != null)
        {
            Utility.debug(1, "NCWResultsCache.storeResults() aborted! Results already cached and current.");
            return ;
        }
        // The result's own options are changed, so its max age comes from the cache properties in
        // force when it is stored.
        aResult.getResultOptions().setMaxAge(this._cacheProperties.getMaxAge());

        NCWCachedResult cr = this._resultsFactory.createCachedResult(aResult);

        this._cachedResults.put(aCacheKey, cr);
        Utility.monitor(1, "\nResults cached for datasource " + this._dataSource.getName() + "\nNumber of cached results: " + this._cachedResults.size());
        // Called after put() so the size check inside sees the new entry and a cleaner starts.
        maybeStartMaintenanceThread();
    }


    /**
     * Starts the maintenance thread responsible for cleaning up
     * the cache, if there are cached results and none is running.
     */
    protected synchronized void maybeStartMaintenanceThread()
    {
        if (this._cachedResults.size() == 0)
        {
            return ;
        }

        if (this._cleanerThread == null)
        {
            this._cleanerThread = new Thread(this);
            this._cleanerThread.start();
        }
    }


    /**
     * Responsible for checking for and removing
     * any cache elements that have aged over
     * their max age.
     */
    protected void purgeAgedResults(StringBuffer sb)
    {
        Iterator iter = null;
        NCWCachedResult cr = null;
        NCWSimpleKey cacheKey = null;

        // The key set is a view backed by the map; removing through its iterator removes the map
        // entry.
        Set keys = this._cachedResults.keySet();

        // Need to synch on cache so
        // We don't have ConcurrentModificationExcpetions
        // from another thread saving new results
        // while we're cleaning up.
        synchronized (this._cachedResults)
        {
            sb.append("\n**************************************************");
            sb.append("\n               Purging Cache for " + this.getDataSourceName());
            sb.append("\n**************************************************");
            sb.append("\nNumber of cached results:" + keys.size());

            iter = keys.iterator();
            sb.append("\nChecking results cache for aged entries..");

            while (iter.hasNext())
            {
                cacheKey = (NCWSimpleKey) iter.next();
                // get the cachedresult assiciated with this request
                cr = (NCWCachedResult) this._cachedResults.get(cacheKey);
                // Keys come from the map's own set under the lock, so the entry here is not null.
                if (cr.hasAged() == true)
                {
                    sb.append("\nCache entry no longer in use.\nRemoving results for  " + cacheKey.getValue());
                    iter.remove();
                }
            }

            this._lastPurgeTime = NCWTimeProvider.getInstance().getCurrentTime();

        }

    }

    /**
     * Responsible for handling various events from NCW wich affect this cache.
     * The cache is flushed out on any connection event.
     * @param oEvent The connection event
     */
    public void connectionEvent(NCWConnectionEvent oEvent)
    {
        this.flush();
    }


    /**
     * Responsible for returning the long representing the
     * last time the purgeAgedResults() call was made.
     */

    protected long getLastPurgeTime()
    {
        return this._lastPurgeTime;
    }


    /**
     * Responsible for returning the NCWReport representing this cache.
     */

    public NCWReport getReport(NCWReportRequest req)
    {
        NCWSimpleReport report = null;
        String sDSName = "";

        try
        {
            this._dataSource.getName();
        }
        catch (NullPointerException ex)
        {
            Utility.printStackTrace(ex);
        }

        report = new NCWSimpleReport();
        Nova oContent = new Nova(this.getClass().getName());

        oContent.setProperty("Total Cached Elements", new Integer(this._cachedResults.size()));
        oContent.setProperty("Cleaner Sleep Time (secs)", new Long(this._cleanerSleepTime));

        long lLastPurgeTime = this.getLastPurgeTime();

        // Zero means no purge or flush has run yet, so the line is left out of the report.
        if (lLastPurgeTime > 0l)
        {
            // last purge happened some time ago.
            // lLastPurgeTime represents the exact time
            // the last purge occured
            long lSeconds = (NCWTimeProvider.getInstance().getCurrentTime() - this.getLastPurgeTime()) / 1000;

            oContent.setProperty("Last Purged", lSeconds + " seconds ago");
        }

        report.setContent(oContent);

        return report;
    }


    /**
     * Values are seconds; anything below 30 is raised to 30, so 10 becomes 30.
     */
    public void setCleanerTime(long lSleepTime)
    {
        if (lSleepTime < MINIMUM_CLEANER_SLEEPTIME)
        {
            LogFile.println("NCWResultsCache" + ".setCleanerTime() Attempt to set cleaner time " +
                            "failed. Minumum value is " +
                            MINIMUM_CLEANER_SLEEPTIME + ". Passed " +
                            "value was " + lSleepTime + ". Using minimum value");

            this._cleanerSleepTime = MINIMUM_CLEANER_SLEEPTIME;
        }
        else
        {
            this._cleanerSleepTime = lSleepTime;
        }
    }

    /**
     * Convenience method that uses NCWCacheConfigurationProperties to
     * determine if the caches is enabled or not.
     */
    public boolean isEnabled()
    {
        return this._cacheProperties.isEnabled();
    }

    /**
     * Runnable implementation: Responsible for cleaning up
     * the cache. This thread goes to sleep for _cleanerSleepTime
     * seconds. When it wakes up, aged results are purged. This
     * repeats while the cache is enabled and holds results;
     * then the thread stops.
     * <p>
     * When results are stored again, a new cleaner will be created.
     * This keeps the number of threads for a cache to one.
     */
    public void run()
    {
        Utility.monitor(1, "NCWResultsCache:  Cleaner thread started.");

        // thread dies if not cache or no cached results
        while (this.isEnabled() == true && this._cachedResults != null &&
               this._cachedResults.size() != 0)
        {
            StringBuffer sb = new StringBuffer();
            try
            {
                // Seconds turned to milliseconds: the default 60 sleeps 60000 ms.
                Thread.sleep(this._cleanerSleepTime * 1000);
                int iSize = this._cachedResults.size();

                this.purgeAgedResults(sb);

                sb.append("\nDone!");

            }
            catch (java.lang.InterruptedException ex)
            {
                sb.append("NCWResultsCache cleaner thread interrupted. " + this._dataSource.getName());
            }

            catch (Exception ex)
            {
                Utility.printStackTrace(ex);
            }
            sb.append("\nNumber of cached results:" + this._cachedResults.size());
            sb.append("\n**************************************************");
            Utility.monitor(1, sb.toString());

        }

        // set null to next cleaning thread can be created.
        this._cleanerThread = null;
        Utility.monitor(1, "\nCleaner thread stopped!");
    }


    public void setCacheProperties(NCWCacheConfigurationProperties aProperties)
            throws java.lang.NullPointerException
    {
        if (aProperties == null)
        {
            throw new java.lang.NullPointerException();
        }

        this._cacheProperties = aProperties;

        // set this here, incase it changed
        setCleanerTime(this._cacheProperties.getCleanerSleepTime());

        // Disabling wakes the cleaner so it can see the new state and stop, and empties the cache;
        // the flush also makes the loop condition fail.
        if (this._cacheProperties.isEnabled() == false)
        {
            if (this._cleanerThread != null)
            {
                // _cleaner should still exist
                this._cleanerThread.interrupt();
            }
            this.flush();
        }

    }

}
