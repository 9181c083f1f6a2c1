package com.velvedex.wave.entity;

/**
 * The entity cannot be deleted because other entities depend on it.
 */
public class DeleteDependEntityException extends Exception
{
    /**
     * Checked; deleteEntity throws it before anything is removed, so a refused delete changes
     * nothing.
     */
    public DeleteDependEntityException(String message)
    {
        super(message);
    }
}
