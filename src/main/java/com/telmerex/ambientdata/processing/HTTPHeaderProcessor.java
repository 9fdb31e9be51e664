package com.telmerex.ambientdata.processing;

import com.telmerex.ambientdata.AmbientDataConfig;
import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.crypto.HashDigestUtil;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for verifying and adding a digest of a key to different headers and cookies.<br>
 * The algorithm used is HmacSHA256. <br>
 * While the grace period set on the configuration has not ended, validation is not active
 * and failed validations are not logged.
 */
public class HTTPHeaderProcessor
{

	private static final Logger LOG = LoggerFactory.getLogger(HTTPHeaderProcessor.class);

	private static final String DIGEST_SEPARATOR = "_";

	private static final String HEADER_SEPARATOR = "&";

	private static final String DIGEST = "digest";

	private static final String ALGORITHM = "HmacSHA256";

	private static final Pattern HEADER_SPLITTER = Pattern.compile(HEADER_SEPARATOR);

	private static final Pattern DIGEST_SPLITTER = Pattern.compile(DIGEST_SEPARATOR);

	private String digestKey;

	private Date gracePeriodEndDate;

	/** @throws ConfigurationException when the ambient data configuration has not been correctly initialized  */
	public HTTPHeaderProcessor() throws ConfigurationException
	{
		final AmbientDataConfig ambientDataConfig = AmbientDataContext.getAmbientDataConfig();
		if (ambientDataConfig != null)
		{
			this.digestKey = ambientDataConfig.getDigestKey();
			if (this.digestKey == null)
			{
				LOG.info(
						"The DigestKey was not configured, so no digest will be added to the headers and cookies and they won't be validated!");
			}
			this.gracePeriodEndDate = ambientDataConfig.getGracePeriodEndDate();
		}
		else
		{
			throw new ConfigurationException("Ambient Data framework configuration was not properly initialized!");
		}
	}

	/**
	 * Creates a header value containing the content + the {@value HEADER_SEPARATOR}{@value DIGEST}{@value DIGEST_SEPARATOR}digest_value
	 * string where <br>
	 * the digest value is calculated using the configured algorithm and digest key.<br>
	 * The digest_value can be later used for validation.<br>
	 *
	 * @param content Content used for creating the header
	 * @return The header with the digest or the simple content if the digest key is not present in the configuration.
	 * If an unexpected error during the encoding process occurs the return value will be null.
	 */
	public String createValidHttpHeader(String content)
	{
		String header = null;
		if (digestKey != null && content != null)
		{
			try
			{
				content = cleanContent(content);
				String digest = HashDigestUtil.calculateDigest(digestKey, ALGORITHM, content.getBytes());
				header = appendDigestToHeader(content, digest);
			}
			catch (GeneralSecurityException e)
			{
				LOG.error("An error occurred while calculating digest!", e);
			}
		}
		else
		{
			header = content;
		}
		return header;
	}

	/** Returns only the first element of the token-value structure of the initial content (from "token=value&token=value" returns "token=value") */
	public String cleanContent(String content)
	{
		String[] headerElements = HEADER_SPLITTER.split(content);
		if (headerElements != null && headerElements.length > 0)
		{
			content = headerElements[0];
		}
		return content;
	}

	/**
	 * Verifies if the header is valid and has a digest or not.
	 * Returns {@code true} if the header is validated successfully.<br>
	 * Returns {@code false} if the header is not validated successfully.<br>
	 *
	 * @param header the header value to be validated
	 * @return {@code boolean} value specifying if the header is valid or not
	 */
	public boolean validateHttpHeader(String header)
	{
		final String[] headerElements = HEADER_SPLITTER.split(header);
		boolean isHeaderValid = false;
		final boolean isValidationActive = isValidationActive();
		try
		{
			if (headerElements != null && headerElements.length > 1 &&
					headerElements[1] != null && headerElements[1].startsWith(DIGEST))
			{
				String foundDigest = null;
				String[] digestElement = DIGEST_SPLITTER.split(headerElements[1]);
				if (digestElement != null && digestElement.length == 2 && DIGEST.equals(digestElement[0]))
				{
					foundDigest = digestElement[1];
				}
				else if (isValidationActive)
				{
					LOG.warn("The header value {} doesn't contain the digest!", header);
				}

				if (foundDigest != null && headerElements[0] != null)
				{
					String calculatedDigest = HashDigestUtil.calculateDigest(digestKey,
							ALGORITHM, headerElements[0].getBytes());

					if (calculatedDigest != null && MessageDigest.isEqual(
							calculatedDigest.replace("=", "").getBytes(), foundDigest.replace("=", "").getBytes()))
					{
						isHeaderValid = true;
					}
					else if (isValidationActive)
					{
						LOG.warn("The header value {} doesn't contain a valid digest!", header);
					}
				}
				else if (isValidationActive)
				{
					LOG.warn("The header value {} is not valid!", header);
				}
			}
			else
			{
				if (isValidationActive)
				{
					LOG.warn("The header value {} doesn't contain the digest!", header);
				}
			}
		}
		catch (GeneralSecurityException e)
		{
			LOG.error("An error occurred while calculating digest!", e);
		}
		return isHeaderValid;
	}

	/**
	 * @return {@code boolean} the validation state of the request based on the grace period set on the configuration.<br>
	 * If the grace period has not been set, the validation state will always be active (true).
	 */
	public boolean isValidationActive()
	{
		if (gracePeriodEndDate != null && new Date().getTime() < gracePeriodEndDate.getTime())
		{
			LOG.debug("The HTTP header validation is in the grace period!");
			return false;
		}
		else
		{
			LOG.debug("The HTTP header validation is active!");
			return true;
		}
	}

	/**
	 * Returns whether a digest key is configured, i.e. whether digests are added to headers and headers are validated.
	 */
	public boolean isProcessorEnabled()
	{
		return this.digestKey != null;
	}

	/** Appends the digest information and the digest to the content given */
	private String appendDigestToHeader(String content, String digest)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(content).append(HEADER_SEPARATOR).append(DIGEST).append(DIGEST_SEPARATOR).append(digest);
		return sb.toString();
	}
}
