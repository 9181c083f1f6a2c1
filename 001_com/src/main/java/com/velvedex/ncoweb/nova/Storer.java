package com.velvedex.ncoweb.nova;

/**
 * Writes a Nova as text that Parser reads back. The format written is WAVE.
 */
public class Storer
{
    /**
     * @throws UnknownFormatException if the Nova cannot be written in the store format.
     */
    public String storeString(Nova nova) throws UnknownFormatException
    {
        // Always writes WAVE; this call throws no UnknownFormatException.
        return new WAVEDataStorer().storeString(nova);
    }
}
