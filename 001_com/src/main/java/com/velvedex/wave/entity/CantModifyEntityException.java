package com.velvedex.wave.entity;

/**
 * An entity cannot be added or changed in the way asked (it exists already, or is of the other type).
 */
public class CantModifyEntityException extends Exception
{
    /**
     * Checked, so every add and modify path that can refuse must declare or handle it.
     */
    public CantModifyEntityException(String message)
    {
        super(message);
    }
}
