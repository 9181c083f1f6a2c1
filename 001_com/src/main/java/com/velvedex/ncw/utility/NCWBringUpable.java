package com.velvedex.ncw.utility;

/**
 * Failures are reported as BringUpException, which the worker logs.
 */
public interface NCWBringUpable
{
    /**
     * Brings the object up; called on an NCWBringUpWorker's own thread.
     */
    void doBringUp() throws BringUpException;
}
