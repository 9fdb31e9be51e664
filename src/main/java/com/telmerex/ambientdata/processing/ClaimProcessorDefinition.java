/*
 * Describes one claim processor type as an immutable value: its URI, the method specs for the
 * request-start, request-end and session-start events, the implementing class and a description.
 * Null event specs are swapped for ClaimProcessorMethodSpec.EMPTY at construction, so callers can
 * read any of the three specs without a null check. The implementing class and description may
 * still be null. Equality and hashing use only the URI.
 */
package com.telmerex.ambientdata.processing;

import java.net.URI;

/**
 * The claim processor particular type definition.
 * Properties may contain null values.
 */
public final class ClaimProcessorDefinition {

    private final URI uri;
    private final ClaimProcessorMethodSpec onRequestStartMethodSpec;
    private final ClaimProcessorMethodSpec onRequestEndMethodSpec;
    private final ClaimProcessorMethodSpec onSessionStartMethodSpec;
    private final Class<? extends ClaimProcessor> implementationClass;
    private final String description;

    public ClaimProcessorDefinition(URI uri,
                                    ClaimProcessorMethodSpec onRequestStartMethodSpec,
                                    ClaimProcessorMethodSpec onRequestEndMethodSpec,
                                    ClaimProcessorMethodSpec onSessionStartMethodSpec,
                                    Class<? extends ClaimProcessor> implementationClass,
                                    String description) {
        // The URI is the only required argument, since equals and hashCode both dereference it.
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        this.uri = uri;
        // Substituting EMPTY means a definition built with a null spec reports EMPTY from its
        // getter rather than null.
        this.onRequestStartMethodSpec = onRequestStartMethodSpec != null ? onRequestStartMethodSpec : ClaimProcessorMethodSpec.EMPTY;
        this.onRequestEndMethodSpec = onRequestEndMethodSpec != null ? onRequestEndMethodSpec : ClaimProcessorMethodSpec.EMPTY;
        this.onSessionStartMethodSpec = onSessionStartMethodSpec != null ? onSessionStartMethodSpec : ClaimProcessorMethodSpec.EMPTY;
        this.implementationClass = implementationClass;
        this.description = description;
    }

    public URI getUri() {
        return uri;
    }

    public ClaimProcessorMethodSpec getOnRequestStartMethodSpec() {
        return onRequestStartMethodSpec;
    }

    public ClaimProcessorMethodSpec getOnRequestEndMethodSpec() {
        return onRequestEndMethodSpec;
    }

    public ClaimProcessorMethodSpec getOnSessionStartMethodSpec() {
        return onSessionStartMethodSpec;
    }

    /**
     * May return null, since the constructor stores this argument without checking it.
     */
    public Class<? extends ClaimProcessor> getImplementationClass() {
        return implementationClass;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ClaimProcessorDefinition other = (ClaimProcessorDefinition) obj;
        // Two definitions with the same URI are equal even if their specs or implementation
        // classes differ.
        return this.uri == other.uri || this.uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return String.format("{ uri=%s, implementationClass=%s }", uri, implementationClass);
    }
}
