package com.telmerex.ambientdata.configuration;

import com.telmerex.ambientdata.CookieConfig;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and stores Ambient cookie configuration as a part of the Ambient base configuration file.
 */
public class CookieConfiguration implements AmbientConfigurationLoader
{
    private static final Logger LOG = LoggerFactory.getLogger(CookieConfiguration.class);

    private Configuration cookieConfiguration;

    private boolean defaultCookieClaimValue;

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        this.cookieConfiguration = configuration;

        defaultCookieClaimValue = loadCookieClaimDefaultValue(StringUtils.trimIfNotNull(ConfigurationHelper.getStringValue(configuration, "/Configuration/Cookies/CookieClaim/@DefaultValue",
                                                                                                                                 null)));
    }

    /**
     * Returns Cookie configuration for a given type.
     * If the type is not configured, {@link #isCookieTypePresent} will return <tt>false</tt> and the configuration returned by this method will use the default values.
     *
     * @param cookieType Which type of cookie to find
     *
     * @return Defined Cookie Configuration
     */
    public CookieConfig getCookieConfiguration(CookieConfig.CookieType cookieType)
    {
        Configuration cookieConfig = ConfigurationHelper
                .getConfiguration(cookieConfiguration, "/Configuration/Cookies/Cookie[@Type='" + cookieType.getXmlAttribute() + "']");
        if (cookieConfig != null)
        {
            try
            {
                String name = cookieConfig.getAttribute("Name", cookieType.getDefaultName());
                String path = cookieType.getDefaultPath();
                if (cookieConfig.hasAttribute("Path"))
                {
                    path = cookieConfig.getAttribute("Path");
                }
                return new CookieConfig(name, path);
            }
            catch (ConfigurationException e)
            {
                LOG.debug("Unable to get cookie configuration, using default values");
            }
        }
        return new CookieConfig(cookieType.getDefaultName(), cookieType.getDefaultPath());
    }

    /**
     * Returns True if the given Cookie type has a Configuration
     *
     * @param cookieType The type of Cookie to check for
     *
     * @return True if there is configuration, else false
     */
    public boolean isCookieTypePresent(CookieConfig.CookieType cookieType)
    {
        Configuration cookieConfig = ConfigurationHelper
                .getConfiguration(cookieConfiguration, "/Configuration/Cookies/Cookie[@Type='" + cookieType.getXmlAttribute() + "']");
        return cookieConfig != null;
    }

    /**
     * @return the default value of the cookie-claim setting
     */
    public boolean getDefaultCookieClaimValue()
    {
        return defaultCookieClaimValue;
    }

    private Boolean loadCookieClaimDefaultValue(String claimValue)
    {
        return StringUtils.isEmpty(claimValue) || Boolean.valueOf(claimValue);
    }
}
