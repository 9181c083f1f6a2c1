package com.velvedex.wave.view;

/**
 * A view name that is not in the view table.
 */
public class NoSuchViewException extends Exception
{
    public NoSuchViewException(String message)
    {
        // A checked exception; the message is kept as given.
        super(message);
    }
}
