package com.velvedex.ncoweb.nova;

/**
 * Thrown by Parser and Storer when data is in no format they know.
 */
public class UnknownFormatException extends Exception
{
    /**
     * Parser throws this when the first non-blank character fits neither format.
     */
    public UnknownFormatException(String message)
    {
        super(message);
    }
}
