/*
 * Connects the servlet filter lifecycle to an engine: initializeEngine builds it through
 * EngineFactory. Each request's claim store then goes through processStartEvents and
 * processEndEvents, and each of these hands the store to the matching engine event and returns the
 * same store.
 */
package com.telmerex.ambientdata.web;

import com.jaldeza.web.ambient.api.RequestValidator;
import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.Engine;
import com.telmerex.ambientdata.EngineFactory;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.util.TelmerexReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation of Ambient Data Servlet Filter
 * that provides integration with Ambient Data Framework's processing model.
 */
public class AmbientDataServletFilter extends AbstractAmbientDataServletFilter {

    private static final Logger LOG = LoggerFactory.getLogger(AmbientDataServletFilter.class);


    /**
     * Stays null until initializeEngine runs, so getEngine and both event methods depend on that
     * call coming first.
     */
    private Engine engine;

    @Override
    protected void initializeEngine() throws AmbientDataException {
        engine = EngineFactory.newEngine();
    }

    @Override
    protected Engine getEngine() {
        return engine;
    }

    @Override
    protected ClaimStore processStartEvents(ClaimStore claimStore, boolean sessionIsNew) throws AmbientDataException {
        // A new session triggers onSessionStart ahead of onRequestStart on the same store.
        if (sessionIsNew) {
            LOG.debug("Dispatching onSessionStart event");
            getEngine().onSessionStart(claimStore);
        }
        LOG.debug("Dispatching onRequestStart event");
        getEngine().onRequestStart(claimStore);
        return claimStore;
    }

    @Override
    protected ClaimStore processEndEvents(ClaimStore claimStore) throws AmbientDataException {
        LOG.debug("Dispatching onRequestEnd event");
        getEngine().onRequestEnd(claimStore);
        return claimStore;
    }

    @Override
    protected RequestValidator getRequestValidator() throws TelmerexReflectionException {
        // Asks RequestValidatorFactory on every call; this filter caches nothing.
        return RequestValidatorFactory.newRequestValidator();
    }
}
