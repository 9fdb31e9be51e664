package com.telmerex.ambientdata;

import com.telmerex.ambientdata.claimstore.ClaimStore;

/**
 * Runs the configured claim processors on a claim store for each lifecycle event.
 */
public interface Engine {

    void onRequestStart(ClaimStore claimStore) throws AmbientDataException;

    void onRequestEnd(ClaimStore claimStore) throws AmbientDataException;

    void onSessionStart(ClaimStore claimStore) throws AmbientDataException;
}
