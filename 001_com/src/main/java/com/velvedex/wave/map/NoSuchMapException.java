package com.velvedex.wave.map;

/**
 * No map of that name.
 */
public class NoSuchMapException extends Exception
{
    /**
     * MapViewHandler passes the missing map's own name as the message.
     */
    public NoSuchMapException(String message)
    {
        super(message);
    }
}
