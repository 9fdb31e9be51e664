package com.telmerex.ambientdata.processing;

import java.net.URI;

/**
 * Supplies the whole definition of a claim processor, in place of its configuration in the
 * cartridge file.
 */
public interface ClaimProcessorConfigProvider {

    ClaimProcessorDefinition getClaimProcessorDefinition(URI uri);
}
