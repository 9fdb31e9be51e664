package com.telmerex.ambientdata.dotnet;

import com.telmerex.ambientdata.claimstore.DefaultClaimStore;

import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * ClaimStore used for .NET environments.
 */
public class DotNetClaimStore extends DefaultClaimStore {
    /**
     * Creates an empty claim store.
     */
    public DotNetClaimStore() {

    }

    /**
     * Used by clone. Values and read-only URIs are copied by ClaimStore, so the two stores evolve
     * independently.
     */
    protected DotNetClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields) {
        super(values, readOnlyFields);
    }

    /**
     * Clone the object instance
     */
    @Override
    public DotNetClaimStore clone() {
        // Returns a DotNetClaimStore, so cloning does not fall back to the base type.
        return new DotNetClaimStore(getClaimValues(), getReadOnly());
    }
}
