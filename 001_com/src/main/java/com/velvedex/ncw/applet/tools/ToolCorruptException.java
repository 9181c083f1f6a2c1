package com.velvedex.ncw.applet.tools;

/**
 * Thrown when a tool Nova does not have the structure its tool type needs.
 */
public class ToolCorruptException extends Exception
{
    /**
     * Carries a message only; no underlying exception is kept as cause.
     */
    public ToolCorruptException(String message)
    {
        super(message);
    }
}
