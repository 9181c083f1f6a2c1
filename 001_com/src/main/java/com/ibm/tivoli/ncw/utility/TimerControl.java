package com.ibm.tivoli.ncw.utility;

import com.velvedex.wave.utility.Utility;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the application's periodic tasks on one daemon timer thread.
 */
public class TimerControl
{
    private static final TimerControl _instance = new TimerControl();
    /**
     * A daemon thread, so it does not keep the JVM alive. All tasks share it, so a slow run delays
     * the others.
     */
    private final Timer _timer = new Timer("TimerControl", true);

    private TimerControl()
    {
    }

    public static TimerControl getInstance()
    {
        return _instance;
    }

    /**
     * Runs task after delay milliseconds and then every period milliseconds (measured from the
     * end of each run) for as long as its test() answers true. A failing run is logged and the
     * task stays scheduled.
     */
    public void scheduleTask(final TimerControlTask task, long delay, long period)
    {
        // Fixed-delay scheduling: a late run pushes later runs back instead of catching up.
        _timer.schedule(new TimerTask()
        {
            public void run()
            {
                try
                {
                    // false cancels only this task, not the timer.
                    if (!task.test())
                    {
                        cancel();
                        return;
                    }
                    task.execute();
                }
                catch (Throwable t)
                {
                    // Catching here keeps the thread alive: an uncaught exception would end the
                    // Timer and every task on it.
                    Utility.printStackTrace(t);
                }
            }
        }, delay, period);
    }
}
