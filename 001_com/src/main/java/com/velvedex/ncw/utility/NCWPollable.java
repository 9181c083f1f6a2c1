package com.velvedex.ncw.utility;

/**
 * A RuntimeException from poll is logged, and polling goes on.
 */
public interface NCWPollable
{
    /**
     * Called on the poller's thread once per sleep period.
     */
    void poll();
}
