/*
 * Reads the security settings from a Configuration tree by path expressions and keeps them in
 * fields for the getters. configure must run before any getter is used, or the getters return null
 * or false, and each call replaces every field. Strings are trimmed when present, excluded paths
 * are collected one per Path element, and the grace period end date is parsed as yyyy-MM-dd, with
 * ConfigurationException thrown for a malformed value.
 */
package com.telmerex.ambientdata.configuration;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Loads the security settings of the Ambient base configuration file: request validator, excluded
 * paths, digest key and its grace period, OAuth and rules.
 */
public class SecurityConfiguration implements AmbientConfigurationLoader
{
	private static final String GRACE_PERIOD_DATE_FORMAT = "yyyy-MM-dd";

	private String requestValidator;
	private List<String> excludedPaths;
	private String digestKey;
	private Date headerGracePeriodEndDate;
	private boolean oAuthEnabled;
	private String sharedSecret;
	private Configuration rulesConfiguration;

	@Override
	public void configure(Configuration configuration) throws ConfigurationException
	{
		requestValidator = StringUtils.trimIfNotNull(ConfigurationHelper.getStringValue(configuration, "/Configuration/Security/RequestValidator", null));
		// A fresh list on each call, so configuring again does not append to earlier paths; with
		// no Path elements the list is empty.
		excludedPaths = new ArrayList<>();
		for (Configuration path : ConfigurationHelper.getConfigurations(configuration, "/Configuration/ExcludedPaths/Path"))
		{
			excludedPaths.add(path.getContent().trim());
		}
		digestKey = StringUtils.trimIfNotNull(ConfigurationHelper.getStringValue(configuration, "/Configuration/Security/DigestKey", null));
		headerGracePeriodEndDate = loadDate(ConfigurationHelper.getStringValue(configuration, "/Configuration/Security/GracePeriodEndDate", null));
		// Boolean.parseBoolean gives true only for "true" in any letter case, so an absent or
		// different attribute value leaves OAuth disabled.
		oAuthEnabled = Boolean.parseBoolean(ConfigurationHelper.getStringValue(configuration, "/Configuration/Security/OAuth/@Enabled", null));
		sharedSecret = StringUtils.trimIfNotNull(ConfigurationHelper.getStringValue(configuration, "/Configuration/Security/OAuth/SharedSecret", null));
		rulesConfiguration = ConfigurationHelper.getConfiguration(configuration, "/Configuration/Security/Rules");
	}

	private Date loadDate(String date) throws ConfigurationException
	{
		// An empty value means there is no grace period end, and getHeaderGracePeriodEndDate then
		// returns null.
		if (StringUtils.isEmpty(date))
		{
			return null;
		}
		try
		{
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
			// Parsing is lenient and needs only a leading match, so an out-of-range month rolls
			// over into the next year and trailing text is ignored. The result is midnight in the
			// default time zone.
			return new SimpleDateFormat(GRACE_PERIOD_DATE_FORMAT).parse(date.trim());
		}
		catch (ParseException e)
		{
			throw new ConfigurationException("GracePeriodEndDate is not a " + GRACE_PERIOD_DATE_FORMAT + " date: " + date, e);
		}
	}

	public String getRequestValidator()
	{
		return requestValidator;
	}

	public List<String> getExcludedPaths()
	{
		return excludedPaths;
	}

	public String getDigestKey()
	{
		return digestKey;
	}

	public Date getHeaderGracePeriodEndDate()
	{
		return headerGracePeriodEndDate;
	}

	public boolean isOAuthEnabled()
	{
		return oAuthEnabled;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}

	public Configuration getRulesConfiguration()
	{
		return rulesConfiguration;
	}
}
