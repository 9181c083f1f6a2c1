package com.velvedex.ncw.applet.tools;

/**
 * Thrown when a tool Nova holds a tool of a type the applet cannot run.
 */
public class BadToolTypeException extends Exception
{
    /**
     * Carries a message only, with no underlying cause attached.
     */
    public BadToolTypeException(String message)
    {
        super(message);
    }
}
