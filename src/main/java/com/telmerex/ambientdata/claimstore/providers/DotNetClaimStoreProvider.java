/*
 * Supplies claim stores for .NET environments by creating a new DotNetClaimStore on every call, so
 * stores handed out here are never shared between callers.
 */
package com.telmerex.ambientdata.claimstore.providers;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.dotnet.DotNetClaimStore;

/**
 * Supplies claim stores for .NET environments.
 */
public class DotNetClaimStoreProvider implements ClaimStoreProvider {

    @Override
    public ClaimStore newClaimStore() {
        return new DotNetClaimStore();
    }
}
