package com.telmerex.ambientdata.processing;

/**
 * Scope of a claim value.
 */
public enum ClaimValueScope {
    /**
     * Web Request.
     */
    REQUEST,
    /**
     * User Session.
     */
    SESSION
}
