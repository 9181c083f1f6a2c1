package com.velvedex.wave.acl;

import com.velvedex.licence.LicenceManager;
import com.velvedex.ncw.utility.LoopCmdListener;
import com.velvedex.ncw.utility.LoopRegister;
import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *  A simple class to manage a list of licenses that have been taken and are to
 *  be checked back in to the licence manager at a pre set interval of time.
 */
public class LicenceReturnQueue implements Runnable, SessionTypes, LoopCmdListener
{
    /**
     * Holds the items that are old enough to be checked for expiry. Only the queue thread reads or
     * changes it, so it has no lock.
     */
    List _processQueue = new LinkedList();

    /**
     * Newly pushed items collect here under _waitingLock until the next switch hands the whole
     * list to the queue thread.
     */
    List _waitingQueue = new LinkedList();

    /**
     * Set by switchListContents and emptied into _processQueue straight after. It stays null until
     * the first switch has run.
     */
    List _waitingToProcessQueue = null;

    Object _waitingLock = new Object();

    /**
     * Guards the processing counters, which the queue thread lowers in expireItem while getters
     * read them from other threads.
     */
    Object _processCountLock = new Object();

    protected Thread _processThread = null;

    protected boolean _running = false;

    protected long _sleepTime;

    protected int _waitingReads = 0;

    protected int _waitingDesktops = 0;

    protected int _processingReads = 0;

    protected int _processingDesktops = 0;

    protected long _returnTime;

