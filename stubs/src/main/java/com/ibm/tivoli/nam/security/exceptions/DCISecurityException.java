/*
 * Stand-in for the portal security service's base exception
 * (com.ibm.tivoli.nam.security.exceptions.DCISecurityException): a failure of the security
 * service (see FileSecurityFacade).
 */
package com.ibm.tivoli.nam.security.exceptions;

public class DCISecurityException extends Exception
{
    public DCISecurityException(String message)
    {
        super(message);
    }

    public DCISecurityException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
