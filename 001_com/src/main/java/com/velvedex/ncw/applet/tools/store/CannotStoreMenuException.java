package com.velvedex.ncw.applet.tools.store;

/**
 * Thrown when a menu response from the server cannot be stored.
 */
public class CannotStoreMenuException extends Exception
{
    /**
     * Carries a message only; no underlying exception is kept as cause.
     */
    public CannotStoreMenuException(String message)
    {
        super(message);
    }
}
