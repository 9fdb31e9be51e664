/*
 * Starts a Spring Boot application with both configuration classes once for the whole class, on a
 * free local port, and drives it over real HTTP. The tests cover the claims a session builds up,
 * the tracking cookie, excluded paths, the request validator and the filtering of forwarded
 * claims. Each test reads the controller's key=value listing of the current store, and the
 * expected test: claims and cookie names come from the test configuration and processors.
 */
package com.jaldeza.web.spring.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.claimstore.cookie.ClaimCookieSerializer;
import com.telmerex.ambientdata.claimstore.cookie.ClaimsCookie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The filter in a Spring Boot 1.3 application that imports the two configuration classes, with the
 * shared test configuration, over HTTP.
 */
public class AmbientFilterEndToEndTest {

    @Configuration
    @EnableAutoConfiguration
    @Import({AmbientFilterConfiguration.class, AmbientSpringConfiguration.class})
    @RestController
    public static class ClaimsApplication {

        @RequestMapping("/**")
        public String claims() {
            ClaimStore claimStore = AmbientDataContext.getCurrentClaimStore();
            if (claimStore == null) {
                return "no claim store";
            }
            StringBuilder body = new StringBuilder();
            for (Map.Entry<URI, Object> claim : claimStore.getAll().entrySet()) {
                body.append(claim.getKey()).append('=').append(claim.getValue()).append('\n');
            }
            return body.toString();
        }
    }

    private static ConfigurableApplicationContext context;
    private static int port;

    @BeforeClass
    public static void start() {
        context = SpringApplication.run(ClaimsApplication.class, "--server.port=0", "--server.address=127.0.0.1");
        port = ((EmbeddedWebApplicationContext) context).getEmbeddedServletContainer().getPort();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    private static final class Response {
        int status;
        String body;
        Map<String, String> cookies = new HashMap<>();
    }

    /**
     * Sends a GET with optional Cookie and X-Refuse headers and collects the status, the body and
     * the Set-Cookie name and value pairs.
     */
    private static Response get(String path, String cookieHeader, String refuseHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (cookieHeader != null) {
            connection.setRequestProperty("Cookie", cookieHeader);
        }
        if (refuseHeader != null) {
            connection.setRequestProperty("X-Refuse", refuseHeader);
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
        if (setCookies != null) {
            for (String setCookie : setCookies) {
                // Only the part before the first ';' is kept, so "TestTracking=abc; Path=/" gives
                // key TestTracking and value abc; splitting at the first '=' keeps any '=' inside
                // the value.
                String pair = setCookie.split(";")[0];
                response.cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // HttpURLConnection throws from getInputStream for status 400 and above, so the error
        // stream is read instead; it may be null, which the loop guards against.
        InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        response.body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return response;
    }

    @Test
    public void processorsServeTheRequestsOfOneSession() throws Exception {
        // Without cookies the filter starts a new session and store, so the greeting counts visit
        // #1 and a tracking cookie is issued.
        Response first = get("/hello?name=Ann", null, null);
        assertEquals(200, first.status);
        assertTrue(first.body, first.body.contains("test:greeting=Hello Ann #1\n"));
        assertTrue(first.body.contains("taf:request:uri=/hello\n"));
        // filterCartridgeCategory defaults to true: the System cartridge stays out
        assertFalse(first.body.contains("test:system"));
        String trackingId = first.cookies.get("TestTracking");
        // The tracking ID claim must match the cookie the filter has just set.
        assertTrue(first.body.contains("taf:tracking:id=" + trackingId + "\n"));

        // Sending back JSESSIONID and the tracking cookie resumes the session: the count reaches
        // #2, the first request's parameter is gone, nothing with sessionStart appears and no new
        // tracking cookie is sent because the request already carries one.
        Response second = get("/again?name=Bob", "JSESSIONID=" + first.cookies.get("JSESSIONID") + "; TestTracking=" + trackingId, null);
        assertTrue(second.body, second.body.contains("test:greeting=Hello Bob #2\n"));
        assertTrue(second.body.contains("taf:request:uri=/again\n"));
        assertFalse(second.body.contains("Ann"));
        assertFalse(second.body.contains("sessionStart"));
        assertFalse(second.cookies.containsKey("TestTracking"));
    }

    @Test
    public void excludedPathPassesWithoutAClaimStore() throws Exception {
        Response response = get("/static/page", null, null);
        assertEquals(200, response.status);
        assertEquals("no claim store", response.body);
    }

    @Test
    public void requestValidatorRefusesWith403() throws Exception {
        // A non-null X-Refuse header is expected to make the configured validator refuse, and the
        // filter answers with 403 before any processor runs.
        assertEquals(403, get("/hello", null, "yes").status);
    }

    @Test
    public void onlyGloballyAcceptedForwardedClaimsAreTaken() throws Exception {
        Map<URI, Object> claims = new HashMap<>();
        claims.put(URI.create("test:forwarded"), "accepted");
        claims.put(URI.create("test:other"), "refused");
        StringBuilder cookieHeader = new StringBuilder();
        // Both claims are serialized into TestClaims-prefixed chunk cookies, the format
        // putForwardedClaims reads back; the test configuration is expected to accept only
        // test:forwarded globally.
        for (ClaimsCookie cookie : new ClaimCookieSerializer("TestClaims").serializeClaims(claims)) {
            cookieHeader.append(cookie.getName()).append('=').append(new String(cookie.getValue(), StandardCharsets.UTF_8)).append("; ");
        }
        Response response = get("/hello", cookieHeader.toString(), null);
        assertTrue(response.body, response.body.contains("test:forwarded=accepted\n"));
        assertFalse(response.body.contains("test:other"));
    }
}
