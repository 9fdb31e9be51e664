/*
 * Stand-in for the maker's utility library, which cannot be had: written from its callers in this project.
 */
package com.telmerex.util;

/**
 * Base64 with the standard alphabet and padding, handed on to the JDK's codec.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
