/*
 * Declares a store of claim values keyed by URI, alongside sets of URIs marked read-only or
 * immutable and a ClaimValueScope per claim. Values are written through put overloads that can
 * also carry a ClaimType, a scope or both, and are read back raw or typed.
 */
package com.telmerex.ambientdata.claimstore;

import com.telmerex.ambientdata.processing.ClaimValueScope;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ClaimStore {
	Object get( URI uri );

	<T> T get( URI uri, Class<T> claimType );

	Map<URI, Object> getAll();

	Set<URI> getAllReadOnlyClaims();

	Set<URI> getAllImmutableClaims();

	void put( URI uri, Object value );

	@Deprecated
	void put( URI uri, Object value, boolean isReadOnly );

	void put( URI uri, Object value, ClaimType type );

	void put( URI uri, Object value, ClaimValueScope scope );

	void put( URI uri, Object value, ClaimType type, ClaimValueScope scope );

	void remove( URI uri );

	boolean contains( URI uri );

	void clearReadOnly();

	void clearImmutable();

	boolean isReadOnly( URI uri );

	boolean isImmutable( URI uri );

	void setReadOnlyClaims( Collection<URI> readOnlyClaims );

	void setImmutableClaims( Collection<URI> immutableClaims );

	void removeRequestScopedClaims();

	Map<URI, Object> getClaimValues();

	Set<URI> getReadOnly();

	Set<URI> getImmutable();

	/**
	 * Distinct from getConfiguredClaimScope, which looks up the scope of one URI.
	 */
	Map<URI, ClaimValueScope> getAdHocClaimScopes();

	ClaimValueScope getConfiguredClaimScope( URI uri );
}
