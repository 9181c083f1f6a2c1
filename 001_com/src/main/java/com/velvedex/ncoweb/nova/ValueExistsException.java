package com.velvedex.ncoweb.nova;

/**
 * Thrown when a value is added where it is already present.
 */
public class ValueExistsException extends Exception
{
    /**
     * Only the message is kept, so it should name the value.
     */
    public ValueExistsException(String message)
    {
        super(message);
    }
}
