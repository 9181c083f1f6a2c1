package com.velvedex.ncoweb.nova;

/**
 * Thrown when text cannot be read as a Nova.
 */
public class ParseException extends Exception
{
    /**
     * Carries only a message. The WAVE reader puts the line number into it.
     */
    public ParseException(String message)
    {
        super(message);
    }
}
