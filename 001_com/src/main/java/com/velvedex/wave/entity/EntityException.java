package com.velvedex.wave.entity;

/**
 * An entity definition that is not valid: a bad name, a missing group or a dependency that
 * cannot be resolved. The code tells which (CIRCULAR_REFERENCE for a dependency loop).
 */
public class EntityException extends Exception
{
    public static final int GENERAL = 0;
    public static final int CIRCULAR_REFERENCE = 1;

    private int _code = GENERAL;

    public EntityException(String message)
    {
        super(message);
    }

    public EntityException(String message, int code)
    {
        super(message);
        _code = code;
    }

    public int getCode()
    {
        return _code;
    }
}
