package com.velvedex.wave.entity;

/**
 * An entity that listens to the entities it depends on.
 */
public interface EntityNodeChangeListener
{
    /**
     * Called when an entity this listener depends on has changed.
     */
    void stateChanged(EntityNodeChangeEvent event);
}
