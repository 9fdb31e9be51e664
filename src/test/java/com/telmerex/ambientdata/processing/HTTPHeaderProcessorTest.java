/*
 * Checks that HTTPHeaderProcessor, configured from the test configuration, signs a header with a
 * digest and accepts only that exact header back. It also checks that the processor cannot be
 * built without an ambient data configuration.
 */
package com.telmerex.ambientdata.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.configuration.CartridgeCategory;
import com.telmerex.ambientdata.web.WebContext;
import com.telmerex.configuration.ConfigurationException;

import org.junit.Test;

public class HTTPHeaderProcessorTest {

    @Test
    public void validatesTheDigestItAdds() throws Exception {
        AmbientDataContext.setContext(new WebContext(CartridgeCategory.ALL));
        HTTPHeaderProcessor processor = new HTTPHeaderProcessor();
        assertTrue(processor.isProcessorEnabled());
        // the grace period of the test configuration ended in 2000
        assertTrue(processor.isValidationActive());

        // The signed header begins with the first pair and "digest_"; the test treats everything
        // after that prefix as the digest.
        String header = processor.createValidHttpHeader("user=ann&role=admin");
        assertTrue(header.startsWith("user=ann&digest_"));
        assertTrue(processor.validateHttpHeader(header));

        String digest = header.substring("user=ann&digest_".length());
        // Changing the user, dropping one digest character, leaving out the digest, or writing the
        // marker without its underscore must each fail validation.
        assertFalse(processor.validateHttpHeader("user=bob&digest_" + digest));
        assertFalse(processor.validateHttpHeader("user=ann&digest_" + digest.substring(1)));
        assertFalse(processor.validateHttpHeader("user=ann"));
        assertFalse(processor.validateHttpHeader("user=ann&digest"));
    }

    @Test(expected = ConfigurationException.class)
    public void needsTheAmbientDataConfiguration() throws Exception {
        // With no context there is no configuration to read, so construction throws
        // ConfigurationException.
        AmbientDataContext.setContext(null);
        new HTTPHeaderProcessor();
    }
}
