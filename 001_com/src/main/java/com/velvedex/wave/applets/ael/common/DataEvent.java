package com.velvedex.wave.applets.ael.common;

import java.util.EventObject;

/**
 * Tells the DataListeners of a DataManager that its data changed.
 */
public class DataEvent extends EventObject
{
    /**
     * The source is the DataManager whose data changed.
     */
    public DataEvent(Object source, int type)
    {
        super(source);
    }
}
