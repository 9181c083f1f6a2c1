/*
 * Stand-in for the portal security service's user exception
 * (com.ibm.tivoli.nam.security.exceptions.DCIUserException): a user lookup failed.
 */
package com.ibm.tivoli.nam.security.exceptions;

public class DCIUserException extends DCISecurityException
{
    public DCIUserException(String message)
    {
        super(message);
    }

    public DCIUserException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
