/*
 * Supplies the plug-ins the test configuration names: tracing claim processors, a provider that
 * defines the echo processor, and a request validator. CountingProcessor keeps a visit count,
 * GreetingProcessor builds a greeting from the name parameter and that count, and EchoProcessor
 * copies the greeting. SystemProcessor marks that the System cartridge ran. Within request start
 * these depend on running as counting, then greeting, then echo. Every processor appends each call
 * to the trace list claim, which the engine test reads to check order and instance identity.
 */
package com.telmerex.ambientdata.test;

import com.jaldeza.web.ambient.api.RequestValidator;
import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.processing.AbstractClaimProcessor;
import com.telmerex.ambientdata.processing.ClaimDefinition;
import com.telmerex.ambientdata.processing.ClaimProcessorConfigProvider;
import com.telmerex.ambientdata.processing.ClaimProcessorDefinition;
import com.telmerex.ambientdata.processing.ClaimProcessorMethodSpec;
import com.telmerex.ambientdata.web.WebClaims;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The claim processors, configuration provider and request validator that the test configuration names.
 */
public final class TestPlugins {

    /**
     * Claim URIs shared between the processors and the tests.
     */
    public static final URI VISITS = URI.create("test:visits");
    public static final URI GREETING = URI.create("test:greeting");
    public static final URI ECHO = URI.create("test:echo");
    public static final URI SYSTEM = URI.create("test:system");
    /**
     * Every processor call adds "SimpleName@identity phase" to this list claim.
     */
    public static final URI TRACE = URI.create("test:trace");

    /**
     * Only a holder of constants and nested classes, so it is never instantiated.
     */
    private TestPlugins() {
    }

    /**
     * Records each phase call before any subclass work, since every override calls super first.
     */
    public abstract static class TracingProcessor extends AbstractClaimProcessor {

        @SuppressWarnings("unchecked")
        private void trace(ClaimStore claimStore, String phase) {
            List<String> trace = (List<String>) claimStore.get(TRACE);
            if (trace == null) {
                trace = new ArrayList<>();
                claimStore.put(TRACE, trace);
            }
            trace.add(getClass().getSimpleName() + "@" + System.identityHashCode(this) + " " + phase);
        }

        @Override
        public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
            trace(claimStore, "requestStart");
        }

        @Override
        public void onRequestEnd(ClaimStore claimStore) throws AmbientDataException {
            trace(claimStore, "requestEnd");
        }

        @Override
        public void onSessionStart(ClaimStore claimStore) throws AmbientDataException {
            trace(claimStore, "sessionStart");
        }
    }

    /**
     * Sets the session's visits to 0 at session start and raises them at each request start.
     */
    public static class CountingProcessor extends TracingProcessor {

        @Override
        public void onSessionStart(ClaimStore claimStore) throws AmbientDataException {
            super.onSessionStart(claimStore);
            // Resetting to 0 at session start makes the first request's count 1.
            claimStore.put(VISITS, 0);
        }

        @Override
        public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
            super.onRequestStart(claimStore);
            // Needs onSessionStart to have set the count first, since unboxing a missing count
            // would throw NullPointerException.
            claimStore.put(VISITS, claimStore.get(VISITS, Integer.class) + 1);
        }
    }

    /**
     * Greets the request parameter name with the visit count.
     */
    public static class GreetingProcessor extends TracingProcessor {

        @Override
        public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
            super.onRequestStart(claimStore);
            // Only the first value of the name parameter is used; without one, the greeting
            // addresses "stranger".
            String[] names = getMapFromClaimStore(claimStore, WebClaims.REQUEST_PARAMETERS).get("name");
            // With the name Ann and a count of 1 this gives "Hello Ann #1".
            claimStore.put(GREETING, "Hello " + (names != null ? names[0] : "stranger") + " #" + claimStore.get(VISITS));
        }
    }

    /**
     * Copies the greeting; defined through {@link ConfigProvider}.
     */
    public static class EchoProcessor extends TracingProcessor {

        @Override
        public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
            super.onRequestStart(claimStore);
            claimStore.put(ECHO, claimStore.get(GREETING));
        }
    }

    public static class ConfigProvider implements ClaimProcessorConfigProvider {

        @Override
        public ClaimProcessorDefinition getClaimProcessorDefinition(URI uri) {
            // Reading GREETING and writing ECHO at request start is what places the echo processor
            // after the greeting processor.
            ClaimProcessorMethodSpec requestStart = new ClaimProcessorMethodSpec(
                    Collections.singleton(new ClaimDefinition(GREETING, null, null, null)),
                    Collections.singleton(new ClaimDefinition(ECHO, null, null, null)));
            // The definition is built for whichever URI is requested, with no method spec for the
            // other two phases.
            return new ClaimProcessorDefinition(uri, requestStart, null, null, EchoProcessor.class, "provided");
        }
    }

    /**
     * The processor of the System-category cartridge.
     */
    public static class SystemProcessor extends TracingProcessor {

        @Override
        public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
            super.onRequestStart(claimStore);
            claimStore.put(SYSTEM, Boolean.TRUE);
        }
    }

    /**
     * Refuses the requests that carry the header X-Refuse.
     */
    public static class HeaderRequestValidator implements RequestValidator {

        @Override
        public boolean isValid(HttpServletRequest request) {
            // Any value of the header, even an empty one, refuses the request.
            return request.getHeader("X-Refuse") == null;
        }
    }
}
