package com.ibm.tivoli.ncw.security;

/**
 * The password encryption settings do not allow a password to be used.
 */
public class PasswordEncryptionException extends Exception
{
    /**
     * Carries only a message; there is no constructor taking a cause.
     */
    public PasswordEncryptionException(String message)
    {
        super(message);
    }
}
