package com.velvedex.wave.menus;

/**
 * A menu name that is not in the menu store.
 */
public class NoSuchMenuException extends Exception
{
    /**
     * The message alone is kept; no menu name field accompanies it.
     */
    public NoSuchMenuException(String message)
    {
        super(message);
    }
}
