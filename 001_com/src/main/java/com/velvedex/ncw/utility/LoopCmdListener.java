package com.velvedex.ncw.utility;

/**
 * A looping thread that the LoopRegister can stop at shutdown.
 */
public interface LoopCmdListener
{
    /**
     * Called by LoopRegister.stopAll while it holds the register's lock.
     */
    void stopLoop();
}
