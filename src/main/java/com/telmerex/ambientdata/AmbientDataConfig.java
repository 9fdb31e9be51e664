/*
 * Reads one XML configuration file, checked against a schema, and passes the parsed tree to five
 * section loaders in a fixed order. It then derives the instance ID, the claim store provider and
 * the ADF cookie prefix from that tree. Most public methods forward to the loader that owns the
 * matching section, and the cartridge list is chosen on each call from the current context's
 * category. A shared instance is built lazily by the static accessor. The constructor throws
 * ConfigurationException itself when the instance ID contains the separator.
 */
package com.telmerex.ambientdata;

import com.telmerex.ambientdata.configuration.AmbientConfigurationLoader;
import com.telmerex.ambientdata.configuration.CartridgeCategory;
import com.telmerex.ambientdata.configuration.CartridgeConfiguration;
import com.telmerex.ambientdata.configuration.ClaimConfiguration;
import com.telmerex.ambientdata.configuration.CookieConfiguration;
import com.telmerex.ambientdata.configuration.SecurityConfiguration;
import com.telmerex.ambientdata.configuration.WhiteListConfiguration;
import com.telmerex.ambientdata.processing.ClaimValueScope;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.util.StringUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for the complete Ambient and Cartridge Configurations. Other classes should access all config values through
 * this class.
 */
public final class AmbientDataConfig {

    private static final Logger LOG = LoggerFactory.getLogger(AmbientDataConfig.class);

    private WhiteListConfiguration whiteListConfiguration = new WhiteListConfiguration();
    private CartridgeConfiguration cartridgeConfiguration = new CartridgeConfiguration();
    /**
     * Field initializers run in textual order, so cartridgeConfiguration is already assigned here
     * and the claim configuration keeps a reference to that same object.
     */
    private ClaimConfiguration claimConfiguration = new ClaimConfiguration(cartridgeConfiguration);
    private CookieConfiguration cookieConfiguration = new CookieConfiguration();
    private SecurityConfiguration securityConfiguration = new SecurityConfiguration();

    /**
     * These initializers run before the constructor body, so the list is filled when the loop uses
     * it. Its order fixes the configure order: whitelist, cartridges, claims, cookies, security.
     */
    private List<AmbientConfigurationLoader> configurationLoaders = Arrays.asList(whiteListConfiguration, cartridgeConfiguration, claimConfiguration, cookieConfiguration, securityConfiguration);

    /**
     * Appended to the configured instance ID, which is why the configured value may not contain
     * it.
     */
    public static final String INSTANCE_ID_SEPARATOR = "_";

    private static final String AMBIENT_CONFIG_FILE = "cd_ambient_conf.xml";
    private static final String AMBIENT_CONFIG_XSD = "schemas/cd_ambient_conf.xsd";

    /**
     * Set only by getAmbientDataConfig, on the first call that constructs successfully.
     */
    private static AmbientDataConfig ambientDataConfig;

    private final String instanceID;
    private final String claimStoreProvider;
    private final String adfCookiePrefix;

    public AmbientDataConfig() throws ConfigurationException {
        XMLConfigurationReader reader = new XMLConfigurationReader();
        Configuration ambientDataConfiguration = reader.readConfiguration(AMBIENT_CONFIG_FILE, AMBIENT_CONFIG_XSD);

        // Every loader reads its own section from the same parsed configuration; the cookie lookup
        // further down depends on this loop having run.
        for (AmbientConfigurationLoader configurationLoader : configurationLoaders) {
            LOG.debug("Initializing configuration loader: {}", configurationLoader);
            configurationLoader.configure(ambientDataConfiguration);
        }
        // Used only when the file has no /Configuration/InstanceID element.
        String defaultInstanceID = "telmerex";
        String instanceIDToUse = ConfigurationHelper.getStringValue(ambientDataConfiguration, "/Configuration/InstanceID", defaultInstanceID);

        // For example, a configured "euwest" becomes "euwest_", while "eu_west" is rejected here.
        if (instanceIDToUse.contains(INSTANCE_ID_SEPARATOR)) {
            throw new ConfigurationException("InstanceID contains reserved character: '" + INSTANCE_ID_SEPARATOR + "'.");
        }
        instanceID = instanceIDToUse + INSTANCE_ID_SEPARATOR;

        // The value is trimmed when present and stays null when the element is missing; the log
        // below reports that case as using the default provider.
        claimStoreProvider = StringUtils.trimIfNotNull(ConfigurationHelper.getStringValue(ambientDataConfiguration, "/Configuration/ClaimStoreProvider", null));
        if (claimStoreProvider != null) {
            LOG.debug("Found claimStoreProvider definition in configuration file: {}.", claimStoreProvider);
        } else {
            LOG.debug("Not Found claimStoreProvider definition in configuration file. Using the default claimStoreProvider.");
        }

        // The cookie loader was configured in the loop above, so this lookup must stay after it.
        // For example, a configured name "myAdf" gives "myAdf.", and an empty or missing name
        // falls back to the ADF type's default name plus a period.
        CookieConfig adfCookieConfig = getCookieConfiguration(CookieConfig.CookieType.ADF);
        if (StringUtils.isEmpty(adfCookieConfig.getCookieName())) {
            adfCookiePrefix = CookieConfig.CookieType.ADF.getDefaultName() + ".";
        } else {
            adfCookiePrefix = adfCookieConfig.getCookieName() + ".";
        }
        LOG.debug("Configured ADF cookie prefix: {}", adfCookiePrefix);
    }


