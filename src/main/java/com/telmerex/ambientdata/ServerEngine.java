/*
 * Runs claim processors against a claim store at three points: request start, request end and
 * session start. At construction it collects every processor definition from the cartridges and
 * creates one processor instance per URI. It then asks DependencyAnalyzer for a separate order for
 * each phase, where a processor depends on another when the other's outputs for that phase include
 * one of its inputs. DependencyAnalyzer adds dependencies before dependents, so producers run
 * before consumers, and a cycle in any phase makes construction fail. The three resulting lists
 * are fixed and unmodifiable, and each on* method walks its list in order.
 */
package com.telmerex.ambientdata;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.processing.ClaimDefinition;
import com.telmerex.ambientdata.processing.ClaimProcessor;
import com.telmerex.ambientdata.processing.ClaimProcessorDefinition;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class of the Ambient Data framework for server-side applications. It
 * encapsulates all logic related to the claims, cartridges and claims
 * processors.
 */
public class ServerEngine implements Serializable, Engine {
    private static final Logger LOG = LoggerFactory.getLogger(ServerEngine.class);

    /**
     * Each list holds the same processor instances as the others, ordered for its own phase; they
     * are set once in the constructor and wrapped as unmodifiable.
     */
    private final List<ClaimProcessor> requestStartClaimProcessors;
    private final List<ClaimProcessor> requestEndClaimProcessors;
    private final List<ClaimProcessor> sessionStartClaimProcessors;

	/**
	 * first depends on second when any request-start output of second is among first's
	 * request-start inputs. For example, if A reads {c1} and B writes {c1, c2}, then dependsOn(A,
	 * B) is true and B is ordered before A. DependencyAnalyzer never compares a node with itself,
	 * so a processor that reads its own output is not treated as a cycle.
	 */
	private static final DependencyAnalyzer.DepChecker<ClaimProcessorDefinition> REQUEST_START_CHECKER = (ClaimProcessorDefinition first, ClaimProcessorDefinition second) -> {
        Set<ClaimDefinition> in = first.getOnRequestStartMethodSpec().getInputClaimDefinitions();
        Set<ClaimDefinition> out = second.getOnRequestStartMethodSpec().getOutputClaimDefinitions();
        for (ClaimDefinition claimDefinition : out) {
            if (in.contains(claimDefinition)) {
                return true;
            }
        }
        return false;
    };
	
	/**
	 * Same test as REQUEST_START_CHECKER but on the request-end specs, because a phase's
	 * dependencies can differ from those of the other phases.
	 */
	private static final DependencyAnalyzer.DepChecker<ClaimProcessorDefinition> REQUEST_END_CHECKER = (ClaimProcessorDefinition first, ClaimProcessorDefinition second) -> {
		Set<ClaimDefinition> in = first.getOnRequestEndMethodSpec().getInputClaimDefinitions();
		Set<ClaimDefinition> out = second.getOnRequestEndMethodSpec().getOutputClaimDefinitions();
		for (ClaimDefinition claimDefinition : out) {
			if (in.contains(claimDefinition)) {
				return true;
			}
		}
		return false;
	};
	
	/**
	 * Same test on the session-start specs.
	 */
	private static final DependencyAnalyzer.DepChecker<ClaimProcessorDefinition> SESSION_START_CHECKER = (ClaimProcessorDefinition first, ClaimProcessorDefinition second) -> {
		Set<ClaimDefinition> in = first.getOnSessionStartMethodSpec().getInputClaimDefinitions();
		Set<ClaimDefinition> out = second.getOnSessionStartMethodSpec().getOutputClaimDefinitions();
		for (ClaimDefinition claimDefinition : out) {
			if (in.contains(claimDefinition)) {
				return true;
			}
		}
		return false;
	};


    /**
     * Constructs a new ServerEngine.
     *
     * @param cartridgeDefinitions A set of all cartridge definitions that the
     * engine will take into account.
     *
     * @throws com.telmerex.ambientdata.AmbientDataException if there is a
     * circular dependency between claim processors or if one of the claim
     * processors failed to be instantiated.
     */
    ServerEngine(Set<CartridgeDefinition> cartridgeDefinitions) throws AmbientDataException {
        // Definitions that are equal by ClaimProcessorDefinition's equality appear only once in
        // the ordering, even if several cartridges list them.
        Set<ClaimProcessorDefinition> claimProcessorDefinitions = new HashSet<>();
        // Keyed by processor URI. If two definitions share a URI, the later instance replaces the
        // earlier one, and both ordered entries resolve to that one object.
        Map<URI, ClaimProcessor> claimProcessors = new HashMap<>();

        for (CartridgeDefinition cd : cartridgeDefinitions) {
            LOG.debug("Adding cartridge {}", cd.getDescription());
            for (ClaimProcessorDefinition cpd : cd.getClaimProcessorDefinitions()) {
                claimProcessorDefinitions.add(cpd);
                try {
                    // Each processor needs an accessible no-argument constructor. A single
                    // instance serves all three phases and every call on this engine, so any state
                    // it keeps is shared across them.
                    claimProcessors.put(cpd.getUri(), cpd.getImplementationClass().newInstance());
                } catch (InstantiationException | IllegalAccessException ex) {
                    throw new AmbientDataException("Error while instantiating claim processor: " + cpd.getUri(), ex);
                }
            }
        }

        // All three orderings are computed eagerly, so a cycle in any one phase makes the
        // constructor throw, even if that phase is never used.
        requestStartClaimProcessors = orderRequestStartClaimProcessors(claimProcessorDefinitions, claimProcessors);

        requestEndClaimProcessors = orderRequestEndClaimProcessors(claimProcessorDefinitions, claimProcessors);

        sessionStartClaimProcessors = orderSessionStartClaimProcessors(claimProcessorDefinitions, claimProcessors);
    }

