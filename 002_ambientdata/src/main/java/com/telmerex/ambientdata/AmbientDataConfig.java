/*
 * Loads cd_ambient_conf.xml at construction, validated against its schema, and exposes the
 * settings read from it: instance ID, request validator, claim store provider, excluded paths, and
 * the cookie claim name and default. The parsed Configuration is kept so that cookie settings and
 * cartridge files can be looked up later on demand. Each of those lookups reads the tree again
 * rather than caching. Construction throws ConfigurationException when reading fails or when the
 * instance ID holds the separator.
 */
package com.telmerex.ambientdata;

import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.util.StringUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AmbientDataConfig {

    /**
     * Appended to the instance ID, which is why the configured ID itself may not contain it.
     */
    public final static String INSTANCE_ID_SEPARATOR = "_";

    private Logger log = LoggerFactory.getLogger(AmbientDataConfig.class);

    private static final String AMBIENT_CONFIG_FILE = "cd_ambient_conf.xml";

    private static final String AMBIENT_CONFIG_XSD = "schemas/cd_ambient_conf.xsd";

    private static final String AMBIENT_CONFIG_CARTRIDGE_XSD = "schemas/cd_ambient_cartridge_conf.xsd";

    private final Configuration configuration;

    private final List<String> excludedPaths;

    private final URI cookieClaimName;

    private final Boolean defaultCookieClaimValue;

    private final String instanceID;

    private final String claimStoreProvider;
    
    private final String requestValidator;

    public AmbientDataConfig() throws ConfigurationException {
        XMLConfigurationReader configurationReader = new XMLConfigurationReader();
        configuration = configurationReader.readConfiguration(AMBIENT_CONFIG_FILE, AMBIENT_CONFIG_XSD);
        String id = ConfigurationHelper.getStringValue(this.configuration, "/Configuration/InstanceID", "telmerex");

        requestValidator = ConfigurationHelper.getStringValue(configuration, "/Configuration/Security/RequestValidator", null);

        this.excludedPaths = extractPathExclusions(ConfigurationHelper.getConfigurations(this.configuration,
                "/Configuration/ExcludedPaths/Path"));
        // An ID such as "site_a" is rejected here, before the separator is appended.
        if (id.contains(INSTANCE_ID_SEPARATOR)) {
            throw new ConfigurationException("InstanceID contains reserved character: '" + INSTANCE_ID_SEPARATOR + "'.");
        }
        // The stored ID keeps the trailing separator, so the default "telmerex" becomes "telmerex_".
        this.instanceID = id + INSTANCE_ID_SEPARATOR;

        String cookieClaimDefault = ConfigurationHelper.getStringValue(this.configuration, "/Configuration/Cookies/CookieClaim/@DefaultValue", null);
        this.defaultCookieClaimValue = getCookieClaimDefaultValue(cookieClaimDefault);
        String cookieClaimNameString = ConfigurationHelper.getStringValue(this.configuration, "/Configuration/Cookies/CookieClaim/@Name", null);
        this. cookieClaimName = getCookieClaimURI(cookieClaimNameString);

        this.claimStoreProvider = ConfigurationHelper.getStringValue(this.configuration, "/Configuration/ClaimStoreProvider", null);
        if (this.claimStoreProvider != null)
            this.log.info("Found claimStoreProvider definition in configuration file: {}.", this.claimStoreProvider);
    }

    /**
     * Only the exact lowercase string "false" gives false; null, empty, "False" or "no" all give
     * true.
     */
    private Boolean getCookieClaimDefaultValue(String claimValue) {
        if (!StringUtils.isEmpty(claimValue)) {
            if ("false".equals(claimValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Falls back to WebClaims.DEFAULT_COOKIE_CLAIM both when the attribute is absent and when
     * URI.create rejects the text, for example "a b" with its space. The parse failure is logged
     * only at debug level.
     */
    private URI getCookieClaimURI(String uri) {
        if (uri == null) {
            return WebClaims.DEFAULT_COOKIE_CLAIM;
        }
        try {
            return URI.create(uri);
        } catch (IllegalArgumentException e) {
            log.debug("The URI could not be read from the config file. Probably missing or not configured properly.");
        }
        return WebClaims.DEFAULT_COOKIE_CLAIM;
    }

    public URI getCookieClaimName() {
        return cookieClaimName;
    }

    public String getCookieClaimNameString() {
        return cookieClaimName.toString();
    }

    public Boolean getDefaultCookieClaimValue() {
        return defaultCookieClaimValue;
    }

    public String getRequestValidator() {
        return requestValidator;
    }

    public String getClaimStoreProvider() {
        return claimStoreProvider;
    }

    public String getInstanceID() {
        return instanceID;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by a caller show up in later
     * calls.
     */
    public List<String> getExcludedPaths() {
        return this.excludedPaths == null ? new ArrayList<String>() : this.excludedPaths;
    }

    public CookieConfig getCookieConfiguration(CookieConfig.CookieType cookieType) {
        Configuration cookieConfig = ConfigurationHelper.getConfiguration(this.configuration,
                "/Configuration/Cookies/Cookie[@Type='" + cookieType.getXmlAttribute() + "']");
        if (cookieConfig != null) {

            try {
                String name = cookieConfig.getAttribute("Name", cookieType.getDefaultName());
                String path = cookieType.getDefaultPath();
                if (cookieConfig.hasAttribute("Path")) {
                    path = cookieConfig.getAttribute("Path");
                }

                return new CookieConfig(name, path);
            }

            catch (ConfigurationException e) {
                log.debug("Unable to get cookie configuration, using default values");

            }

        }

        return new CookieConfig(cookieType.getDefaultName(), cookieType.getDefaultPath());

    }

    /**
     * Reads each Cartridge element's File attribute and parses that file against the cartridge
     * schema on every call. A leading slash is dropped, so "/conf/cart.xml" is read as
     * "conf/cart.xml". Any read or validation failure propagates as ConfigurationException.
     */
    public List<Configuration> getCartridgeConfigurations() throws ConfigurationException {
        List<Configuration> result = new ArrayList<>();
        Iterable<Configuration> cartridgeConfigs = ConfigurationHelper.getConfigurations(this.configuration,
                "/Configuration/Cartridges/Cartridge");
        for (Configuration config : cartridgeConfigs) {
            String fileName = config.getAttribute("File");
            if (fileName.startsWith("/")) {
                fileName = fileName.substring(1);
            }
            result.add(new XMLConfigurationReader().readConfiguration(fileName, AMBIENT_CONFIG_CARTRIDGE_XSD));
        }
        return result;
    }

    /**
     * Entries whose content cannot be read are logged and skipped, so the result may be shorter
     * than the input but is never null.
     */
    private List<String> extractPathExclusions(List<Configuration> paths) {
        List<String> pathList = new ArrayList<String>();
        for (Configuration path : paths) {
            try {
                pathList.add(path.getContent());
            } catch (ConfigurationException e) {
                log.error("Exclusion path parsing error", e);
            }

        }
        return pathList;
    }

}
