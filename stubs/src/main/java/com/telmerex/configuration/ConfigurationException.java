/*
 * Stand-in for the maker's configuration library, which cannot be had: written from its callers in this project.
 */
package com.telmerex.configuration;

/**
 * Thrown when a configuration cannot be read or lacks a required part.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
