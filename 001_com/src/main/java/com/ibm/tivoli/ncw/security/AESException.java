package com.ibm.tivoli.ncw.security;

/**
 * A password could not be encrypted or decrypted.
 */
public class AESException extends Exception
{
    public AESException(String message)
    {
        super(message);
    }

    /**
     * Keeps the Base64, I/O or cipher failure underneath as the cause.
     */
    public AESException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
