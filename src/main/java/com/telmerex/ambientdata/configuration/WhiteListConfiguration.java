/*
 * Reads the whitelist part of the configuration. When the /Configuration/Security/WhiteList node
 * exists, configure keeps that node, marks the whitelist as configured, takes its trimmed Type
 * attribute as the filter class name and collects the trimmed IP address entries. Until configure
 * finds that node, the getters return null or false.
 */
package com.telmerex.ambientdata.configuration;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class configures all the settings related to filtering http requests based on ip address.
 */
public class WhiteListConfiguration implements AmbientConfigurationLoader
{
	private List<String> ipAddresses;
	private String whitelistFilterClassName;
	private boolean whiteListConfigured;
	private Configuration whiteListConfiguration;

	@Override
	public void configure(Configuration configuration) throws ConfigurationException
	{
		// If the node is absent, nothing else is loaded, so getIpAddresses returns null rather
		// than an empty list.
		whiteListConfiguration = getWhiteListFilterConfiguration(configuration);
		if (whiteListConfiguration != null)
		{
			loadWhiteListFilterConfigured(whiteListConfiguration);
			loadWhiteListFilterCustomClassName(whiteListConfiguration);
			// Takes the root node, not the whitelist node, because the IPAddresses path is
			// resolved from /Configuration.
			loadIPAddresses(configuration);
		}
	}

	/**
	 * Loads the list of IPAddresses set on the configuration
	 */
	private void loadIPAddresses(Configuration configuration) throws ConfigurationException
	{
		ipAddresses = new ArrayList<String>();
		Configuration ipAddressesNode = ConfigurationHelper.getConfiguration(configuration, "/Configuration/Security/WhiteList/IPAddresses");
		if (ipAddressesNode != null)
		{
			// Each child's content is one address; blank entries are skipped and surrounding
			// whitespace is removed.
			for (Configuration ipAddress : ipAddressesNode.getChildren())
			{
				String ip = ipAddress.getContent();
				if (StringUtils.isNotEmpty(ip))
				{
					ipAddresses.add(ip.trim());
				}
			}
		}
	}

	/**
	 * Checks if the whitelist filter is configured to execute or not.
	 *
	 * @throws ConfigurationException
	 */
	private void loadWhiteListFilterConfigured(Configuration whiteListConfig) throws ConfigurationException
	{
		// Always true here, since configure calls this only with a non-null node.
		whiteListConfigured = whiteListConfig != null;
	}

	/**
	 * Loads the custom filter class name to be used
	 */
	private void loadWhiteListFilterCustomClassName(Configuration whiteListConfig) throws ConfigurationException
	{
		if (whiteListConfig.hasAttribute("Type"))
		{
			String type = whiteListConfig.getAttribute("Type");
			// A missing or empty Type leaves the class name null.
			if (StringUtils.isNotEmpty(type))
			{
				whitelistFilterClassName = type.trim();
			}
		}
	}

	private Configuration getWhiteListFilterConfiguration(Configuration configuration)
	{
		return ConfigurationHelper.getConfiguration(configuration, "/Configuration/Security/WhiteList");
	}

	public List<String> getIpAddresses()
	{
		return ipAddresses;
	}

	public String getWhitelistFilterClassName()
	{
		return whitelistFilterClassName;
	}

	public boolean isWhiteListConfigured()
	{
		return whiteListConfigured;
	}

	public Configuration getWhiteListConfiguration()
	{
		return whiteListConfiguration;
	}

}
