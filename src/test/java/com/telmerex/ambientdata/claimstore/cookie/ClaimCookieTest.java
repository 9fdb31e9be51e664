/*
 * Round-trips claims through ClaimCookieSerializer and ClaimCookieDeserializer. Text with
 * non-ASCII and special characters and maps of string arrays come back equal, and large values are
 * split into numbered cookies no bigger than COOKIE_SIZE. Empty or null input gives no claims.
 * Cookie names are the serializer's prefix, a dot and a number starting at 1.
 */
package com.telmerex.ambientdata.claimstore.cookie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmerex.ambientdata.web.WebClaims;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ClaimCookieTest {

    private static final URI TEXT = URI.create("test:text");

    private final ClaimCookieSerializer serializer = new ClaimCookieSerializer("TestClaims");

    @Test
    public void claimsComeBackFromTheirCookies() {
        Map<URI, Object> claims = new HashMap<>();
        claims.put(TEXT, "caf\u00e9 & co");
        claims.put(WebClaims.REQUEST_HEADERS, Collections.singletonMap("Accept", new String[]{"a", "b"}));
        claims.put(WebClaims.REQUEST_PARAMETERS, Collections.singletonMap("name", new String[]{"Ann"}));

        // All three small claims fit together in one cookie, numbered 1.
        List<ClaimsCookie> cookies = serializer.serializeClaims(claims);
        assertEquals(1, cookies.size());
        assertEquals("TestClaims.1", cookies.get(0).getName());

        Map<URI, Object> result = ClaimCookieDeserializer.deserializeClaims(cookies);
        assertEquals("caf\u00e9 & co", result.get(TEXT));
        // assertArrayEquals compares array contents, where equals on arrays would compare
        // identity.
        assertArrayEquals(new String[]{"a", "b"}, stringArrays(result.get(WebClaims.REQUEST_HEADERS)).get("Accept"));
        assertArrayEquals(new String[]{"Ann"}, stringArrays(result.get(WebClaims.REQUEST_PARAMETERS)).get("name"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String[]> stringArrays(Object claim) {
        return (Map<String, String[]>) claim;
    }

    @Test
    public void largeClaimsAreChunkedIntoNumberedCookies() {
        char[] text = new char[8000];
        Arrays.fill(text, 'x');
        Map<URI, Object> claims = Collections.<URI, Object>singletonMap(TEXT, new String(text));

        // Eight thousand characters need three cookies; the names are numbered from 1 in order,
        // and each value stays within COOKIE_SIZE.
        List<ClaimsCookie> cookies = serializer.serializeClaims(claims);
        assertEquals(3, cookies.size());
        for (int i = 0; i < cookies.size(); i++) {
            assertEquals("TestClaims." + (i + 1), cookies.get(i).getName());
            assertTrue(cookies.get(i).getValue().length <= ClaimCookieSerializer.COOKIE_SIZE);
        }
        // Reassembling the chunks gives back the original map.
        assertEquals(claims, ClaimCookieDeserializer.deserializeClaims(cookies));
    }

    @Test
    public void noCookiesGiveNoClaims() {
        assertTrue(serializer.serializeClaims(Collections.<URI, Object>emptyMap()).isEmpty());
        assertTrue(ClaimCookieDeserializer.deserializeClaims(Collections.<ClaimsCookie>emptyList()).isEmpty());
        // A null cookie list is accepted and, like an empty list, gives an empty map.
        assertTrue(ClaimCookieDeserializer.deserializeClaims(null).isEmpty());
    }
}