    public ClaimValueScope getConfiguredClaimScope(URI claimUri) {
        return claimConfiguration.getConfiguredClaimScope(claimUri);
    }

    public Set<URI> getConfiguredSessionScopeClaims() {
        return claimConfiguration.getConfiguredSessionScopeClaims();
    }

    /**
     * Returns the same instance after the first successful construction. If the constructor
     * throws, the field stays null and the next call tries again.
     */
    protected static AmbientDataConfig getAmbientDataConfig() throws ConfigurationException {
        if (ambientDataConfig == null) {
            ambientDataConfig = new AmbientDataConfig();
        }
        return ambientDataConfig;
    }


    public Date getGracePeriodEndDate() {
        return securityConfiguration.getHeaderGracePeriodEndDate();
    }

    public URI getCookieClaimName() {
        return claimConfiguration.getCookieClaimName();
    }

    public String getCookieClaimNameString() {
        return getCookieClaimName().toString();
    }

    public Boolean getDefaultCookieClaimValue() {
        return cookieConfiguration.getDefaultCookieClaimValue();
    }

    public String getRequestValidator() {
        return securityConfiguration.getRequestValidator();
    }

    public boolean isOAuthEnabled() {
        return securityConfiguration.isOAuthEnabled();
    }

    public String getSharedSecret() {
        return securityConfiguration.getSharedSecret();
    }

    public String getClaimStoreProvider() {
        return claimStoreProvider;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public List<String> getExcludedPaths() {
        return securityConfiguration.getExcludedPaths();
    }

    public List<String> getGloballyAcceptedClaims() {
        return claimConfiguration.getGloballyAcceptedClaims();
    }

    public Map<String, List<String>> getForwardedClaims() {
        return claimConfiguration.getForwardedClaims();
    }

    /**
     * Depends only on the globally accepted claims list: true when it has at least one entry, and
     * the forwarded-claims map is not consulted.
     */
    public boolean isAcceptingForwardedClaims() {
        return !getGloballyAcceptedClaims().isEmpty();
    }

    /**
     * @return The prefix to use for ADF cookies names - always ending with a period
     */
    public String getADFCookiePrefix() {
        return adfCookiePrefix;
    }

    public CookieConfig getCookieConfiguration(CookieConfig.CookieType cookieType) {
        return cookieConfiguration.getCookieConfiguration(cookieType);
    }

    public boolean isCookieTypePresent(CookieConfig.CookieType cookieType) {
        return cookieConfiguration.isCookieTypePresent(cookieType);
    }

    /**
     * @return The digest key from the configuration file
     */
    public String getDigestKey() {
        return securityConfiguration.getDigestKey();
    }

    public Configuration getWhiteListFilterConfiguration() {
        return whiteListConfiguration.getWhiteListConfiguration();
    }

    public boolean isWhiteListFilterConfigured() throws ConfigurationException {
        return whiteListConfiguration.isWhiteListConfigured();
    }

    public List<String> getIPAddresses() throws ConfigurationException {
        return whiteListConfiguration.getIpAddresses();
    }

    public String getWhiteListFilterCustomClassName() throws ConfigurationException {
        return whiteListConfiguration.getWhitelistFilterClassName();
    }

    public List<Configuration> getCartridgeConfigurations() throws ConfigurationException {
        // The category is read from the context on every call. SYSTEM gives only system
        // cartridges, EMPTY_CATEGORY gives only non-system ones, and any other category gives all
        // of them.
        CartridgeCategory cartridgeCategory = AmbientDataContext.getContext().getCartridgeCategory();
        switch (cartridgeCategory) {
            case SYSTEM:
                return cartridgeConfiguration.getSystemCartridgeConfigurations();
            case EMPTY_CATEGORY:
                return cartridgeConfiguration.getNonSystemCartridgeConfigurations();
            default:
                return cartridgeConfiguration.getAllCartridgeConfigurations();
        }
    }

    public Configuration getRulesConfiguration() throws ConfigurationException {
        return securityConfiguration.getRulesConfiguration();
    }
}
