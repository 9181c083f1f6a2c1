package com.velvedex.ncw.applet.tools.store;

/**
 * Thrown when the client tool store holds no usable tool of the name asked for.
 */
public class ToolNotFoundException extends Exception
{
    /**
     * Carries a message only, with no underlying cause attached.
     */
    public ToolNotFoundException(String message)
    {
        super(message);
    }
}
