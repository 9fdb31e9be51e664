/*
 * Turns the ambient configuration into an Engine. newEngine reads each cartridge file through
 * AmbientDataConfig, converts it into a CartridgeDefinition, and passes the set to the Engine
 * constructor. Within a cartridge, claim definitions are read first into a map keyed by URI so
 * that processor method specs can refer to them. Each processor definition comes either from a
 * configuration provider class or from inline RequestStart, RequestEnd and SessionStart elements.
 * A ConfigurationException from any step is logged and rethrown wrapped in AmbientDataException.
 */
package com.telmerex.ambientdata;

import com.telmerex.ambientdata.processing.ClaimDefinition;
import com.telmerex.ambientdata.processing.ClaimProcessor;
import com.telmerex.ambientdata.processing.ClaimProcessorConfigProvider;
import com.telmerex.ambientdata.processing.ClaimProcessorDefinition;
import com.telmerex.ambientdata.processing.ClaimProcessorMethodSpec;
import com.telmerex.ambientdata.processing.ClaimValueScope;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EngineFactory {

    private static final Logger LOG = LoggerFactory.getLogger(EngineFactory.class);

    /**
     * Private constructor; the class offers only static methods.
     */
    private EngineFactory() {
    }

    /**
     * Cartridge files are read fresh here on each call. Errors from the Engine constructor pass
     * through unchanged, as they are already AmbientDataException.
     */
    public static Engine newEngine(AmbientDataConfig ambientDataConfig) throws AmbientDataException {
        try {
            Set<CartridgeDefinition> cartridgeDefinitions = new HashSet<CartridgeDefinition>();
            for (Configuration config : ambientDataConfig.getCartridgeConfigurations()) {
                cartridgeDefinitions.add(cartridgeDefinitionFromConfig(config));
            }
            return new Engine(cartridgeDefinitions);
        } catch (ConfigurationException ex) {
            LOG.error("Unable to configure the AmbientData Framework", ex);
            throw new AmbientDataException("Error while configuring ambient data framework", ex);
        }
    }

    /**
     * Uri is required and Description optional. The claim map is local to this cartridge, so a
     * reference to a claim defined in another cartridge is not resolved from it. Such a reference
     * is built from its own attributes instead.
     */
    private static CartridgeDefinition cartridgeDefinitionFromConfig(Configuration cartridgeConfig) throws AmbientDataException, ConfigurationException {
        String uri = cartridgeConfig.getAttribute("Uri");
        String description = cartridgeConfig.getAttribute("Description", null);

        Map<URI, ClaimDefinition> claimDefinitions = new HashMap<URI, ClaimDefinition>();
        for (Configuration config : ConfigurationHelper.getConfigurations(cartridgeConfig, "ClaimDefinitions/ClaimDefinition")) {
            ClaimDefinition cd = claimDefinitionFromConfig(config);
            claimDefinitions.put(cd.getUri(), cd);
        }

        Set<ClaimProcessorDefinition> claimProcessorDefinitions = new HashSet<ClaimProcessorDefinition>();
        for (Configuration config : ConfigurationHelper.getConfigurations(cartridgeConfig, "ClaimProcessorDefinitions/ClaimProcessorDefinition")) {
            claimProcessorDefinitions.add(claimProcessorDefinitionFromConfig(config, claimDefinitions));
        }

        return new CartridgeDefinition(URI.create(uri), claimProcessorDefinitions, description);
    }

    /**
     * Scope defaults to "REQUEST" and must name a ClaimValueScope constant exactly, or valueOf
     * throws IllegalArgumentException. A missing or empty Subject becomes null rather than an
     * empty URI.
     */
    private static ClaimDefinition claimDefinitionFromConfig(Configuration claimDefConfig) throws ConfigurationException {
        String uri = claimDefConfig.getAttribute("Uri");
        String scope = claimDefConfig.getAttribute("Scope", "REQUEST");
        String subject = claimDefConfig.getAttribute("Subject", null);
        String description = claimDefConfig.getAttribute("Description", null);
        return new ClaimDefinition(URI.create(uri), ClaimValueScope.valueOf(scope), (subject == null
                || subject.equals("")) ? null : URI.create(subject), description);
    }

    /**
     * With a non-empty ConfigProviderClass, a no-arg instance of that provider builds the whole
     * definition from the URI. The ImplementationClass and Description attributes read above are
     * then not used. Failures loading the provider class become ConfigurationException, whereas a
     * missing implementation class in the inline branch becomes AmbientDataException.
     */
    private static ClaimProcessorDefinition claimProcessorDefinitionFromConfig(Configuration claimProcDefConfig, Map<URI, ClaimDefinition> claimDefinitions)
            throws AmbientDataException, ConfigurationException {
        String uri = claimProcDefConfig.getAttribute("Uri");
        String configProviderClassName = claimProcDefConfig.getAttribute("ConfigProviderClass", null);
        String implementationClassName = claimProcDefConfig.getAttribute("ImplementationClass", null);
        String description = claimProcDefConfig.getAttribute("Description", null);
        if (configProviderClassName != null && !configProviderClassName.equals("")) {
            try {
                return Class.forName(configProviderClassName).asSubclass(ClaimProcessorConfigProvider.class).newInstance()
                        .getClaimProcessorDefinition(URI.create(uri));
            } catch (ClassNotFoundException ex) {
                throw new ConfigurationException("Cannot find claim processor configuration provider class: "
                        + configProviderClassName, ex);
            } catch (InstantiationException ex) {
                throw new ConfigurationException("Cannot instantiate claim processor configuration provider class: "
                        + configProviderClassName, ex);
            } catch (IllegalAccessException ex) {
                throw new ConfigurationException("Cannot instantiate claim processor configuration provider class: "
                        + configProviderClassName, ex);
            }
        } else {
            ClaimProcessorMethodSpec requestStart = claimProcessorMethodSpecFromConfig(ConfigurationHelper.getConfiguration(
                    claimProcDefConfig, "RequestStart"), claimDefinitions);
            ClaimProcessorMethodSpec requestEnd = claimProcessorMethodSpecFromConfig(ConfigurationHelper.getConfiguration(claimProcDefConfig,
                    "RequestEnd"), claimDefinitions);
            ClaimProcessorMethodSpec sessionStart = claimProcessorMethodSpecFromConfig(ConfigurationHelper.getConfiguration(
                    claimProcDefConfig, "SessionStart"), claimDefinitions);
            try {
                // asSubclass throws ClassCastException when the loaded class does not implement
                // ClaimProcessor.
                return new ClaimProcessorDefinition(URI.create(uri), requestStart, requestEnd, sessionStart,
                        Class.forName(implementationClassName).asSubclass(ClaimProcessor.class), description);
            } catch (ClassNotFoundException ex) {
                throw new AmbientDataException("Cannot find claim processor implementation class: " + implementationClassName, ex);
            }
        }
    }

    /**
     * A null element yields a null spec. Each claim reference is matched by URI against the
     * cartridge's definitions. An unknown URI is built from the reference element's own
     * attributes, so its scope defaults to REQUEST.
     */
    private static ClaimProcessorMethodSpec claimProcessorMethodSpecFromConfig(Configuration methodSpecConfig,
                                                                               Map<URI, ClaimDefinition> claimDefinitions) throws ConfigurationException {
        if (methodSpecConfig == null) {
            return null;
        }
        Set<ClaimDefinition> inputClaims = new HashSet<ClaimDefinition>();
        Set<ClaimDefinition> outputClaims = new HashSet<ClaimDefinition>();
        for (Configuration config : ConfigurationHelper.getConfigurations(methodSpecConfig, "InputClaims/ClaimDefinition")) {
            String uri = config.getAttribute("Uri");
            ClaimDefinition cd = claimDefinitions.get(URI.create(uri));
            if (cd == null) {
                cd = claimDefinitionFromConfig(config);
            }
            inputClaims.add(cd);
        }
        for (Configuration config : ConfigurationHelper.getConfigurations(methodSpecConfig, "OutputClaims/ClaimDefinition")) {
            String uri = config.getAttribute("Uri");
            ClaimDefinition cd = claimDefinitions.get(URI.create(uri));
            if (cd == null) {
                cd = claimDefinitionFromConfig(config);
            }
            outputClaims.add(cd);
        }
        return new ClaimProcessorMethodSpec(inputClaims, outputClaims);
    }
}
