package com.raldalia.platform.toy;

/**
 * Toy exception used to signal events that should not occur or are not allowed
 * to be executed on a toy instance.
 */
public class RaldaliaToyException extends RuntimeException {

    /**
     * Constructs a toy exception with the given string message.
     *
     * @param message The exception message
     */

    public RaldaliaToyException(String message) {
        // This exception is unchecked, so the constructor and controller lookups can throw it
        // without callers declaring it.
        super(message);
    }

    /**
     * Constructs a toy exception with the given string message and the given
     * throwable object.
     *
     * @param message   The exception message
     * @param throwable The exception throwable
     */
    public RaldaliaToyException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
