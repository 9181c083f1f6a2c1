package com.ibm.tivoli.ncw.configstore;

/**
 * Told when objects in a config store it listens to have been added, changed or removed.
 */
public interface StoreChangeListener
{
    /**
     * Called after the store's objects changed; event.getSource() gives the store.
     */
    void StoreChanged(StoreChangeEvent event);
}
