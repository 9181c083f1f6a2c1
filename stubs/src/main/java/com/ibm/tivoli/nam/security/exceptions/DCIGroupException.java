/*
 * Stand-in for the portal security service's group exception
 * (com.ibm.tivoli.nam.security.exceptions.DCIGroupException): a group lookup failed.
 */
package com.ibm.tivoli.nam.security.exceptions;

public class DCIGroupException extends DCISecurityException
{
    public DCIGroupException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
