package com.velvedex.wave.map;

/**
 * Map data that cannot be parsed or is not valid.
 */
public class MapDataException extends Exception
{
    /**
     * The message is the only detail carried, and no cause is chained.
     */
    public MapDataException(String message)
    {
        super(message);
    }
}
