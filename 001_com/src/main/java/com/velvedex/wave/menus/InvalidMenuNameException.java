package com.velvedex.wave.menus;

/**
 * A menu name that is not a valid name string.
 */
public class InvalidMenuNameException extends Exception
{
    /**
     * The message is the only detail; the rejected name is not stored separately.
     */
    public InvalidMenuNameException(String message)
    {
        super(message);
    }
}
