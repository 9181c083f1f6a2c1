/*
 * Waits a set number of seconds on its own thread and then sends one connection event to each
 * registered listener. start launches a new thread unless the running flag is set, and that flag
 * changes only through setRunning. stop interrupts the thread, which ends the wait without sending
 * the event.
 */
package com.velvedex.ncw.datasource;

import com.velvedex.ncw.NCWObject;
import com.velvedex.ncw.NCWReport;
import com.velvedex.ncw.NCWReportRequest;
import com.velvedex.ncw.NCWSimpleReport;
import com.velvedex.wave.utility.Utility;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class NCWFailingBackWorker implements NCWConnectionEventDispatcher,Runnable, NCWObject
{
    /**
     * Wait length in seconds; run multiplies it by 1000 for Thread.sleep.
     */
    protected long _sleepTime                    = 30;
    /**
     * A HashSet, so a listener added twice is notified once, and notification order is
     * unspecified.
     */
    protected Set _connectionListeners	= null;
    protected Thread _thread		= null;
    protected boolean _running		= false;

    public NCWFailingBackWorker()
    {
	setConnectionListeners(new HashSet());
    }

    public boolean isRunning()
    {
	return _running;
    }

    public void setRunning(boolean newRunning)
    {
	_running = newRunning;
    }

    protected void fireConnectionEvent(NCWConnectionEvent connectionEvent)
    {
	Iterator iterator = getConnectionListeners().iterator();
	NCWConnectionListener listener = null;

	while(iterator.hasNext())
	{
	    listener = (NCWConnectionListener) iterator.next();
	    // Listeners run on the worker thread one after another; an exception thrown by one stops
	    // the rest.
	    listener.connectionEvent(connectionEvent);
	}
    }

    public NCWReport getReport(NCWReportRequest reportRequest)
    {
	NCWSimpleReport report = new NCWSimpleReport();
	return report;
    }

    protected Thread getThread()
    {
	return _thread;
    }

    protected void setThread(Thread newThread)
    {
	_thread = newThread;
    }

    public void start()
    {
	if(!isRunning())
	{
	    setThread(new Thread(this));
	    getThread().start();
	}
    }

    public void stop()
    {
	try
	{
	    // Before start, getThread() returns null; the resulting exception is caught and printed.
	    getThread().interrupt();

	}
        catch (Exception Ex)
        {
            Utility.printStackTrace(Ex);
        }
    }

    public void run()
    {
	try
	{
            Utility.monitor(1,"Failing-back MSDataSource, time for fail back to complete "+getSleepTime()+" seconds.");
            // An interrupt during the sleep throws InterruptedException, which is swallowed, so
            // the event is not fired.
            Thread.sleep(1000 * getSleepTime());
            fireConnectionEvent(new NCWConnectionEvent(this,-105));
	}
	catch(InterruptedException IntEx)
	{
	}

    }

    protected Set getConnectionListeners()
    {
	return _connectionListeners;
    }

    public void setConnectionListeners(Set connectionListeners)
    {
	_connectionListeners = connectionListeners;
    }

    public void removeConnectionListener(NCWConnectionListener listener)
    {
	getConnectionListeners().remove(listener);
    }

    public void addConnectionListener(NCWConnectionListener listener)
    {
	getConnectionListeners().add(listener);
    }

    public long getSleepTime()
    {
        return _sleepTime;
    }

    public void setSleepTime(long sleepTime)
    {
        _sleepTime = sleepTime;
    }
}
