package com.velvedex.wave.entity;

/**
 * An EntityConfig that also finds entities by name (for the entities a list depends on).
 */
public interface EntityResource extends EntityConfig
{
    /**
     * Looks up by name the entities a list depends on.
     */
    EntityNode getEntityFromMap(String name);
}
