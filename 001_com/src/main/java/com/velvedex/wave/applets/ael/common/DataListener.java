package com.velvedex.wave.applets.ael.common;

/**
 * Listens for the data changes of a DataManager.
 */
public interface DataListener
{
    /**
     * Called for each change to the DataManager's data.
     */
    public void dataEventPerformed(DataEvent event);
}
