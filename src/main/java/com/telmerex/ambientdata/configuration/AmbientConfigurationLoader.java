package com.telmerex.ambientdata.configuration;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

/**
 * AmbientConfigurationLoader interface to be implemented for any Ambient configuration.
 */
public interface AmbientConfigurationLoader
{
	void configure( Configuration configuration ) throws ConfigurationException;
}
