package com.velvedex.ncw.applet.tools.store;

/**
 * This exception indicates that a (parameter) value could not be stored.
 */
public class CannotStoreParameterException extends Exception {
    
    /**
     * Constructs a <code>CannotStoreParameterException</code> with the
     * specified detail message and cause.
     * 
     * @param message
     *            The detail message.
     * @param cause
     *            The cause. (A <tt>null</tt> value is permitted, and indicates
     *            that the cause is non-existent or unknown.)
     */
    public CannotStoreParameterException(String message, Throwable cause) {
        // A null cause is allowed, as in the exception types this wraps.
        super(message, cause);
    }

    /**
     * Constructs a <code>CannotStoreParameterException</code> with the
     * specified cause and a detail message of
     * <tt>(cause==null ? null : cause.toString())</tt> (which typically
     * contains the class and detail message of <tt>cause</tt>).
     * 
     * @param cause
     *            The cause. (A <tt>null</tt> value is permitted, and indicates
     *            that the cause is nonexistent or unknown.)
     */
    public CannotStoreParameterException(Throwable cause) {
        // The message is taken from the cause, or null if the cause is null.
        super(cause);
    }

    /**
     * Constructs a <code>CannotStoreParameterException</code> with the
     * specified detail message. The cause is not initialized, and may
     * subsequently be initialized by a call
     * to {@link #initCause}.
     * 
     * @param message
     *            The detail message.
     */
    public CannotStoreParameterException(String message) {
        // Used for validation failures that have no underlying exception.
        super(message);
    }

    /**
     * Constructs a <code>CannotStoreParameterException</code>. The cause is
     * not initialized, and may subsequently be initialized by a call to
     * {@link #initCause}.
     */
    public CannotStoreParameterException() {
    }

}
