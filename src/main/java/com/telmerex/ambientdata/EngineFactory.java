/*
 * Builds a ServerEngine from the ambient data configuration by turning each cartridge
 * configuration into a CartridgeDefinition. Within a cartridge, the claim definitions are read
 * first into a map keyed by URI. Each claim processor definition is then built in one of two ways:
 * a configured provider class supplies it whole, or it is assembled from RequestStart, RequestEnd
 * and SessionStart method specs. Those specs resolve their input and output claims against the
 * cartridge map first and fall back to inline definitions. A ConfigurationException raised
 * anywhere in this chain is logged and rethrown as an AmbientDataException.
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

/**
 * Factory class responsible for creation and initialization of the
 * {@link Engine} instances.
 */
public final class EngineFactory {
    private static final Logger LOG = LoggerFactory.getLogger(EngineFactory.class);

    /**
     * Private constructor, because the class is only used through its static factory method.
     */
    private EngineFactory() {
    }

    /**
     * Creates a new {@link Engine} instance by reading the configuration and preparing all
     * required resources.
     *
     * @return An initialized {@link Engine} instance.
     * @throws AmbientDataException When {@link Engine} can not be created.
     */
    public static Engine newEngine() throws AmbientDataException {
        // Only ConfigurationException is caught and logged here; an AmbientDataException from the
        // helpers, such as a missing implementation class, passes through unlogged and unwrapped.
        try {
            AmbientDataConfig ambientDataConfig = AmbientDataContext.getAmbientDataConfig();

            // A HashSet keeps equal cartridge definitions only once, so a duplicate cartridge
            // configuration does not add its processors twice.
            Set<CartridgeDefinition> cartridgeDefinitions = new HashSet<>();
            for (Configuration config : ambientDataConfig.getCartridgeConfigurations()) {
                cartridgeDefinitions.add(cartridgeDefinitionFromConfig(config));
            }

            return new ServerEngine(cartridgeDefinitions);
        } catch (ConfigurationException ex) {
            LOG.error("Unable to configure the AmbientData Framework", ex);
            throw new AmbientDataException("Error while configuring ambient data framework", ex);
        }
    }

    /**
     * The Uri attribute is read with the one-argument getAttribute, while Description defaults to
     * null. The claim definition map built here only serves to resolve claims inside method specs
     * and is not passed to the CartridgeDefinition.
     */
    private static CartridgeDefinition cartridgeDefinitionFromConfig(Configuration cartridgeConfig) throws AmbientDataException, ConfigurationException {
        String uri = cartridgeConfig.getAttribute("Uri");
        String description = cartridgeConfig.getAttribute("Description", null);

        // Keyed by claim URI; if two definitions share a URI, the later put replaces the earlier
        // one.
        Map<URI, ClaimDefinition> claimDefinitions = new HashMap<>();
        for (Configuration config : ConfigurationHelper.getConfigurations(cartridgeConfig, "ClaimDefinitions/ClaimDefinition")) {
            ClaimDefinition cd = claimDefinitionFromConfig(config);
            claimDefinitions.put(cd.getUri(), cd);
        }

        Set<ClaimProcessorDefinition> claimProcessorDefinitions = new HashSet<>();
        for (Configuration config : ConfigurationHelper.getConfigurations(cartridgeConfig, "ClaimProcessorDefinitions/ClaimProcessorDefinition")) {
            claimProcessorDefinitions.add(claimProcessorDefinitionFromConfig(config, claimDefinitions));
        }

        // URI.create throws an unchecked IllegalArgumentException for a malformed string, which
        // the ConfigurationException handler in newEngine does not catch.
        return new CartridgeDefinition(URI.create(uri), claimProcessorDefinitions, description);
    }

    private static ClaimDefinition claimDefinitionFromConfig(Configuration claimDefConfig) throws ConfigurationException {
        String uri = claimDefConfig.getAttribute("Uri");
        // Scope defaults to REQUEST. ClaimValueScope.valueOf matches the constant name exactly and
        // case-sensitively, so any other text throws IllegalArgumentException.
        String scope = claimDefConfig.getAttribute("Scope", "REQUEST");
        String subject = claimDefConfig.getAttribute("Subject", null);
        String description = claimDefConfig.getAttribute("Description", null);

        // A missing or empty Subject becomes a null subject instead of being parsed as a URI.
        return new ClaimDefinition(URI.create(uri), ClaimValueScope.valueOf(scope),
                (subject == null || subject.equals("")) ? null : URI.create(subject), description);
    }

