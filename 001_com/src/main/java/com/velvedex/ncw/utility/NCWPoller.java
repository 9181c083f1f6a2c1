/*
 * Polls a task on a background daemon thread. start launches the thread unless one is already
 * running, and stop clears the thread field and interrupts it. The loop keeps going only while the
 * field still names the loop's own thread, so after a stop and restart the old thread exits and
 * only the new one polls.
 */
package com.velvedex.ncw.utility;

import com.velvedex.wave.utility.Utility;

/**
 * Calls its pollable's poll() on a daemon thread after every sleep period, from start until stop.
 * A stopped poller may be started again.
 */
public class NCWPoller implements Runnable
{
    private NCWPollable _pollable = null;
    /**
     * Ten seconds unless setSleepTime is called.
     */
    private long _sleepTime = 10000;
    private Thread _thread = null;

    public void setPollable(NCWPollable pollable)
    {
        _pollable = pollable;
    }

    public void setSleepTime(long sleepTime)
    {
        _sleepTime = sleepTime;
    }

    public synchronized void start()
    {
        if (_thread != null)
        {
            return;
        }
        _thread = new Thread(this, "NCWPoller");
        _thread.setDaemon(true);
        _thread.start();
    }

    public synchronized void stop()
    {
        if (_thread != null)
        {
            _thread.interrupt();
            // Clearing the field is what ends the loop. The interrupt only cuts a sleep short.
            _thread = null;
        }
    }

    private synchronized boolean isCurrent(Thread thread)
    {
        return _thread == thread;
    }

    public void run()
    {
        Thread me = Thread.currentThread();
        while (isCurrent(me))
        {
            try
            {
                Thread.sleep(_sleepTime);
            }
            catch (InterruptedException e)
            {
                return;
            }
            // Checked again after the sleep, so a stop or restart that came during it skips this
            // poll.
            if (!isCurrent(me))
            {
                return;
            }
            try
            {
                _pollable.poll();
            }
            catch (RuntimeException e)
            {
                // A failing poll is logged and polling goes on.
                Utility.printStackTrace(e);
            }
        }
    }
}
