package com.telmerex.ambientdata.claimstore.cookie;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telmerex.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class is responsible for transforming from a Claims map to the encoded and chunked cookie format. */
public class ClaimCookieSerializer
{
	private static final Logger LOG = LoggerFactory.getLogger(ClaimCookieSerializer.class);

	private static final Gson GSON = new GsonBuilder().create();

	/** The base name used for the cookies created when serializing claims */
	private final String adfCookieName;

	/** The maximum size of the value of one cookie */
	public static final int COOKIE_SIZE = 4000;

	/**
	 * @param cookieName the value used as a base name of the serialized claim cookie
	 */
	public ClaimCookieSerializer(String cookieName)
	{
		this.adfCookieName = cookieName;
	}

	/**
	 * Transforms the claims map into a chunked ClaimsCookies representation.<br>
	 * The maximum size of one ClaimsCookie is 4000.<br>
	 * If a set of null, or an empty Claims map is sent, an empty list of ClaimsCookies is returned.<br>
	 */
	public List<ClaimsCookie> serializeClaims(Map<URI, Object> claims)
	{
		List<ClaimsCookie> claimsCookies = new ArrayList<>();
		try
		{
			if (null != claims && claims.size() > 0)
			{
				LOG.debug("Starting to serialize {} claims that were received.", claims.size());
				String jsonSerializedClaims = GSON.toJson(claims);
				byte[] encodedCookie = encodeToBase64(jsonSerializedClaims);
				claimsCookies = createClaimCookies(encodedCookie);
			}
			else
			{
				LOG.debug("The set of claims sent to be serialized was empty!");
			}
		}
		catch (UnsupportedEncodingException e)
		{
			LOG.error("UTF-8 is not supported! Could not encode the claims.", e);
		}
		return claimsCookies;
	}

	/** Chunks the string given according to the allowed cookie size and saves the information into ClaimsCookie objects */
	private List<ClaimsCookie> createClaimCookies(byte[] encodedCookie)
	{
		List<ClaimsCookie> claimsCookies = new ArrayList<>();
		int index = 0;
		int cookieCounter = 1;
		while (index < encodedCookie.length)
		{
			int endOfRange = index + COOKIE_SIZE < encodedCookie.length ? index + COOKIE_SIZE : encodedCookie.length;
			byte[] partialCookie = Arrays.copyOfRange(encodedCookie, index, endOfRange);
			claimsCookies.add(new ClaimsCookie(adfCookieName + "." + cookieCounter, partialCookie));
			LOG.trace("Created ClaimsCookie with name {} and value {}", adfCookieName + "." + cookieCounter,
					new String(partialCookie));
			index = endOfRange;
			cookieCounter++;
		}
		return claimsCookies;
	}

	/** Transforms a string representation of the claims map into a base64 encoded byte array */
	private byte[] encodeToBase64(String serializedClaims) throws UnsupportedEncodingException
	{
		return Base64.encode(serializedClaims.getBytes("UTF-8"));
	}
}
