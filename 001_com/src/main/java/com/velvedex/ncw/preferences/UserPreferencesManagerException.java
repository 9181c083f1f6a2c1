package com.velvedex.ncw.preferences;

/**
 * User preferences could not be saved to or deleted from the config store.
 */
public class UserPreferencesManagerException extends Exception
{
    /**
     * Keeps the store's failure as the cause, so its stack trace is not lost.
     */
    public UserPreferencesManagerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
