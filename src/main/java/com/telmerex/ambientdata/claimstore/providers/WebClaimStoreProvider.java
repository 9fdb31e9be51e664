package com.telmerex.ambientdata.claimstore.providers;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.claimstore.WebClaimStore;

/**
 * Supplies claim stores for web (Java EE and Servlets) environments.
 */
public class WebClaimStoreProvider implements ClaimStoreProvider {

    /**
     * Every call returns a new, empty store. Nothing is shared between calls.
     */
    @Override
    public ClaimStore newClaimStore() {
        return new WebClaimStore();
    }
}
