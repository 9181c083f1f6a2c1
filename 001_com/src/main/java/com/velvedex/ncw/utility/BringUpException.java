/*
 * Signals a failed bring-up, keeping its message and underlying cause.
 */
package com.velvedex.ncw.utility;

public class BringUpException extends Exception
{
    public BringUpException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
