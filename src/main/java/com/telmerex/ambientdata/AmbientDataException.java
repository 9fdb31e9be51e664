package com.telmerex.ambientdata;

/**
 * Thrown when the Ambient Data framework cannot be configured or a claim processor fails.
 */
public class AmbientDataException extends Exception {

    public AmbientDataException(String message) {
        super(message);
    }

    public AmbientDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
