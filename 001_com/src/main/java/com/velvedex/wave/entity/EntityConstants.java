package com.velvedex.wave.entity;

/**
 * Marker shared by the entity classes.
 */
public interface EntityConstants
{
}