    private static ClaimProcessorDefinition claimProcessorDefinitionFromConfig(Configuration claimProcDefConfig, Map<URI, ClaimDefinition> claimDefs) throws AmbientDataException, ConfigurationException {
        String uri = claimProcDefConfig.getAttribute("Uri");
        String configProviderClassName = claimProcDefConfig.getAttribute("ConfigProviderClass", null);
        String implementationClassName = claimProcDefConfig.getAttribute("ImplementationClass", null);
        String description = claimProcDefConfig.getAttribute("Description", null);

        // When a provider class is named, the provider's definition is returned as is and the
        // inline ImplementationClass and method elements are ignored. The class must have an
        // accessible no-argument constructor and must extend ClaimProcessorConfigProvider,
        // otherwise asSubclass throws ClassCastException.
        if ((configProviderClassName != null) && (!configProviderClassName.equals(""))) {
            try {
                return Class.forName(configProviderClassName).
                        asSubclass(ClaimProcessorConfigProvider.class).newInstance().getClaimProcessorDefinition(URI.create(uri));
            } catch (ClassNotFoundException ex) {
                throw new ConfigurationException("Cannot find claim processor configuration provider class: " + configProviderClassName, ex);
            } catch (InstantiationException | IllegalAccessException ex) {
                throw new ConfigurationException("Cannot instantiate claim processor configuration provider class: " + configProviderClassName, ex);
            }
        }
        // Each of the three phase elements is optional; a null configuration yields a null method
        // spec.
        ClaimProcessorMethodSpec requestStart = claimProcessorMethodSpecFromConfig(ConfigurationHelper.getConfiguration(claimProcDefConfig, "RequestStart"), claimDefs);
        ClaimProcessorMethodSpec requestEnd = claimProcessorMethodSpecFromConfig(ConfigurationHelper.getConfiguration(claimProcDefConfig, "RequestEnd"), claimDefs);
        ClaimProcessorMethodSpec sessionStart = claimProcessorMethodSpecFromConfig(ConfigurationHelper.getConfiguration(claimProcDefConfig, "SessionStart"), claimDefs);
        try {
            // A missing implementation class is reported as AmbientDataException rather than
            // ConfigurationException, so newEngine rethrows it without logging.
            return new ClaimProcessorDefinition(URI.create(uri), requestStart, requestEnd, sessionStart,
                    Class.forName(implementationClassName).asSubclass(ClaimProcessor.class), description);
        } catch (ClassNotFoundException ex) {
            throw new AmbientDataException("Cannot find claim processor implementation class: " + implementationClassName, ex);
        }
    }

    /**
     * Returns null for an absent element; otherwise the two sets may each be empty.
     */
    private static ClaimProcessorMethodSpec claimProcessorMethodSpecFromConfig(Configuration methodSpecConfig, Map<URI, ClaimDefinition> claimDefs) throws ConfigurationException {
        if (methodSpecConfig == null) {
            return null;
        }
        Set<ClaimDefinition> inputClaims = new HashSet<>();
        Set<ClaimDefinition> outputClaims = new HashSet<>();

        // Each input claim is looked up by Uri in the cartridge-level definitions; only when no
        // match exists is the element itself parsed as a full inline claim definition, with its
        // own Scope and Subject defaults.
        for (Configuration config : ConfigurationHelper.getConfigurations(methodSpecConfig, "InputClaims/ClaimDefinition")) {
            String uri = config.getAttribute("Uri");
            ClaimDefinition cd = claimDefs.get(URI.create(uri));
            if (cd == null) {
                cd = claimDefinitionFromConfig(config);
            }
            inputClaims.add(cd);
        }

        // Output claims resolve the same way. A shared URI therefore maps to one ClaimDefinition
        // instance on both the producer and consumer side, which keeps ServerEngine's
        // input-versus-output matching consistent.
        for (Configuration config : ConfigurationHelper.getConfigurations(methodSpecConfig, "OutputClaims/ClaimDefinition")) {
            String uri = config.getAttribute("Uri");
            ClaimDefinition cd = claimDefs.get(URI.create(uri));
            if (cd == null) {
                cd = claimDefinitionFromConfig(config);
            }
            outputClaims.add(cd);
        }

        return new ClaimProcessorMethodSpec(inputClaims, outputClaims);
    }
}
