package com.velvedex.ncw.preferences;

/**
 * The exception class related to preferences errors.
 */
public class UserPreferencesException extends Exception {

	/**
	 * Creates a new instance of this class passing a message and a reference
	 * to another <code>Throwable</code> that was caught.
	 * @param message the message associated with this exception.
	 * @param cause the cause of this exception.
	 */
    public UserPreferencesException(String message, Throwable cause) {
        // Keeps the underlying exception as its cause.
        super(message, cause);
    }
    

	/**
	 * Creates a new instance of this class passing a message to be associated
	 * with this exception.
	 * @param message the message associated with this exception.
	 */
    public UserPreferencesException(String message) {
        // For errors raised here without an underlying exception.
        super(message);
    }

    
	/**
	 * Creates a new instance of this class passing a reference to another
	 * <code>Throwable</code> that was caught.
	 * @param cause the cause of this exception.
	 */
    public UserPreferencesException(Throwable cause) {
        // The message is taken from the cause.
        super(cause);
    }
    
    
}
