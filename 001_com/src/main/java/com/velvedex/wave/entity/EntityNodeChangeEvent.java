package com.velvedex.wave.entity;

import java.util.EventObject;

/**
 * Tells a listener that the entity given as source has changed.
 */
public class EntityNodeChangeEvent extends EventObject
{
    /**
     * The source is the changed entity; EventObject rejects a null source.
     */
    public EntityNodeChangeEvent(Object source)
    {
        super(source);
    }
}
