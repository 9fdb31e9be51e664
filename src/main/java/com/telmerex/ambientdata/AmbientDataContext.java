package com.telmerex.ambientdata;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.configuration.CartridgeCategory;
import com.telmerex.configuration.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds context information used by the Ambient Data Framework.
 */
public abstract class AmbientDataContext {

    private static final Logger LOG = LoggerFactory.getLogger(AmbientDataContext.class);

    /**
     * Null when loading the configuration failed, because the constructor logs the error and
     * carries on.
     */
    private AmbientDataConfig ambientConfig;
    /**
     * There is one current context for the whole JVM. setContext replaces it for every caller.
     */
    private static AmbientDataContext context;

    private final CartridgeCategory cartridgeCategory;

    /**
     * Create a new ambient data context with {@link CartridgeCategory} {@link CartridgeCategory#ALL} and reads the
     * ambient data configuration settings.
     */
    protected AmbientDataContext() {
        this(CartridgeCategory.ALL);
    }

    /**
     * Create a new ambient data context with specified {@link CartridgeCategory} and reads the
     * ambient data configuration settings.
     * @param cartridgeCategory Cartridge category for this context.
     */
    protected AmbientDataContext(CartridgeCategory cartridgeCategory) {
        // A ConfigurationException is logged, not rethrown, so subclasses can still be
        // constructed. ambientConfig then stays null, and getAmbientDataConfig() returns null for
        // this context.
        try {
            // Every context shares the single instance held by AmbientDataConfig.
            this.ambientConfig = AmbientDataConfig.getAmbientDataConfig();
        } catch (ConfigurationException e) {
            LOG.error("A ConfigurationException occurred while loading cd_ambient_conf.xml!", e);
        }
        this.cartridgeCategory = cartridgeCategory;
    }

    /**
     * Returns the Cartridge category.
     * @return Cartridge category.
     */
    public CartridgeCategory getCartridgeCategory() {
        return cartridgeCategory;
    }

    /**
     * Returns the current Ambient Data Context.
     * @return AmbientDataContext The current context.
     */
    public static AmbientDataContext getContext() {
        return context;
    }

    /**
     * Updates the current Ambient Data Context.
     * @param ambientContext The Ambient context to set as the current context.
     */
    public static void setContext(AmbientDataContext ambientContext) {
        LOG.debug("Setting current ambient data context: {}", ambientContext);
        AmbientDataContext.context = ambientContext;
    }

    /**
     * Returns a ClaimStore from the current Ambient Data context.
     * @return ClaimStore A ClaimStore from the current context, or null if no current context exists.
     */
    public static ClaimStore getCurrentClaimStore() {
        AmbientDataContext ctx = getContext();
        if (ctx != null) {
            return ctx.getCurrentClaimStoreImpl();
        } else {
            LOG.warn("There is no current ambient data context - the ambient data framework is not properly initialised");
            return null;
        }
    }

    /**
     * Returns the current Ambient Data Context configuration, if the context is available.
     * @return Current Ambient Data Config or null if the context is not available.
     */
    public static AmbientDataConfig getAmbientDataConfig() {
        // Returns null both when no context has been set and when the context's configuration
        // failed to load.
        AmbientDataConfig config = null;
        if (context != null) {
            config = context.ambientConfig;
        }
        return config;
    }

    /**
     * Returns a claim store from the current ambient data context.
     * @return ClaimStore The claim store for the current request.
     */
    protected abstract ClaimStore getCurrentClaimStoreImpl();
}
