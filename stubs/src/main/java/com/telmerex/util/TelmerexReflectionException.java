/*
 * Stand-in for the maker's utility library, which cannot be had: written from its callers in this project.
 */
package com.telmerex.util;

/**
 * Thrown when a class named in the configuration cannot be loaded or instantiated.
 */
public class TelmerexReflectionException extends Exception {

    public TelmerexReflectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
