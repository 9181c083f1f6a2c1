package com.ibm.tivoli.ncw.utility;

/**
 * A task run periodically by TimerControl.
 */
public interface TimerControlTask
{
    /**
     * One run of the task.
     */
    void execute();

    /**
     * Asked before each run: true keeps the task scheduled, false cancels it.
     */
    boolean test();
}
