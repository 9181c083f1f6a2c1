package com.ibm.tivoli.ncw.configstore;

import java.util.EventObject;

/**
 * Sent by a config store whose objects have changed; the source is the Store.
 */
public class StoreChangeEvent extends EventObject
{
    public StoreChangeEvent(Object store, String nameSpace)
    {
        // The store becomes the event source, read back with getSource().
        super(store);
    }
}
