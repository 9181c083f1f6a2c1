package com.velvedex.ncw.configstore;

/**
 * A config store gateway could not reach or change its backend.
 */
public class StoreAccessGatewayException extends Exception
{
    public StoreAccessGatewayException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause so its stack trace is not lost.
     */
    public StoreAccessGatewayException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public StoreAccessGatewayException(Throwable cause)
    {
        super(cause);
    }
}
