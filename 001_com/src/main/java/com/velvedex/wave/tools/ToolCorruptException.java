package com.velvedex.wave.tools;

/**
 * Thrown when a tool definition (or its SQL) cannot be understood.
 */
public class ToolCorruptException extends Exception
{
    /**
     * No-message form; getMessage() then returns null.
     */
    public ToolCorruptException()
    {
        super();
    }

    public ToolCorruptException(String message)
    {
        super(message);
    }
}
