package com.velvedex.ncw.utility;

import com.velvedex.wave.utility.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the application's looping threads so that shutdown can stop them all.
 */
public class LoopRegister
{
    private static final LoopRegister _instance = new LoopRegister();
    /**
     * Guarded by this object's lock; a listener added twice is stopped twice.
     */
    private final List _listeners = new ArrayList();

    private LoopRegister()
    {
    }

    public static LoopRegister getInstance()
    {
        return _instance;
    }

    public synchronized void addLoopCmdListener(LoopCmdListener listener)
    {
        _listeners.add(listener);
    }

    /**
     * Tells every registered loop to stop, and forgets them.
     */
    public synchronized void stopAll()
    {
        for (int i = 0; i < _listeners.size(); i++)
        {
            try
            {
                ((LoopCmdListener) _listeners.get(i)).stopLoop();
            }
            catch (RuntimeException e)
            {
                // One failing loop does not keep the loops after it from being told to stop.
                Utility.printStackTrace(e);
            }
        }
        _listeners.clear();
    }
}
