package com.velvedex.wave.tools;

/**
 * A tool given through WAAPI could not be converted.
 */
public class ToolWAAPIException extends Exception
{
    /**
     * With this constructor the message is the cause's toString.
     */
    public ToolWAAPIException(Throwable cause)
    {
        super(cause);
    }
}
