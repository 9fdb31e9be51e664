/*
 * Stand-in for the maker's utility library, which cannot be had: written from its callers in this project.
 */
package com.telmerex.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String trimIfNotNull(String value) {
        return value == null ? null : value.trim();
    }
}
