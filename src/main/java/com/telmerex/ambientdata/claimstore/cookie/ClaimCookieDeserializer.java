package com.telmerex.ambientdata.claimstore.cookie;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.util.ArrayUtils;
import com.telmerex.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class is responsible for transforming from the encoded and chunked cookie format to a claims map */
public final class ClaimCookieDeserializer
{
	private static final Logger LOG = LoggerFactory.getLogger(ClaimCookieDeserializer.class);

	private static final Gson GSON = new GsonBuilder().create();

	/** Hide the class constructor */
	private ClaimCookieDeserializer()
	{
	}

	/**
	 * Transforms a list of ClaimsCookies into a Map of Claims.<br>
	 * The input cookies are concatenated by order, decoded from base64 and then transformed into the Claims map.<br>
	 * If a set of null, or an empty list of cookies is sent, an empty Claims map is returned.
	 *
	 * @param cookies the set of cookies used for retrieving the Claims information
	 * @return the Map of Claims retrieved from the set of cookies
	 */
	@SuppressWarnings("unchecked")
	public static Map<URI, Object> deserializeClaims(List<ClaimsCookie> cookies)
	{
		Map<URI, Object> claims = new HashMap<>();
		if (containsCookie(cookies))
		{
			LOG.debug("Found {} claims cookies.", cookies.size());
			try
			{
				byte[] encodedCookieContent = recreateCookieContent(cookies);
				LOG.trace("Complete content to be decoded: " + new String(encodedCookieContent));
				String decodedCookieString = decodeBase64(encodedCookieContent);
				Map<String, Object> tempClaims = GSON.fromJson(decodedCookieString, Map.class);
				claims = getUriClaims(tempClaims);
			}
			catch (UnsupportedEncodingException e)
			{
				LOG.error("Because UTF-8 is not supported could not decode the cookie values!", e);
			}
			catch (JsonSyntaxException e)
			{
				LOG.error("Parse exception while trying to parse the json cookies!", e);
			}
			catch (IllegalArgumentException e)
			{
				LOG.error("The claims cookies hold invalid Base64 or a claim name that is no URI!", e);
			}
		}
		else
		{
			LOG.debug("The list of ClaimsCookies sent to be deserialized is empty!");
		}
		return claims;
	}

	/** Concatenates all the cookie values received and returns them as a single byte array of encoded information */
	private static byte[] recreateCookieContent(List<ClaimsCookie> cookies)
	{
		byte[] encodedCookieContent = cookies.get(0).getValue();
		for (int i = 1; i < cookies.size(); i++)
		{
			LOG.trace("Received ClaimsCookie with name {} and value {}", cookies.get(i).getName(), cookies.get(i).getValue());
			encodedCookieContent = ArrayUtils.concat(encodedCookieContent, cookies.get(i).getValue());
		}
		return encodedCookieContent;
	}

	/** Given a byte array of encoded information, returns a decoded string */
	private static String decodeBase64(byte[] encodedCookieContent) throws UnsupportedEncodingException
	{
		byte[] decodedCookieContent = Base64.decode(encodedCookieContent);
		String decodedCookieString = new String(decodedCookieContent, "UTF-8");
		LOG.trace("The claims string after decoding: {}", decodedCookieString);
		return decodedCookieString;
	}

	/** Verifies that the set of cookies contains a cookie with non-empty value */
	private static boolean containsCookie(List<ClaimsCookie> cookies)
	{
		return null != cookies && cookies.size() > 0 && cookies.get(0).getValue().length > 0;
	}

	/**
	 * Transforms the set of claims from the string to Claim type key.<br>
	 * The REQUEST_HEADERS and REQUEST_PARAMETERS claims are transformed by a custom method defined below<br>
	 * because they hold complex types (Map<String, String[]>).
	 */
	private static Map<URI, Object> getUriClaims(Map<String, Object> claims)
	{
		Map<URI, Object> result = new HashMap<>();
		for (Map.Entry<String, Object> claim : claims.entrySet())
		{
			URI claimKeyURI = URI.create(claim.getKey());
			if (!WebClaims.REQUEST_HEADERS.equals(claimKeyURI) &&
				!WebClaims.REQUEST_PARAMETERS.equals(claimKeyURI))
			{
				result.put(claimKeyURI, claim.getValue());
			}
			else
			{
				result.put(claimKeyURI, convertParametersAndHeadersMap(claim.getValue()));
			}
		}
		return result;
	}

	/**
	 * This method takes an object received by deserializing a JSON mapping of a REQUEST_HEADERS or REQUEST_PARAMETERS
	 * claim and reconstructs the Map of String->String[] from it
	 * it turns the HashMap of String->ArrayList<Object> into the initial Map type used
	 * @param claims the mapping between a parameter key and parameter values list of strings
	 * @return a HashMap object representing the mapping between parameter keys and String[] values
	 */
	private static Map<String, String[]> convertParametersAndHeadersMap(Object claims)
	{
		Map<String, String[]> result = new HashMap<>();
		Map<String, ArrayList> tmpMap = (Map<String, ArrayList>) claims;
		for (String key : tmpMap.keySet())
		{
			ArrayList<Object> params = tmpMap.get(key);
			result.put(key, params.toArray(new String[params.size()]));
		}
		return result;
	}
}
