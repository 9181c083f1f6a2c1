package com.velvedex.wave.menus;

/**
 * A menu definition that is incomplete or cannot be read.
 */
public class MenuCorruptException extends Exception
{
    /**
     * Only a message is carried; callers read it through getMessage.
     */
    public MenuCorruptException(String message)
    {
        super(message);
    }
}
