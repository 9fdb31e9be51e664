/*
 * Holds a cartridge's URI, its set of claim processor definitions and a description. Equality and
 * hash code use the URI alone, so two definitions with the same URI count as one in a set or as a
 * map key even when their processors or descriptions differ.
 */
package com.telmerex.ambientdata;

import com.telmerex.ambientdata.processing.ClaimProcessorDefinition;

import java.net.URI;
import java.util.Set;

/**
 * The cartridge definition: the claim processors that one cartridge file defines.
 */
public final class CartridgeDefinition {

    private final URI uri;
    private final Set<ClaimProcessorDefinition> claimProcessorDefinitions;
    private final String description;

    public CartridgeDefinition(URI uri, Set<ClaimProcessorDefinition> claimProcessorDefinitions, String description) {
        // A null uri is refused because equals and hashCode dereference it.
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        this.uri = uri;
        this.claimProcessorDefinitions = claimProcessorDefinitions;
        this.description = description;
    }

    public Set<ClaimProcessorDefinition> getClaimProcessorDefinitions() {
        return claimProcessorDefinitions;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Equality depends on uri alone, as for the claim and claim processor definitions.
     */
    @Override
    public boolean equals(Object obj) {
        // A null or a different class gives false before the cast.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CartridgeDefinition other = (CartridgeDefinition) obj;
        return this.uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
