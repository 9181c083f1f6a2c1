package com.velvedex.wave.menus;

/**
 * A menu name that is already in use.
 */
public class MenuExistsException extends Exception
{
    /**
     * Holds the message alone; the clashing name is not kept as a field.
     */
    public MenuExistsException(String message)
    {
        super(message);
    }
}
