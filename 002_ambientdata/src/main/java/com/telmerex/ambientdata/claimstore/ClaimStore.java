package com.telmerex.ambientdata.claimstore;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for values of the claims which the processors work with.
 * <p/>
 * Claim values are identified by URIs.
 */
public class ClaimStore implements Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(ClaimStore.class);
    /**
     * Map of claim URIs to their values.
     */
    protected final Map<URI, Object> claimValues;
    /**
     * Set of claim URIs that are read-only.
     */
    protected final Set<URI> readOnly;

    /**
     * Creates an empty claim store.
     */
    public ClaimStore() {
        // Each single call on the value map is synchronized. The read-only set is a plain HashSet.
        claimValues = Collections.synchronizedMap(new HashMap<URI, Object>());
        readOnly = new HashSet<URI>();
    }

    protected ClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields) {
        // Copies the given map and set, so later puts or removes on the clone and on its source do
        // not affect each other. The stored value objects are shared, not copied.
        claimValues = Collections.synchronizedMap(new HashMap<URI, Object>(values));
        readOnly = new HashSet<URI>(readOnlyFields);
    }

    /**
     * Returns the claim value.
     *
     * @param claimUri the claim uri
     * @return claim value
     */
    public Object get(URI claimUri) {
        return claimValues.get(claimUri);
    }

    /**
     * Returns the claim value, cast to the type provided by claimType.
     *
     * @param claimUri  the claim uri
     * @param claimType the type of the claim
     * @return claim value, cast to claimType
     * @throws ClassCastException if the value is not of the given type
     */
    public <T> T get(URI claimUri, Class<T> claimType) {
        // Class.cast passes null through, so an absent claim yields null rather than a
        // ClassCastException.
        return claimType.cast(claimValues.get(claimUri));
    }

    /**
     * Returns a read-only view of the claim values.
     *
     * @return map of claim URIs to their values
     */
    public Map<URI, Object> getAll() {
        // This is a live view: later puts and removes show through it.
        return Collections.unmodifiableMap(claimValues);
    }

    /**
     * Puts the value for the given claim URI in the store. The claim is by default not read-only.
     * <p/>
     * Any claim typed object can be stored.
     *
     * @param claimUri claim uri
     * @param value    value to set
     */
    public void put(URI claimUri, Object value) {
        put(claimUri, value, false);
    }

    /**
     * Puts the value for the given claim URI in the store.
     *
     * @param claimUri  claim uri
     * @param value     value to set
     * @param writeOnce whether the claim is write once
     */
    public void put(URI claimUri, Object value, boolean writeOnce) {
        // Checked before storing, so a write-once claim cannot be overwritten, even by another
        // write-once put. A claim that is already present but not read-only becomes locked by a
        // later put with writeOnce set to true.
        if (readOnly.contains(claimUri)) {
            throw new IllegalArgumentException("Claim is read-only: " + claimUri);
        }
        LOG.debug("put: uri={}, value={}", claimUri, value);
        claimValues.put(claimUri, value);
        if (writeOnce) {
            // Locked only after the value is stored, so the write-once put itself succeeds.
            readOnly.add(claimUri);
        }
    }

    /**
     * Removes the claim value from the store.
     *
     * @param claimUri claim uri
     */
    public void remove(URI claimUri) {
        // Read-only claims cannot be removed until clearReadOnly is called.
        if (readOnly.contains(claimUri)) {
            throw new IllegalArgumentException("Claim is read-only: " + claimUri);
        }
        LOG.debug("remove: uri={}", claimUri);
        claimValues.remove(claimUri);
    }

    /**
     * Returns whether a given claim is present in the store.
     *
     * @param claimUri claim uri
     * @return {@code true} if claim store currently has this claim value
     */
    public boolean contains(URI claimUri) {
        return claimValues.containsKey(claimUri);
    }

    /**
     * Clears the read-only status of claims in the store
     */
    public void clearReadOnly() {
        // Values stay in place. Only the write-once locks are dropped.
        readOnly.clear();
    }

    /**
     * Clone the object instance
     */
    @Override
    public ClaimStore clone() {
        // The clone keeps the read-only status of its source.
        return new ClaimStore(claimValues, readOnly);
    }

}
