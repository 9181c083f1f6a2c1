package com.velvedex.wave.entity;

/**
 * An entity definition that is not valid: a bad name, a missing group or a dependency that
 * cannot be resolved (CIRCULAR_REFERENCE for a dependency loop).
 */
public class EntityException extends Exception
{
    /**
     * Code for a definition whose dependencies lead back to itself.
     */
    public static final int CIRCULAR_REFERENCE = 1;

    public EntityException(String message)
    {
        super(message);
    }

    public EntityException(String message, int code)
    {
        super(message);
    }
}
