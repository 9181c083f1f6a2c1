package com.velvedex.wave.menus;

/**
 * A menu label that cannot be used.
 */
public class InvalidMenuLabelException extends Exception
{
    /**
     * Only the message text is carried; no cause or label field is kept.
     */
    public InvalidMenuLabelException(String message)
    {
        super(message);
    }
}
