/*
 * Stores claim values keyed by URI, along with a read-only set, an immutable set and per-claim
 * ad-hoc scopes. Read-only claims reject put and remove with an exception. An immutable claim
 * takes a value only while its current value is null, and attempts to overwrite or remove it are
 * ignored with a debug log. A claim's effective scope is its configured scope from the ambient
 * configuration if there is one, then its ad-hoc scope, then REQUEST, and
 * removeRequestScopedClaims drops every claim whose effective scope is not SESSION. clone copies
 * all four collections into a new store.
 */
package com.telmerex.ambientdata.claimstore;

import com.telmerex.ambientdata.AmbientDataConfig;
import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.processing.ClaimValueScope;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default claim store implementation. Uses URIs to identify claims.
 */
public class DefaultClaimStore implements Serializable, ClaimStore {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultClaimStore.class);

    /**
     * Wrapped with Collections.synchronizedMap. A key mapped to null still counts for contains,
     * while the immutable rule in put treats a null value as unset.
     */
    private final Map<URI, Object> claimValues;
    /**
     * Claims here cannot be put or removed until clearReadOnly empties the set.
     */
    private final Set<URI> readOnly;
    private final Set<URI> immutable;
    /**
     * Holds scopes given to put only for claims that have no configured scope; a configured scope
     * always wins in getEffectiveClaimScope.
     */
    private final Map<URI, ClaimValueScope> adHocClaimScopes;

    /**
     * Creates a default claim store implementation. Uses URIs to identify claims.
     */
    public DefaultClaimStore() {
        this.claimValues = Collections.synchronizedMap(new HashMap<URI, Object>());
        this.readOnly = new HashSet<>();
        this.immutable = new HashSet<>();
        this.adHocClaimScopes = new HashMap<>();
    }

    @Deprecated
    protected DefaultClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields) {
        this(values, readOnlyFields, new HashSet<URI>(), new HashMap<URI, ClaimValueScope>());
    }

    @Deprecated
    protected DefaultClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields, Set<URI> immutableFields) {
        this(values, readOnlyFields, immutableFields, new HashMap<URI, ClaimValueScope>());
    }

    /**
     * Creates a claim store holding copies of the given values, claim sets and ad-hoc scopes.
     */
    protected DefaultClaimStore(Map<URI, Object> values, Set<URI> readOnlyFields,
                                Set<URI> immutableFields, Map<URI, ClaimValueScope> adHocClaimScopes) {
        // Shallow copies, so later changes to this store's collections do not reach the caller's
        // collections. The claim value objects themselves are shared.
        this.claimValues = Collections.synchronizedMap(new HashMap<>(values));
        this.readOnly = new HashSet<>(readOnlyFields);
        this.immutable = new HashSet<>(immutableFields);
        this.adHocClaimScopes = new HashMap<>(adHocClaimScopes);
    }

    //<editor-fold desc="ClaimStore implementation methods">
    @Override
    public Object get(URI claimUri) {
        return getClaimValues().get(claimUri);
    }

    public <T> T get(URI claimUri, Class<T> cls) {
        // Class.cast throws ClassCastException when the stored value is not a cls, and returns
        // null when the claim is missing.
        return cls.cast(getClaimValues().get(claimUri));
    }

    public Map<URI, Object> getAll() {
        // A read-only view that still reflects later puts and removes.
        return Collections.unmodifiableMap(getClaimValues());
    }

    @Override
    public Set<URI> getAllReadOnlyClaims() {
        return Collections.unmodifiableSet(getReadOnly());
    }

    @Override
    public Set<URI> getAllImmutableClaims() {
        return Collections.unmodifiableSet(getImmutable());
    }

    @Override
    public void put(URI claimUri, Object value) {
        this.put(claimUri, value, ClaimType.NORMAL, null);
    }

    @Deprecated
    public void put(URI claimUri, Object value, boolean writeOnce) {
        // writeOnce true maps to READ_ONLY and false maps to NORMAL.
        this.put(claimUri, value, writeOnce ? ClaimType.READ_ONLY : ClaimType.NORMAL, null);
    }

    @Override
    public void put(URI claimUri, Object value, ClaimType claimType) {
        this.put(claimUri, value, claimType, null);
    }

    public void put(URI claimUri, Object value, ClaimValueScope claimScope) {
        this.put(claimUri, value, ClaimType.NORMAL, claimScope);
    }

    public void put(URI claimUri, Object value, ClaimType claimType, ClaimValueScope claimScope) {
        if (this.isReadOnly(claimUri)) {
            LOG.error("put() called for a read-only claim: uri={}, value={}, scope={}", claimUri, value, claimScope);
            throw new IllegalArgumentException("Claim is read-only: " + claimUri);
        }

        // Applies only when the claim already exists. For example, a claim stored without any
        // scope has effective scope REQUEST, so putting it again with SESSION throws. New claims
        // accept any scope, and a null scope skips this check.
        if (claimScope != null && this.getClaimValues().containsKey(claimUri) && claimScope != getEffectiveClaimScope(claimUri)) {
            String message = String.format("The scope of the existing claim %s cannot be changed from %s to %s",
                    claimUri, getEffectiveClaimScope(claimUri), claimScope);
            LOG.error(message);
            throw new IllegalArgumentException(message);
        }

        // Once an immutable claim holds a non-null value, later puts drop the value without
        // throwing, but the marker and scope steps below still run.
        if (this.isImmutable(claimUri)) {
            if (this.getClaimValues().get(claimUri) == null) {
                this.getClaimValues().put(claimUri, value);
            } else {
                LOG.debug("Tried to set value for an immutable claim: uri={}, value={}", claimUri, value);
            }
        } else {
            LOG.debug("put: uri={}, value={}", claimUri, value);
            this.getClaimValues().put(claimUri, value);
        }
        // The first marker applied wins. After IMMUTABLE, a READ_ONLY put is accepted but adds no
        // marker. After READ_ONLY, the next put throws at the first check.
        if (claimType == ClaimType.READ_ONLY && !this.isImmutable(claimUri)) {
            this.getReadOnly().add(claimUri);
        }
        if (claimType == ClaimType.IMMUTABLE && !this.isReadOnly(claimUri)) {
            this.getImmutable().add(claimUri);
        }
        // With a configured scope, a different requested scope only causes a warning and nothing
        // is stored.
        if (claimScope != null) {
            ClaimValueScope configuredClaimScope = getConfiguredClaimScope(claimUri);
            if (configuredClaimScope != null) {
                if (claimScope != configuredClaimScope) {
                    LOG.warn("Claim is configured with {} scope. Configured scope takes precedence over ad-hoc scope.", configuredClaimScope);
                }
            } else {
                LOG.debug("Setting ad-hoc scope to {} for claim: {}", claimScope, claimUri);
                getAdHocClaimScopes().put(claimUri, claimScope);
            }
        }
    }

    /**
     * Returns null when the context holds no configuration or the claim has no configured scope.
     */
    public ClaimValueScope getConfiguredClaimScope(URI claimUri) {
        AmbientDataConfig config = AmbientDataContext.getAmbientDataConfig();

        if (config != null) {
            ClaimValueScope configuredClaimScope = config.getConfiguredClaimScope(claimUri);
            if (configuredClaimScope != null) {
                return configuredClaimScope;
            }
        }
        // Config is not present or claimUri is not present in config
        return null;
    }

    /**
     * Precedence: configured scope, then ad-hoc scope, then REQUEST for everything else.
     */
    private ClaimValueScope getEffectiveClaimScope(URI claimUri) {
        ClaimValueScope configuredClaimScope = getConfiguredClaimScope(claimUri);
        if (configuredClaimScope != null) {
            return configuredClaimScope;
        }

        ClaimValueScope adHocClaimScope = getAdHocClaimScopes().get(claimUri);
        if (adHocClaimScope != null) {
            return adHocClaimScope;
        }

        return ClaimValueScope.REQUEST;
    }

    /**
     * Only the value is removed; any ad-hoc scope entry and marker for the claim remain.
     */
    public void remove(URI claimUri) {
        if (this.isReadOnly(claimUri)) {
            throw new IllegalArgumentException("Claim is read-only: " + claimUri);
        }

        if (this.isImmutable(claimUri)) {
            LOG.debug("Claim is immutable and can not be removed: " + claimUri);
        } else {
            LOG.debug("remove: uri={}", claimUri);
            this.getClaimValues().remove(claimUri);
        }
    }

    public boolean contains(URI claimUri) {
        return this.getClaimValues().containsKey(claimUri);
    }

    @Override
    public void clearReadOnly() {
        this.getReadOnly().clear();
    }

    @Override
    public void clearImmutable() {
        this.getImmutable().clear();
    }

    public boolean isReadOnly(URI claimUri) {
        return this.getReadOnly().contains(claimUri);
    }

    public boolean isImmutable(URI claimUri) {
        return this.getImmutable().contains(claimUri);
    }

    /**
     * @return The cloned claim store.
     */
    @Override
    public DefaultClaimStore clone() {
        // The four-argument constructor copies each collection, so changes to the clone's sets and
        // maps do not affect this store.
        return new DefaultClaimStore(this.getClaimValues(), this.getReadOnly(), this.getImmutable(), this.getAdHocClaimScopes());
    }
    //</editor-fold>

    @Override
    public void setReadOnlyClaims(Collection<URI> readOnlyClaims) {
        // Adds to the existing set rather than replacing it.
        getReadOnly().addAll(readOnlyClaims);
    }

    @Override
    public void setImmutableClaims(Collection<URI> immutableClaims) {
        getImmutable().addAll(immutableClaims);
    }

    @Override
    public void removeRequestScopedClaims() {
        LOG.trace("Removing REQUEST scoped claims from ClaimStore");
        // Removing through the iterator avoids the ConcurrentModificationException that a direct
        // remove on the map would raise here. Read-only and immutable markers are not cleared.
        Iterator<URI> iterator = getClaimValues().keySet().iterator();
        while (iterator.hasNext()) {
            URI claimUri = iterator.next();
            if (getEffectiveClaimScope(claimUri) != ClaimValueScope.SESSION) {
                iterator.remove();
                LOG.trace("Removed claim {} from ClaimStore", claimUri);
            }
        }
    }

    //<editor-fold desc="Getters/Setters">
    public Map<URI, Object> getClaimValues() {
        // Returns the live map that put and remove change, not a copy.
        return claimValues;
    }

    public Set<URI> getReadOnly() {
        return readOnly;
    }

    public Set<URI> getImmutable() {
        return immutable;
    }

    public Map<URI, ClaimValueScope> getAdHocClaimScopes() {
        return adHocClaimScopes;
    }
    //</editor-fold>
}