    private static List<ClaimProcessor> orderRequestStartClaimProcessors(Set<ClaimProcessorDefinition> claimProcDef, Map<URI, ClaimProcessor> claimProcessors) throws AmbientDataException {
        DependencyAnalyzer<ClaimProcessorDefinition> analyzer =  new DependencyAnalyzer<>();
        List<ClaimProcessorDefinition> ordered = analyzer.determineOrder(claimProcDef, REQUEST_START_CHECKER);
        // Turns each ordered definition back into its processor through the URI map, keeping the
        // analyzer's order.
        List<ClaimProcessor> result = ordered.stream().map(cpd -> claimProcessors.get(cpd.getUri())).collect(Collectors.toList());
        return Collections.unmodifiableList(result);
    }

    private static List<ClaimProcessor> orderRequestEndClaimProcessors(Set<ClaimProcessorDefinition> claimProcessorDef, Map<URI, ClaimProcessor> claimProcessors) throws AmbientDataException {
        DependencyAnalyzer<ClaimProcessorDefinition> analyzer =  new DependencyAnalyzer<>();
        List<ClaimProcessorDefinition> ordered = analyzer.determineOrder(claimProcessorDef, REQUEST_END_CHECKER);
        List<ClaimProcessor> result = ordered.stream().map(cpd -> claimProcessors.get(cpd.getUri())).collect(Collectors.toList());
        return Collections.unmodifiableList(result);
    }

    private static List<ClaimProcessor> orderSessionStartClaimProcessors(Set<ClaimProcessorDefinition> claimProcDef, Map<URI, ClaimProcessor> claimProcessors) throws AmbientDataException {
        DependencyAnalyzer<ClaimProcessorDefinition> analyzer =  new DependencyAnalyzer<>();
        List<ClaimProcessorDefinition> ordered = analyzer.determineOrder(claimProcDef, SESSION_START_CHECKER);
        List<ClaimProcessor> result = ordered.stream().map(cpd -> claimProcessors.get(cpd.getUri())).collect(Collectors.toList());
        return Collections.unmodifiableList(result);
    }

    /**
     * Performs processing in the specified claim store for the request start.
     *
     * @param claimStore A claim store to work against.
     *
     * @throws com.telmerex.ambientdata.AmbientDataException if any
     * problems with claims processing occur.
     */
    @Override
    public void onRequestStart(ClaimStore claimStore) throws AmbientDataException {
        // Processors run in dependency order. An AmbientDataException from one processor is logged
        // and the loop continues, so later processors may run without that processor's outputs.
        // Other exception types are not caught and stop the loop.
        for (ClaimProcessor cp : requestStartClaimProcessors) {
            try {
                LOG.debug("Running request start claim processor {}", cp.getClass());
                cp.onRequestStart(claimStore);
            } catch (AmbientDataException ex) {
                LOG.error("Exception in onRequestStart, claim processor: " + cp.getClass().getName(), ex);
            }
        }
    }

    /**
     * Performs processing in the specified claim store for the request end.
     * @param claimStore A claim store to work against.
     * @throws com.telmerex.ambientdata.AmbientDataException if any
     * problems with claims processing occur.
     */
    @Override
    public void onRequestEnd(ClaimStore claimStore) throws AmbientDataException {
        // Same pattern as onRequestStart, using the request-end order.
        for (ClaimProcessor cp : requestEndClaimProcessors) {
            try {
                LOG.debug("Running request end Claim Processor {}", cp.getClass());
                cp.onRequestEnd(claimStore);
            } catch (AmbientDataException ex) {
                LOG.error("Exception in onRequestEnd, claim processor: " + cp.getClass().getName(), ex);
            }
        }
    }

    /**
     * Performs processing in the specified claim store for the session start.
     * @param claimStore A claim store to work against.
     * @throws com.telmerex.ambientdata.AmbientDataException if any
     * problems with claims processing occur.
     */
    @Override
    public void onSessionStart(ClaimStore claimStore) throws AmbientDataException {
        // Same pattern, using the session-start order; failures are logged and the remaining
        // processors still run.
        for (ClaimProcessor cp : sessionStartClaimProcessors) {
            try {
                LOG.debug("Running session start Claim Processor {}", cp.getClass());
                cp.onSessionStart(claimStore);
            } catch (AmbientDataException ex) {
                LOG.error("Exception in onSessionStart, claim processor: " + cp.getClass().getName(), ex);
            }
        }
    }
}
