package com.velvedex.wave.view;

/**
 * A view name that is already in the view table.
 */
public class ViewExistsException extends Exception
{
    public ViewExistsException(String message)
    {
        // A checked exception; the message is kept as given.
        super(message);
    }
}
