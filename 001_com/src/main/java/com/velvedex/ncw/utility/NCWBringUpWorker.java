/*
 * Runs a bring-up task on a daemon thread named NCWBringUpWorker. The task must be set with
 * setBringUpable before start, and a BringUpException from it is logged with its stack trace
 * rather than passed on.
 */
package com.velvedex.ncw.utility;

import com.velvedex.wave.utility.LogFile;
import com.velvedex.wave.utility.Utility;

/**
 * Runs one bring-up on its own daemon thread.
 */
public class NCWBringUpWorker extends Thread
{
    private NCWBringUpable _bringUpable = null;

    public NCWBringUpWorker()
    {
        super("NCWBringUpWorker");
        // Daemon, so a bring-up still running does not keep the JVM alive.
        setDaemon(true);
    }

    public void setBringUpable(NCWBringUpable bringUpable)
    {
        _bringUpable = bringUpable;
    }

    public void run()
    {
        try
        {
            _bringUpable.doBringUp();
        }
        catch (BringUpException e)
        {
            LogFile.println("Bring up failed: " + e.getMessage());
            Utility.printStackTrace(e);
        }
    }
}
