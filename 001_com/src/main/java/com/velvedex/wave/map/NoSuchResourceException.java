package com.velvedex.wave.map;

/**
 * No resource of that name for the map.
 */
public class NoSuchResourceException extends Exception
{
    /**
     * Only a message is kept; there is no field naming the map.
     */
    public NoSuchResourceException(String message)
    {
        super(message);
    }
}
