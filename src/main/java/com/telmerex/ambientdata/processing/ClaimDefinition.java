/*
 * Holds an immutable description of one claim: its URI, value scope, subject and free-text
 * description, with equality and hashing based on the URI alone.
 */
package com.telmerex.ambientdata.processing;

import java.net.URI;

/**
 * The claim definition.
 */
public final class ClaimDefinition {

    private final URI uri;
    private final ClaimValueScope scope;
    private final URI subject;
    private final String description;

    public ClaimDefinition(URI uri, ClaimValueScope scope, URI subject, String description) {
        // Rejecting a null uri here keeps equals and hashCode, which both dereference it, from
        // failing later.
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        this.uri = uri;
        this.scope = scope;
        this.subject = subject;
        this.description = description;
    }

    public URI getUri() {
        return uri;
    }

    public ClaimValueScope getScope() {
        return scope;
    }

    public URI getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ClaimDefinition other = (ClaimDefinition) obj;
        // Scope, subject and description are ignored, so two definitions with the same URI are
        // equal.
        return this.uri == other.uri || this.uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        // The description is left out of the string form.
        return String.format("{ uri=%s, scope=%s, subject=%s }", uri, scope, subject);
    }
}