    protected DateFormat _dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL);

    /**
     * Lower bound in seconds for the sleep interval, not in milliseconds.
     */
    protected int _MIN_SLEEP_TIME = 10;

    private LicenceReturnQueue()
    {
        // Registering here lets stopLoop end the thread when the loop register shuts down.
        LoopRegister.getInstance().addLoopCmdListener(this);
        init();
    }

    /**
     * Created eagerly, so the queue thread is already running once the class has loaded.
     */
    private static LicenceReturnQueue _instance = new LicenceReturnQueue();

    public static synchronized LicenceReturnQueue getInstance()
    {
        return _instance;
    }

    protected void init()
    {
        _sleepTime = getSleepTime();
        _returnTime = getReturnTime();
        start();
    }

    /**
     *  Gets the desired sleep time, expressed in milliseconds. Default is 10000
     *  or 10 seconds. If the System prop for this value is less than
     *  _MIN_SLEEP_TIME this value is used instead.
     *
     *@return    The sleepTime value
     */
    private final long getSleepTime()
    {
        // The property is read in seconds and converted at the end. For example "25" gives 25000
        // ms, while "3" or a non-number falls back to 10, which gives 10000 ms.
        long newTimeSecs = (long) _MIN_SLEEP_TIME;

        try
        {
            String prop = System.getProperty("returnqueue.sleeptime", "10");

            newTimeSecs = Long.parseLong(prop);

            if (newTimeSecs < _MIN_SLEEP_TIME)
            {
                newTimeSecs = (long) _MIN_SLEEP_TIME;
            }
        }
        catch (Exception Ex)
        {
            newTimeSecs = (long) _MIN_SLEEP_TIME;
        }

        return 1000 * newTimeSecs;
    }

    /**
     *  Gets the desired time in milliseconds at which we shall return the
     *  licenses. This is 30000 milliseconds or 30 seconds.
     *
     *@return    The returnTime value
     */
    private final long getReturnTime()
    {
        // Return in 30 seconds
        return 30000;

    }

    public void start()
    {

        // Only the first call starts a thread. Later calls do nothing, even after shutDown.
        if (_processThread == null)
        {
            _processThread = new Thread(this, "LicenceReturnQueue");
            // Set the running flag to true
            //
            _running = true;

            // Start the thread
            //
            _processThread.start();
        }
    }

    // Required method of the Runable interface
    //
    public void run()
    {
        //
        // Repeat as long as the running flag is true
        while (_running)
        {
            try
            {
                // Sleeping comes first, so an item waits at least one interval before it is looked
                // at.
                Thread.sleep(_sleepTime);
            }
            catch (InterruptedException ie)
            {
                LogFile.println("WARNING LicenceReturnQueue.run(): Caught InterruptedException. Stopping thread...");
                return;
            }

            // The order matters. The items expired here come from earlier cycles. Items just
            // switched in are added after the check, so they are checked one interval later. The
            // total delay from a push to a check-in is therefore between about _returnTime and
            // _returnTime plus two sleep intervals.
            processCurrentItems();
            switchListContents();
            addNewItemsToProcessQueue();
        }
    }

    /**
     *@see    com.velvedex.ncw.utility.LoopCmdListener#stopLoop()
     */
    public void stopLoop()
    {
        Utility.debug(2, "Stopping LicenceReturnQueue...");
        shutDown();
        // shutDown only clears the flag, and the loop sees it after the current sleep ends. The
        // thread is interrupted only when the sleep is longer than 15 seconds, so a stop does not
        // wait that long.
        if ((_sleepTime > 15000) && (_processThread != null))
            _processThread.interrupt();
    }

    // Switch over the new items and what we will process
    // so that we can keep a constant read / write lock
    // through out the adding to the other queue.
    private final void switchListContents()
    {
        // Swapping the list reference under the lock lets push keep adding to a fresh list. The
        // queue thread then merges the old list without holding the lock.
        synchronized (_waitingLock)
        {
            _waitingToProcessQueue = _waitingQueue;

            _waitingQueue = new LinkedList();

            // The waiting counts move into the processing counts in the same locked step, so the
            // totals reported by the getters never count an item twice or miss it.
            _processingReads += _waitingReads;

            _processingDesktops += _waitingDesktops;

            _waitingReads = 0;

            _waitingDesktops = 0;
        }
    }

    /**
     *  Does the nitty gritty checking of what shall be returned.
     */
    protected void processCurrentItems()
    {
        LicenceQueueItem item = null;
        Iterator iterator = null;
        // One timestamp is used for the whole pass, so every item is judged against the same
        // moment.
        Date currDate = new Date();
        long currentTime = currDate.getTime();

        if (Utility.debug())
            Utility.debug(9, "Processing currently queued licenses @ " + currentTime + " number of items in process queue is " + _processQueue.size());

        for (iterator = _processQueue.iterator(); iterator.hasNext();)
        {
            item = (LicenceQueueItem) iterator.next();

            if (hasExpired(item, currentTime))
            {
                // Removal goes through the iterator, because removing from the list itself during
                // the loop would break the iteration.
                expireItem(iterator, item);
            }
        }
    }

    // Return the licence of an expired item and remove it from the queue
    //
    private final void expireItem(Iterator iterator, LicenceQueueItem item)
    {
        if (Utility.debug())
            Utility.debug(9, "Expiring: " + item);

        Object licence = item.getLicence();
        int type = item.getType();

        // Type 2 is counted as a read and type 3 as a desktop, matching push. The counter drops
        // even when the licence is null, because push counted the item whatever its licence was.
        if (type == 2)
        {
            if (licence != null)
            {
                LicenceManager.checkIn(licence);
            }
            synchronized (_processCountLock)
            {
                _processingReads--;
            }
        }
        else if (type == 3)
        {
            if (licence != null)
            {
                LicenceManager.checkIn(licence);
            }
            synchronized (_processCountLock)
            {
                _processingDesktops--;
            }
        }

        // Items of any other type are still removed, with no check-in and no counter change.
        iterator.remove();
    }

    protected void addNewItemsToProcessQueue()
    {
        // Add all the new items to the list.
        //
        _processQueue.addAll(_waitingToProcessQueue);
    }

    private final boolean hasExpired(LicenceQueueItem item, long currentTime)
    {
        // The comparison is strict, so an item expires only after more than _returnTime, which is
        // 30000 ms, has passed since its timestamp.
        return (currentTime > item.getTimeStamp() + _returnTime);
    }

    public void shutDown()
    {
        _running = false;
    }

    /**
     *  Queues an item whose licence is to be returned later.
     *
     *@param  item  The item to be queued
     */
    public void push(LicenceQueueItem item)
    {
        synchronized (_waitingLock)
        {
            // Items of types other than 2 and 3 are queued and later removed, but they never
            // appear in any count.
            int type = item.getType();

            if (type == 3)
            {
                _waitingDesktops++;
            }
            else if (type == 2)
            {
                _waitingReads++;
            }

            _waitingQueue.add(item);
        }
    }

    /**
     *  This value reflects the number of read only licences that have been
     *  queued and not yet returned, taken from the waiting and processing
     *  counters.
     *
     *@return    The number of queued read licences
     */
    public int getQueuedReadLicenceCount()
    {
        int readCount = 0;
        // Holding the waiting lock stops the queues from being
        // switched while the counters are read.
        //
        synchronized (_waitingLock)
        {
            // The lock order is _waitingLock first, then _processCountLock. Every reader keeps
            // this order. expireItem takes only the inner lock, so it can never deadlock with a
            // reader.
            synchronized (_processCountLock)
            {
                readCount += _processingReads;
            }

            readCount += _waitingReads;
        }

        return readCount;
    }

    /**
     *  This value reflects the number of desktop licences that have been
     *  queued and not yet returned, taken from the waiting and processing
     *  counters.
     *
     *@return    The number of queued desktop licences
     */
    public int getQueuedDesktopLicenceCount()
    {
        int desktopCount = 0;

        // Holding the waiting lock stops the queues from being
        // switched while the counters are read.
        //
        synchronized (_waitingLock)
        {
            synchronized (_processCountLock)
            {
                desktopCount += _processingDesktops;
            }

            desktopCount += _waitingDesktops;
        }

        return desktopCount;
    }

    /**
     *  This method counts both the read and desktop licences which are being queued to be
     * returned next time licence are re returned to the licence pool of the server.
     * This getLicenceCount() method should be used diliberatley over calling the individual
     * getQueuedReadLicenceCount() and getQueuedDesktopLicenceCount() as the getLicenceCount()
     * method has the whole and exclusive lock during the whole count time so that the counts
     * are in sinc.
     *
     *@return    The licenceCount value
     */
    public LicenceQueueLicenceCount getLicenceCount()
    {
        LicenceQueueLicenceCount licenceCount = null;
        int readCount = 0;
        int desktopCount = 0;

        // Holding the waiting lock stops the queues from being
        // switched while the counters are read.
        //
        synchronized (_waitingLock)
        {
            // Both counts are read under both locks, so the read and desktop figures describe the
            // same moment.
            synchronized (_processCountLock)
            {
                readCount += _processingReads;
                desktopCount += _processingDesktops;
            }
            readCount += _waitingReads;
            desktopCount += _waitingDesktops;
        }

        // Build & return a value Obj to wrap these two values;
        //
        licenceCount = new LicenceQueueLicenceCount(readCount, desktopCount);

        return licenceCount;
    }

}
