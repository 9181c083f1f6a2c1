package com.velvedex.wave.uicomponents;

import java.util.EventObject;

/**
 * A status message for the applet's status line.
 */
public class MessageEvent extends EventObject
{
    private String _message;

    /**
     * EventObject rejects a null source with IllegalArgumentException.
     */
    public MessageEvent(String message, Object source)
    {
        super(source);
        _message = message;
    }

    public String getMessage()
    {
        return _message;
    }
}
