package com.telmerex.ambientdata.processing;

import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.claimstore.ClaimStore;

/**
 * A claim processor reads and writes claims in the claim store on each lifecycle event.
 */
public interface ClaimProcessor {

    void onRequestStart(ClaimStore claimStore) throws AmbientDataException;

    void onRequestEnd(ClaimStore claimStore) throws AmbientDataException;

    void onSessionStart(ClaimStore claimStore) throws AmbientDataException;
}
