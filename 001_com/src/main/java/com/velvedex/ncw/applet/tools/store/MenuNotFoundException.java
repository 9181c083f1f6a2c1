package com.velvedex.ncw.applet.tools.store;

/**
 * Thrown when the client menu store holds no menu of the name asked for.
 */
public class MenuNotFoundException extends Exception
{
    /**
     * Carries a message only; no underlying exception is kept as cause.
     */
    public MenuNotFoundException(String message)
    {
        super(message);
    }
}
