package com.velvedex.ncw.applet.tools.store;

/**
 * Thrown when a tool response from the server cannot be stored.
 */
public class CannotStoreToolException extends Exception
{
    /**
     * Carries a message only, with no underlying cause attached.
     */
    public CannotStoreToolException(String message)
    {
        super(message);
    }
}
