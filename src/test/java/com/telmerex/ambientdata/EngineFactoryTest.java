/*
 * Runs an engine built from the test configuration through its session and request phases, then
 * checks the claims and the call trace that the TestPlugins processors leave behind. The trace
 * list each TracingProcessor writes into the claim store proves call order and shows that one
 * instance handles every phase. Two further tests check that DependencyAnalyzer orders a diamond
 * of needs, and that ServerEngine refuses two processors that each need the other's output.
 */
package com.telmerex.ambientdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.claimstore.DefaultClaimStore;
import com.telmerex.ambientdata.configuration.CartridgeCategory;
import com.telmerex.ambientdata.processing.ClaimDefinition;
import com.telmerex.ambientdata.processing.ClaimProcessorDefinition;
import com.telmerex.ambientdata.processing.ClaimProcessorMethodSpec;
import com.telmerex.ambientdata.test.TestPlugins;
import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.ambientdata.web.WebContext;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class EngineFactoryTest {

    @Test
    public void runsTheConfiguredProcessorsInTheOrderOfTheirClaims() throws Exception {
        AmbientDataContext.setContext(new WebContext(CartridgeCategory.ALL));
        // The engine is built from the configuration of the current context, so ALL brings in the
        // system cartridge too.
        Engine engine = EngineFactory.newEngine();

        ClaimStore claimStore = new DefaultClaimStore();
        // Request parameters are a map of string arrays, the form GreetingProcessor reads.
        claimStore.put(WebClaims.REQUEST_PARAMETERS, Collections.singletonMap("name", new String[]{"Ann"}));
        // Session start must come first: CountingProcessor sets the visit count to 0 there, and
        // its request start raises it to 1 before GreetingProcessor reads it, giving "Hello Ann
        // #1".
        engine.onSessionStart(claimStore);
        engine.onRequestStart(claimStore);
        engine.onRequestEnd(claimStore);

        assertEquals("Hello Ann #1", claimStore.get(TestPlugins.GREETING));
        assertEquals("Hello Ann #1", claimStore.get(TestPlugins.ECHO));
        // SYSTEM is set only by the processor of the System-category cartridge, so this shows that
        // cartridge ran under ALL.
        assertEquals(Boolean.TRUE, claimStore.get(TestPlugins.SYSTEM));

        @SuppressWarnings("unchecked")
        List<String> trace = (List<String>) claimStore.get(TestPlugins.TRACE);
        // Each key is "SimpleName@identity", taken from one phase entry and stripped of its phase,
        // so the same key can be looked up in the other phases.
        String counting = find(trace, "CountingProcessor@", " sessionStart").replace(" sessionStart", "");
        String greeting = find(trace, "GreetingProcessor@", " requestStart").replace(" requestStart", "");
        String echo = find(trace, "EchoProcessor@", " requestStart").replace(" requestStart", "");
        // Counting must run before greeting, and greeting before echo, whose configured input is
        // the greeting claim.
        assertTrue(trace.indexOf(counting + " requestStart") < trace.indexOf(greeting + " requestStart"));
        assertTrue(trace.indexOf(greeting + " requestStart") < trace.indexOf(echo + " requestStart"));
        // one instance per processor URI receives the callbacks of all three phases
        assertTrue(trace.contains(counting + " requestEnd"));
        assertTrue(trace.contains(greeting + " sessionStart"));
        // Twelve entries are four tracing processors times three phases, so no processor was
        // called twice in a phase.
        assertEquals(12, trace.size());
    }

    /**
     * Returns the first trace entry with the given prefix and suffix; if none matches, the
     * AssertionError prints the whole trace to show what ran.
     */
    private static String find(List<String> trace, String prefix, String suffix) {
        for (String entry : trace) {
            if (entry.startsWith(prefix) && entry.endsWith(suffix)) {
                return entry;
            }
        }
        throw new AssertionError(prefix + "..." + suffix + " not in " + trace);
    }

    /**
     * The lambda answers whether the first element needs the second: A needs every other element,
     * and B and C need D. D is reached along two paths, which must not be read as a cycle. B and C
     * may come in either order, so only the two ends are checked.
     */
    @Test
    public void ordersADiamondWithoutTakingItForACycle() throws Exception {
        // A needs B and C, both need D
        List<String> order = new DependencyAnalyzer<String>().determineOrder(new HashSet<>(Arrays.asList("A", "B", "C", "D")),
                (first, second) -> first.equals("A") ? !second.equals("A") : !first.equals("D") && second.equals("D"));
        assertEquals(4, order.size());
        assertEquals("D", order.get(0));
        assertEquals("A", order.get(3));
    }

    @Test
    public void refusesACycleBetweenProcessors() {
        ClaimDefinition a = new ClaimDefinition(URI.create("test:a"), null, null, null);
        ClaimDefinition b = new ClaimDefinition(URI.create("test:b"), null, null, null);
        // The first set of a method spec is read and the second written, as in ConfigProvider. So
        // first reads test:a and writes test:b, second does the reverse, and each needs the
        // other's output.
        ClaimProcessorDefinition first = new ClaimProcessorDefinition(URI.create("test:first"),
                new ClaimProcessorMethodSpec(Collections.singleton(a), Collections.singleton(b)), null, null,
                TestPlugins.EchoProcessor.class, null);
        ClaimProcessorDefinition second = new ClaimProcessorDefinition(URI.create("test:second"),
                new ClaimProcessorMethodSpec(Collections.singleton(b), Collections.singleton(a)), null, null,
                TestPlugins.EchoProcessor.class, null);
        try {
            // The cycle must be found while the engine is built from the cartridge, giving an
            // AmbientDataException whose message holds "Cyclic".
            new ServerEngine(Collections.singleton(new CartridgeDefinition(URI.create("test:cycle"),
                    new HashSet<>(Arrays.asList(first, second)), null)));
            fail("A cycle was accepted");
        } catch (AmbientDataException e) {
            assertTrue(e.getMessage().contains("Cyclic"));
        }
    }
}
