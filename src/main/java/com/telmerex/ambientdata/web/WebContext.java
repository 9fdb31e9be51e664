package com.telmerex.ambientdata.web;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.configuration.CartridgeCategory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context keeping one claim store per thread.
 */
public class WebContext extends AmbientDataContext {
    private static final Logger LOG = LoggerFactory.getLogger(WebContext.class);

    /**
     * Each thread sees only the store it set itself. A thread that never set one gets null. A
     * reused thread keeps its last store until the store is replaced.
     */
    private static ThreadLocal<ClaimStore> claimStore = new ThreadLocal<ClaimStore>();

    /**
     * @param cartridgeCategory the category of the cartridges this context uses
     */
    public WebContext(CartridgeCategory cartridgeCategory) {
        super(cartridgeCategory);
    }

    /**
     * Sets current claim store for current thread.
     * @param claimStore current thread's claim store which will be accessible to all clients in the thread.
     */
    public static void setCurrentClaimStore(ClaimStore claimStore) {
        LOG.debug("setCurrentClaimStore: {}, thread: {}", claimStore, Thread.currentThread().getName());
        // Passing null clears the store for this thread.
        WebContext.claimStore.set(claimStore);
    }

    @Override
    protected ClaimStore getCurrentClaimStoreImpl() {
        return claimStore.get();
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }

}
