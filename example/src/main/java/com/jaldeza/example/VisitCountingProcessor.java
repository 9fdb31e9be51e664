/*
 * Claim processor that keeps a per-session request counter in example:visits: session start sets
 * it to 0 and each request start adds one, so the first request of a session already reads 1.
 */
package com.jaldeza.example;

import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.processing.AbstractClaimProcessor;

import java.net.URI;

/**
 * Counts the requests of the session in the SESSION-scope claim example:visits.
 */
public class VisitCountingProcessor extends AbstractClaimProcessor {

    static final URI VISITS = URI.create("example:visits");

    @Override
    public void onSessionStart(ClaimStore claimStore) throws AmbientDataException {
        claimStore.put(VISITS, 0);
    }

    @Override
    public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
        claimStore.put(VISITS, claimStore.get(VISITS, Integer.class) + 1);
    }
}
