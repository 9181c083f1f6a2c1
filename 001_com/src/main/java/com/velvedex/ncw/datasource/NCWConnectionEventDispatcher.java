package com.velvedex.ncw.datasource;

/**
 * Sends NCWConnectionEvents to the listeners added to it.
 */
public interface NCWConnectionEventDispatcher
{
    /**
     * Listeners added here receive this dispatcher's later connection events.
     */
    void addConnectionListener(NCWConnectionListener listener);
}
