/*
 * Runs claim processors at three lifecycle points: request start, request end and session start.
 * The constructor instantiates one processor per definition found in the given cartridges. It then
 * builds a separate run order for each event by having DependencyAnalyzer order the definitions
 * with an event-specific checker. Each checker reports that one definition depends on another when
 * any output claim of the second's method spec for that event is an input claim of the first's.
 * The three resulting lists are unmodifiable and fixed after construction, and the event methods
 * walk them in order against the supplied ClaimStore.
 */
package com.telmerex.ambientdata;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.processing.ClaimDefinition;
import com.telmerex.ambientdata.processing.ClaimProcessor;
import com.telmerex.ambientdata.processing.ClaimProcessorDefinition;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Engine implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(Engine.class);

    /**
     * The three lists share processor instances, since each is filled from one map keyed by
     * definition URI.
     */
    private final List<ClaimProcessor> requestStartClaimProcessors;
    private final List<ClaimProcessor> requestEndClaimProcessors;
    private final List<ClaimProcessor> sessionStartClaimProcessors;


    /**
     * Package-private; EngineFactory.newEngine calls it. Each processor is created through its
     * no-arg constructor by Class.newInstance. A failure is wrapped in AmbientDataException naming
     * the processor URI and aborts construction.
     */
    Engine(Set<CartridgeDefinition> cartridgeDefinitions) throws AmbientDataException {
        Set<ClaimProcessorDefinition> claimProcessorDefinitions = new HashSet<ClaimProcessorDefinition>();
        Map<URI, ClaimProcessor> claimProcessors = new HashMap<URI, ClaimProcessor>();
        for (CartridgeDefinition cd : cartridgeDefinitions) {
            for (ClaimProcessorDefinition cpd : cd.getClaimProcessorDefinitions()) {
                claimProcessorDefinitions.add(cpd);
                try {
                    // Keyed by URI so the ordering methods can map each ordered definition back to
                    // its instance; definitions with equal URIs share one slot.
                    claimProcessors.put(cpd.getUri(), cpd.getImplementationClass().newInstance());
                } catch (InstantiationException ex) {
                    throw new AmbientDataException("Error while instantiating claim processor: " + cpd.getUri(), ex);
                } catch (IllegalAccessException ex) {
                    throw new AmbientDataException("Error while instantiating claim processor: " + cpd.getUri(), ex);
                }
            }
        }
        this.requestStartClaimProcessors = orderRequestStartClaimProcessors(claimProcessorDefinitions, claimProcessors);
        this.requestEndClaimProcessors = orderRequestEndClaimProcessors(claimProcessorDefinitions, claimProcessors);
        this.sessionStartClaimProcessors = orderSessionStartClaimProcessors(claimProcessorDefinitions, claimProcessors);
    }


    /**
     * Example: if processor A lists claim X among its request-start inputs and B lists X among its
     * outputs, dependsOn(A, B) is true, and the analyzer receives A as depending on B.
     */
    private static final DependencyAnalyzer.DepChecker<ClaimProcessorDefinition> REQUEST_START_CHECKER = new DependencyAnalyzer.DepChecker<ClaimProcessorDefinition>() {
        @Override
        public boolean dependsOn(ClaimProcessorDefinition first, ClaimProcessorDefinition second) {
            Set<ClaimDefinition> in = first.getOnRequestStartMethodSpec().getInputClaimDefinitions();
            Set<ClaimDefinition> out = second.getOnRequestStartMethodSpec().getOutputClaimDefinitions();
            for (ClaimDefinition claimDefinition : out) {
                if (in.contains(claimDefinition)) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Maps the analyzer's ordered definitions back to the instances created in the constructor,
     * keeping that order. An AmbientDataException from the analyzer propagates out of the
     * constructor.
     */
    private static List<ClaimProcessor> orderRequestStartClaimProcessors(
            Set<ClaimProcessorDefinition> claimProcessorDefinitions, Map<URI, ClaimProcessor> claimProcessors) throws AmbientDataException {
        List<ClaimProcessorDefinition> ordered = new DependencyAnalyzer<ClaimProcessorDefinition>().determineOrder(
                claimProcessorDefinitions, REQUEST_START_CHECKER);
        List<ClaimProcessor> result = new ArrayList<ClaimProcessor>();
        for (ClaimProcessorDefinition cpd : ordered) {
            result.add(claimProcessors.get(cpd.getUri()));
        }
        return Collections.unmodifiableList(result);
    }


    /**
     * Same test as REQUEST_START_CHECKER but on the request-end method specs, so the request-end
     * order can differ from the request-start order.
     */
    private static final DependencyAnalyzer.DepChecker<ClaimProcessorDefinition> REQUEST_END_CHECKER = new DependencyAnalyzer.DepChecker<ClaimProcessorDefinition>() {
        @Override
        public boolean dependsOn(ClaimProcessorDefinition first, ClaimProcessorDefinition second) {
            Set<ClaimDefinition> in = first.getOnRequestEndMethodSpec().getInputClaimDefinitions();
            Set<ClaimDefinition> out = second.getOnRequestEndMethodSpec().getOutputClaimDefinitions();
            for (ClaimDefinition claimDefinition : out) {
                if (in.contains(claimDefinition)) {
                    return true;
                }
            }
            return false;
        }
    };

    private static List<ClaimProcessor> orderRequestEndClaimProcessors(
            Set<ClaimProcessorDefinition> claimProcessorDefinitions, Map<URI, ClaimProcessor> claimProcessors) throws AmbientDataException {
        List<ClaimProcessorDefinition> ordered = new DependencyAnalyzer<ClaimProcessorDefinition>().determineOrder(
                claimProcessorDefinitions, REQUEST_END_CHECKER);
        List<ClaimProcessor> result = new ArrayList<ClaimProcessor>();
        for (ClaimProcessorDefinition cpd : ordered) {
            result.add(claimProcessors.get(cpd.getUri()));
        }
        return Collections.unmodifiableList(result);
    }


    /**
     * Same test applied to the session-start method specs.
     */
    private static final DependencyAnalyzer.DepChecker<ClaimProcessorDefinition> SESSION_START_CHECKER = new DependencyAnalyzer.DepChecker<ClaimProcessorDefinition>() {
        @Override
        public boolean dependsOn(ClaimProcessorDefinition first, ClaimProcessorDefinition second) {
            Set<ClaimDefinition> in = first.getOnSessionStartMethodSpec().getInputClaimDefinitions();
            Set<ClaimDefinition> out = second.getOnSessionStartMethodSpec().getOutputClaimDefinitions();
            for (ClaimDefinition claimDefinition : out) {
                if (in.contains(claimDefinition)) {
                    return true;
                }
            }
            return false;
        }
    };

    private static List<ClaimProcessor> orderSessionStartClaimProcessors(
            Set<ClaimProcessorDefinition> claimProcessorDefinitions, Map<URI, ClaimProcessor> claimProcessors) throws AmbientDataException {
        List<ClaimProcessorDefinition> ordered = new DependencyAnalyzer<ClaimProcessorDefinition>().determineOrder(
                claimProcessorDefinitions, SESSION_START_CHECKER);
        List<ClaimProcessor> result = new ArrayList<ClaimProcessor>();
        for (ClaimProcessorDefinition cpd : ordered) {
            result.add(claimProcessors.get(cpd.getUri()));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * An AmbientDataException from one processor is logged with its class name, and the next
     * processor still runs. Other exception types are not caught and end the loop.
     */
    public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
        for (ClaimProcessor cp : requestStartClaimProcessors) {
            try {
                //NOTE: the engine keeps working even if some of the processors fail
                cp.onRequestStart(claimStore);
            } catch (AmbientDataException ex) {
                LOG.error("Exception in onRequestStart, claim processor: " + cp.getClass().getName(), ex);
            }
        }
    }

    /**
     * Same contract as onRequestStart, over the request-end order.
     */
    public void onRequestEnd(ClaimStore claimStore) throws AmbientDataException {
        for (ClaimProcessor cp : requestEndClaimProcessors) {
            try {
                //NOTE: the engine keeps working even if some of the processors fail
                cp.onRequestEnd(claimStore);
            } catch (AmbientDataException ex) {
                LOG.error("Exception in onRequestEnd, claim processor: " + cp.getClass().getName(), ex);
            }
        }
    }

    /**
     * Same contract as onRequestStart, over the session-start order.
     */
    public void onSessionStart(ClaimStore claimStore) throws AmbientDataException {
        for (ClaimProcessor cp : sessionStartClaimProcessors) {
            try {
                //NOTE: the engine keeps working even if some of the processors fail
                cp.onSessionStart(claimStore);
            } catch (AmbientDataException ex) {
                LOG.error("Exception in onSessionStart, claim processor: " + cp.getClass().getName(), ex);
            }
        }
    }

}
