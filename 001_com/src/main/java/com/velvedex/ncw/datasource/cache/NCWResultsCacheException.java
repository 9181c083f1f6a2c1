/*
 * A checked exception that carries only a message text, with no cause.
 */
package com.velvedex.ncw.datasource.cache;

public class NCWResultsCacheException extends Exception
{
    public NCWResultsCacheException(String message)
    {
        super(message);
    }
}
