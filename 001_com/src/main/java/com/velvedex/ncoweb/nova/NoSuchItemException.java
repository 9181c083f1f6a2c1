package com.velvedex.ncoweb.nova;

/**
 * Thrown when a named item (for example a Nova property) does not exist.
 */
public class NoSuchItemException extends Exception
{
    public NoSuchItemException(String item)
    {
        // The item's name becomes the message.
        super(item);
    }
}
