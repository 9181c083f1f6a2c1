package com.velvedex.wave.map;

/**
 * A map (or a map's resource folder) of that name already exists.
 */
public class MapExistsException extends Exception
{
    /**
     * Only a message is carried; no cause exception is kept with it.
     */
    public MapExistsException(String message)
    {
        super(message);
    }
}
