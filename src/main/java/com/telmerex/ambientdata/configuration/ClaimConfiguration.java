/*
 * Builds the claim settings from the base configuration and the cartridge configurations, and
 * serves them to callers through getters. configure must run before any getter: until then each
 * field is null, and getConfiguredClaimScope would throw. configure first resolves the cookie
 * claim URI, because the scope map is built next and stores that URI as a session claim. It then
 * builds a URI-to-scope map from the fixed web claims plus every cartridge ClaimDefinition. Last,
 * it loads the globally accepted claim list from the Security section and the forwarded claims
 * grouped under one cookie name.
 */
package com.telmerex.ambientdata.configuration;

import com.telmerex.ambientdata.processing.ClaimValueScope;
import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and stores Ambient Claim configuration as a part of the Ambient base configuration file.
 */
public class ClaimConfiguration implements AmbientConfigurationLoader
{
    private static final Logger LOG = LoggerFactory.getLogger(ClaimConfiguration.class);

    private static final String GLOBALLY_ACCEPTED_CLAIMS = "GloballyAcceptedClaims";
    private static final String FORWARDED_CLAIMS = "ForwardedClaims";

    private final CartridgeConfiguration cartridgeConfiguration;

    /**
     * Filled once per configure call and only read afterwards, so getters see a stable map.
     */
    private Map<URI, ClaimValueScope> configuredClaimScopes;

    private List<String> globallyAcceptedClaims;

    private Map<String, List<String>> forwardedClaims;

    private URI cookieClaimName;

    /**
     * Constructor.
     *
     * @param cartridgeConfiguration the {@link CartridgeConfiguration}
     */
    public ClaimConfiguration(CartridgeConfiguration cartridgeConfiguration)
    {
        this.cartridgeConfiguration = cartridgeConfiguration;
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // Must come before initializeConfiguredClaimScopes, which uses this value as a map key.
        cookieClaimName = getCookieClaimURI(ConfigurationHelper.getStringValue(configuration, "/Configuration/Cookies/CookieClaim/@Name", null));

        configuredClaimScopes = initializeConfiguredClaimScopes();

        globallyAcceptedClaims = loadGloballyAcceptedClaims(ConfigurationHelper.getConfiguration(configuration, "/Configuration/Security"));

        forwardedClaims = loadForwardedClaims(ConfigurationHelper.getConfiguration(configuration, "/Configuration"));
    }

    /**
     * Session id, tracking id and cookie claim start as SESSION, so cartridge definitions of them
     * cannot lower their scope.
     */
    private Map<URI, ClaimValueScope> initializeConfiguredClaimScopes() throws ConfigurationException
    {
        Map<URI, ClaimValueScope> scopes = new HashMap<>();
        scopes.put(WebClaims.SESSION_ID, ClaimValueScope.SESSION);
        scopes.put(WebClaims.TRACKING_ID, ClaimValueScope.SESSION);
        scopes.put(cookieClaimName, ClaimValueScope.SESSION);
        for (Configuration cartridge : cartridgeConfiguration.getAllCartridgeConfigurations())
        {
            for (Configuration claimDefinition : cartridge.getChild("ClaimDefinitions").getChildrenByName("ClaimDefinition"))
            {
                URI claimUri = URI.create(claimDefinition.getAttribute("Uri"));
                // A ClaimDefinition without a Scope attribute is treated as REQUEST.
                ClaimValueScope scope = ClaimValueScope.fromString(claimDefinition.getAttribute("Scope", ClaimValueScope.REQUEST.name()));
                // A later duplicate can only raise a claim to SESSION, never lower it. Example:
                // cartridge A defines a claim as REQUEST and cartridge B defines it as SESSION, so
                // the map holds SESSION; the reverse order also leaves SESSION.
                if (scopes.containsKey(claimUri))
                {
                    LOG.warn("Found multiple definitions of claim: {}", claimUri);
                    if (scope == ClaimValueScope.SESSION)
                    {
                        LOG.warn("SESSION scope definition of multiply-defined claim takes precedence: {}", claimUri);
                        scopes.put(claimUri, ClaimValueScope.SESSION);
                    }
                }
                else
                {
                    scopes.put(claimUri, scope);
                }
            }
        }

        return scopes;
    }

    public URI getCookieClaimName()
    {
        return cookieClaimName;
    }

    /**
     * Returns null for a claim URI that no definition names.
     */
    public ClaimValueScope getConfiguredClaimScope(URI claimUri)
    {
        return configuredClaimScopes.get(claimUri);
    }

    /**
     * returns the set of URIs configured as having session scope.
     *
     * @return a new set holding those URIs
     */
    public Set<URI> getConfiguredSessionScopeClaims()
    {
        // Rebuilt from the scope map on each call, so changes to the returned set do not reach the
        // map.
        return configuredClaimScopes.entrySet().stream()
                .filter(entry -> entry.getValue() == ClaimValueScope.SESSION)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * @return Globally accepted claims list.
     */
    public List<String> getGloballyAcceptedClaims()
    {
        return globallyAcceptedClaims;
    }

    public Map<String, List<String>> getForwardedClaims()
    {
        return forwardedClaims;
    }

    /**
     * Extracts the Ambient Claim Name cookie URI from the Ambient config file.
     * If the name is not configured or misconfigured, returns the default cookie claim URI.
     *
     * @return the Ambient claim cookie URI
     */
    private URI getCookieClaimURI(String uri)
    {
        // A missing attribute falls back to the default cookie claim, and so does a value that
        // URI.create rejects.
        if (uri == null)
        {
            return WebClaims.DEFAULT_COOKIE_CLAIM;
        }

        try
        {
            return URI.create(uri);
        }
        catch (IllegalArgumentException e)
        {
            LOG.debug("The URI could not be read from the config file. Probably missing or not configured properly.");
            return WebClaims.DEFAULT_COOKIE_CLAIM;
        }
    }

    /**
     * Failures are logged, not thrown: the claims read before the error stay in the returned list,
     * and a null or childless section yields an empty list.
     */
    private List<String> loadGloballyAcceptedClaims(Configuration securityConfiguration)
    {
        List<String> result = new ArrayList<>();
        try
        {
            if (securityConfiguration != null && securityConfiguration.hasChild(GLOBALLY_ACCEPTED_CLAIMS))
            {
                for (Configuration globalClaims : securityConfiguration.getChild(GLOBALLY_ACCEPTED_CLAIMS).getChildrenByName("Claim"))
                {
                    // A Claim without a Uri attribute adds an empty string, not nothing.
                    result.add(globalClaims.getAttribute("Uri", ""));
                }
            }
        }
        catch (ConfigurationException e)
        {
            LOG.error("Globally accepted claims parsing error.", e);
        }
        return result;
    }

    /**
     * Unlike loadGloballyAcceptedClaims, this lets ConfigurationException propagate, which aborts
     * configure.
     */
    private Map<String, List<String>> loadForwardedClaims(Configuration configuration) throws ConfigurationException
    {
        if (configuration != null && configuration.hasChild(FORWARDED_CLAIMS))
        {
            String cookieName = configuration.getChild(FORWARDED_CLAIMS).getAttribute("CookieName");
            List<String> claims = new ArrayList<>();
            for (Configuration globalClaims : configuration.getChild(FORWARDED_CLAIMS).getChildrenByName("Claim"))
            {
                claims.add(globalClaims.getAttribute("Uri", ""));
            }
            // The map always has at most one key, the section's CookieName. Both this map and the
            // empty map below are unmodifiable.
            return Collections.singletonMap(cookieName, claims);
        }
        return Collections.emptyMap();
    }
}
