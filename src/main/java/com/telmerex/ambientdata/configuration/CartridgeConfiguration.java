package com.telmerex.ambientdata.configuration;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Configures the sections relating to Cartridges found in the main ambient-data configuration file:
 * <ul>
 *     <li>SystemCartridgeConfigurations</li>
 *     <li>NonSystemCartridgeConfigurations</li>
 *     <li>The aggregated set of cartridge configurations <i>(AllCartridgeConfiguration)</i></li>
 * </ul>
 */
public class CartridgeConfiguration implements AmbientConfigurationLoader
{
	private static final String AMBIENT_CONFIG_CARTRIDGE_XSD = "schemas/cd_ambient_cartridge_conf.xsd";

	private List<Configuration> cartridgeConfigurations = new ArrayList<>();

	private List<Configuration> systemCartridgeConfigurations = new ArrayList<>();

	private List<Configuration> nonSystemCartridgeConfigurations = new ArrayList<>();

	/**
	 * {@inheritDoc} <br><br>
	 * It also maps the cartridges' configurations in a per category manner.
	 */
	@Override
	public void configure(Configuration configuration) throws ConfigurationException
	{
		loadCartridgeConfigurations(configuration);
	}

	/**
	 * Loads the {@code Configuration} nodes for the cartridges
	 *
	 * @param configuration The root node of the XML configuration
	 * @throws ConfigurationException
	 */
	private void loadCartridgeConfigurations(Configuration configuration) throws ConfigurationException
	{
		for (Configuration config : ConfigurationHelper.getConfigurations(configuration,
				"/Configuration/Cartridges/Cartridge"))
		{
			String fileName = config.getAttribute("File");
			if (fileName.startsWith("/"))
			{
				// Remove leading slash
				fileName = fileName.substring(1);
			}

			Configuration cartridgeConfiguration = new XMLConfigurationReader().readConfiguration(fileName,
					AMBIENT_CONFIG_CARTRIDGE_XSD);

			addCartridgeConfiguration(config, cartridgeConfiguration);
		}
		cartridgeConfigurations.addAll(systemCartridgeConfigurations);
		cartridgeConfigurations.addAll(nonSystemCartridgeConfigurations);
	}

	/**
	 * Adds a cartridge configuration to the appropriate list according to the configuration specified
	 */
	private void addCartridgeConfiguration(Configuration config, Configuration cartridgeConfiguration)
			throws ConfigurationException
	{
		if (config.hasAttribute("Category") && CartridgeCategory.SYSTEM.name().equalsIgnoreCase(config
				.getAttribute("Category")))
		{
			systemCartridgeConfigurations.add(cartridgeConfiguration);
		}
		else
		{
			nonSystemCartridgeConfigurations.add(cartridgeConfiguration);
		}
	}

	public List<Configuration> getAllCartridgeConfigurations()
	{
		return cartridgeConfigurations;
	}

	public List<Configuration> getSystemCartridgeConfigurations()
	{
		return systemCartridgeConfigurations;
	}

	public List<Configuration> getNonSystemCartridgeConfigurations()
	{
		return nonSystemCartridgeConfigurations;
	}
}
