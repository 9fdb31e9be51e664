package com.telmerex.ambientdata.processing;

import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.claimstore.ClaimStore;

/**
 * Abstract implementation of a claim processor that lets subclasses be written in terse form &mdash; just
 * including the logic of claim processing.
 */
public abstract class AbstractClaimProcessor implements ClaimProcessor {
    /**
     * Only subclasses create instances. All three lifecycle hooks are empty here, so a subclass
     * overrides just the ones it needs.
     */
    protected AbstractClaimProcessor() {
    }

    /**
     * {@inheritDoc}
     * This implementation does nothing.
     */
    @Override
    public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
    }

    /**
     * {@inheritDoc}
     * This implementation does nothing.
     */
    @Override
    public void onRequestEnd(ClaimStore claimStore) throws AmbientDataException {
    }

    /**
     * {@inheritDoc}
     * This implementation does nothing.
     */
    @Override
    public void onSessionStart(ClaimStore claimStore) throws AmbientDataException {
    }
}
