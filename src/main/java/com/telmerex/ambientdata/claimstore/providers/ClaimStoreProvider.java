package com.telmerex.ambientdata.claimstore.providers;

import com.telmerex.ambientdata.claimstore.ClaimStore;

/**
 * Supplies new claim stores; the configuration's ClaimStoreProvider names the implementation.
 */
public interface ClaimStoreProvider {

    ClaimStore newClaimStore();
}
