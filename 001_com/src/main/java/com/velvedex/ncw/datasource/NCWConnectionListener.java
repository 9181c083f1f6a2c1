package com.velvedex.ncw.datasource;

/**
 * Told when a connection or data source goes up or down.
 */
public interface NCWConnectionListener
{
    /**
     * Called for both up and down changes; the event tells which.
     */
    void connectionEvent(NCWConnectionEvent connectionEvent);
}
