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
    SESSION;

    /**
     * @param scope the name of a constant, in any case
     * @return the constant of that name
     * @throws IllegalArgumentException if no constant has that name
     */
    public static ClaimValueScope fromString(String scope) {
        for (ClaimValueScope value : values()) {
            if (value.name().equalsIgnoreCase(scope)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown claim value scope: " + scope);
    }
}
