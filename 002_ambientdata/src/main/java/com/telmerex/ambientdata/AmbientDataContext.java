package com.telmerex.ambientdata;

import com.telmerex.ambientdata.claimstore.ClaimStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for providing access to the current ambient data context. The framework is responsible for setting/calling the
 * getContext and setContext methods. If you are using the framework in JSP pages you can retrieve the context using
 * getContext and use the getCurrentClaimStore method to retrieve the current claim store.
 */
public abstract class AmbientDataContext {
    private static final Logger LOG = LoggerFactory.getLogger(AmbientDataContext.class);

    /**
     * A single static context shared by every caller in the class loader. setContext replaces it
     * for all of them.
     */
    private static AmbientDataContext context;


    protected AmbientDataContext() {
    }

    /**
     * Returns null, with a warning, until setContext has been called.
     */
    public static AmbientDataContext getContext() {
        if (context == null) {
            LOG.warn("There is no current ambient data context - the ambient data framework is not properly initialised");
        }
        return context;
    }

    public static void setContext(AmbientDataContext context) {
        LOG.debug("Setting current ambient data context: {}", context);
        AmbientDataContext.context = context;
    }

    /**
     * Yields null instead of throwing when no context has been set.
     */
    public static ClaimStore getCurrentClaimStore() {
        AmbientDataContext ctx = getContext();
        return (ctx != null) ? ctx.getCurrentClaimStoreImpl() : null;
    }

    /**
     * Returns the current claim store.
     *
     * @return the current claim store
     */
    protected abstract ClaimStore getCurrentClaimStoreImpl();
}
