package com.velvedex.wave.view;

/**
 * A view definition that cannot be read or is not valid.
 */
public class ViewCorruptException extends Exception
{
    public ViewCorruptException(String message)
    {
        // A checked exception; the message is kept as given.
        super(message);
    }
}
