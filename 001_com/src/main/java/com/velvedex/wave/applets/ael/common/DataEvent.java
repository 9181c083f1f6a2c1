package com.velvedex.wave.applets.ael.common;

import java.util.EventObject;

/**
 * Tells the DataListeners of a DataManager that its data changed.
 */
public class DataEvent extends EventObject
{
    private int _type;

    public DataEvent(Object source, int type)
    {
        super(source);
        _type = type;
    }

    public int getType()
    {
        return _type;
    }
}
