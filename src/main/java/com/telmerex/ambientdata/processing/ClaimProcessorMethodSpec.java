package com.telmerex.ambientdata.processing;

import java.util.Collections;
import java.util.Set;

/**
 * The claims one lifecycle method of a claim processor reads and writes.
 */
public final class ClaimProcessorMethodSpec {

    /**
     * A method that reads and writes no claims.
     */
    public static final ClaimProcessorMethodSpec EMPTY = new ClaimProcessorMethodSpec(
            Collections.<ClaimDefinition>emptySet(), Collections.<ClaimDefinition>emptySet());

    private final Set<ClaimDefinition> inputClaimDefinitions;
    private final Set<ClaimDefinition> outputClaimDefinitions;

    public ClaimProcessorMethodSpec(Set<ClaimDefinition> inputClaimDefinitions, Set<ClaimDefinition> outputClaimDefinitions) {
        this.inputClaimDefinitions = inputClaimDefinitions;
        this.outputClaimDefinitions = outputClaimDefinitions;
    }

    public Set<ClaimDefinition> getInputClaimDefinitions() {
        return inputClaimDefinitions;
    }

    public Set<ClaimDefinition> getOutputClaimDefinitions() {
        return outputClaimDefinitions;
    }
}
