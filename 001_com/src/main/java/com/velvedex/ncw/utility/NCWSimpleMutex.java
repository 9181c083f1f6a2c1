package com.velvedex.ncw.utility;

/**
 * A lock that is not re-entrant and may be released by a thread other than the one that
 * acquired it.
 */
public class NCWSimpleMutex
{
    private boolean _held = false;

    public synchronized void acquire() throws InterruptedException
    {
        // Looping guards against spurious wake-ups. notify wakes one waiter, since only one can
        // take the lock.
        while (_held)
        {
            wait();
        }
        _held = true;
    }

    public synchronized void release()
    {
        _held = false;
        notify();
    }
}
