/*
 * Claim processor that, on each request start, builds a greeting from the name request parameter
 * and the session's visit count and stores it under example:greeting.
 */
package com.jaldeza.example;

import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.processing.AbstractClaimProcessor;
import com.telmerex.ambientdata.web.WebClaims;

import java.net.URI;

/**
 * Greets the request parameter name with the session's visit count, in the claim example:greeting.
 */
public class GreetingProcessor extends AbstractClaimProcessor {

    static final URI GREETING = URI.create("example:greeting");

    @Override
    public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
        String[] names = getMapFromClaimStore(claimStore, WebClaims.REQUEST_PARAMETERS).get("name");
        // Only the first value of a repeated name parameter is used; with no name parameter the
        // greeting addresses "stranger".
        String name = names != null ? names[0] : "stranger";
        // Given ?name=Ann on the second request, this gives "Hello Ann, this is visit 2", provided
        // VisitCountingProcessor's request start has already run.
        claimStore.put(GREETING, "Hello " + name + ", this is visit " + claimStore.get(VisitCountingProcessor.VISITS));
    }
}
