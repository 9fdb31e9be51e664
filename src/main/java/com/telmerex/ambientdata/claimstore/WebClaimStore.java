package com.telmerex.ambientdata.claimstore;

import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * ClaimStore suited for web applications.
 */
public class WebClaimStore extends DefaultClaimStore {

    /**
     * Creates an empty claim store.
     */
    public WebClaimStore() {
    }

    /**
     * Copies the values and read-only URIs through ClaimStore. A clone starts equal to its source
     * but separate from it.
     */
    protected WebClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields) {
        super(values, readOnlyFields);
    }

    /**
     * Clone the object instance
     */
    @Override
    public WebClaimStore clone() {
        // Returns a WebClaimStore, so the subclass type survives cloning.
        return new WebClaimStore(getClaimValues(), getReadOnly());
    }
}
