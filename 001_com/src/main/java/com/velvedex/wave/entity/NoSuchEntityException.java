package com.velvedex.wave.entity;

/**
 * No entity of that name.
 */
public class NoSuchEntityException extends Exception
{
    /**
     * Checked, so every lookup by name must deal with a missing entity.
     */
    public NoSuchEntityException(String message)
    {
        super(message);
    }
}
