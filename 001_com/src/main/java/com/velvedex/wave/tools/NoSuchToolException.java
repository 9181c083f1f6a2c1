package com.velvedex.wave.tools;

/**
 * The named tool is not defined.
 */
public class NoSuchToolException extends Exception
{
    /**
     * Checked, so callers of a lookup must handle an unknown tool.
     */
    public NoSuchToolException(String message)
    {
        super(message);
    }
}
