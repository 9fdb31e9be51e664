package com.telmerex.ambientdata.web;

import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.util.TelmerexReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet filter that calls the AmbientDataEngine to process the start and end events
 * of each request on its ClaimStore.
 */
public class AmbientDataServletFilter extends AbstractAmbientDataServletFilter {
    private static final Logger LOG = LoggerFactory.getLogger(AmbientDataServletFilter.class);

    /**
     * Execute the onRequestStart() and onSessionStart() if it is a new session
     *
     * @param claimStore AD framework context
     * @param sessionIsNew true if the session is new otherwise false
     * @return the claim store with the information.
     * @exception AmbientDataException
     */
    @Override
    protected ClaimStore processStartEvents(ClaimStore claimStore, boolean sessionIsNew) throws AmbientDataException {
        // For a new session, onSessionStart is dispatched before onRequestStart on the same claim
        // store. Later requests in that session get only onRequestStart.
        if (sessionIsNew) {
            LOG.debug("Dispatching onSessionStart event");
            getEngine().onSessionStart(claimStore);
        }

        LOG.debug("Dispatching onRequestStart event");
        getEngine().onRequestStart(claimStore);
        // The same instance that was passed in is returned. The engine works on it in place, and
        // any AmbientDataException goes up to the caller.
        return claimStore;
    }

    /**
     * Execute the onRequestEnd() event
     *
     * @param claimStore AD framework context
     * @return the claim store with the information.
     * @exception AmbientDataException
     */
    @Override
    protected ClaimStore processEndEvents(ClaimStore claimStore) throws AmbientDataException {
        LOG.debug("Dispatching onRequestEnd event");
        // The same instance that was passed in is returned, after the engine has handled
        // onRequestEnd.
        getEngine().onRequestEnd(claimStore);
        return claimStore;
    }

    /**
     * Creates the request validator
     *
     * @return RequestValidator default class.
     * @throws TelmerexReflectionException
     */
    @Override
    protected com.jaldeza.web.ambient.api.RequestValidator getRequestValidator() throws TelmerexReflectionException{
        // Any reflection failure from the factory goes up as TelmerexReflectionException and is not
        // handled here.
        return RequestValidatorFactory.newRequestValidator();
    }

}
