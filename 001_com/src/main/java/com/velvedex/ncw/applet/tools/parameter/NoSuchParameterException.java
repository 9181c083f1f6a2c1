package com.velvedex.ncw.applet.tools.parameter;

/**
 * Thrown when a tool parameter has no value to be had, e.g. a field with no selected rows.
 */
public class NoSuchParameterException extends Exception
{
    /**
     * Carries a message only, with no underlying cause attached.
     */
    public NoSuchParameterException(String message)
    {
        super(message);
    }
}
