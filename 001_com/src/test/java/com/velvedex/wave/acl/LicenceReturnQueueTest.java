package com.velvedex.wave.acl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Licences queued for return are counted by type and checked in once their return time has
 * passed.
 */
public class LicenceReturnQueueTest
{
    @Test
    public void queuedLicencesAreCountedAndReturned() throws Exception
    {
        LicenceReturnQueue queue = LicenceReturnQueue.getInstance();
        // Run the queue's own loop with short times in place of its 10 s sleep and 30 s wait
        queue._processThread.interrupt();
        queue._processThread.join();
        queue._sleepTime = 20;
        queue._returnTime = 100;
        // _running is set again before the new thread starts, so its loop runs.
        queue._running = true;
        queue._processThread = new Thread(queue, "LicenceReturnQueue");
        queue._processThread.start();

        // Counts are taken relative to what is already queued, as the queue is one per JVM.
        int desktops = queue.getQueuedDesktopLicenceCount();
        int reads = queue.getQueuedReadLicenceCount();
        queue.push(new LicenceQueueItem(new Object(), SessionTypes.DESKTOP, 3));
        queue.push(new LicenceQueueItem(new Object(), SessionTypes.READ_ONLY, 2));
        // a session that held no licence of either type is queued but not counted
        queue.push(new LicenceQueueItem(null, null, 0));
        assertEquals(desktops + 1, queue.getQueuedDesktopLicenceCount());
        assertEquals(reads + 1, queue.getQueuedReadLicenceCount());

        // Waits up to 5 s for the 100 ms return time to pass and the loop to return both items.
        long end = System.currentTimeMillis() + 5000;
        while (queue.getQueuedDesktopLicenceCount() + queue.getQueuedReadLicenceCount() > desktops + reads
               && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        // Restores the 10 s sleep and 30 s wait for whatever uses the queue later in this JVM.
        queue._sleepTime = 10000;
        queue._returnTime = 30000;
        assertEquals(desktops, queue.getQueuedDesktopLicenceCount());
        assertEquals(reads, queue.getQueuedReadLicenceCount());
    }
}
