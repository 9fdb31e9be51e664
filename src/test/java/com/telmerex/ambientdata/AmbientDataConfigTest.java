/*
 * Checks the values AmbientDataConfig reads from the test configuration on the class path, how its
 * cartridge list follows the category of the current context, and that an instance ID with an
 * underscore inside it is refused. The first two tests install a WebContext through
 * AmbientDataContext before asking it for the configuration. The third builds the configuration
 * directly from a temporary file, made visible through the thread's context class loader.
 */
package com.telmerex.ambientdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telmerex.ambientdata.configuration.CartridgeCategory;
import com.telmerex.ambientdata.processing.ClaimValueScope;
import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.ambientdata.web.WebContext;
import com.telmerex.configuration.ConfigurationException;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class AmbientDataConfigTest {

    @Test
    public void readsTheTestConfiguration() throws Exception {
        // The configuration comes through the current context, so the context must be set before
        // the getter is called; ALL selects the cartridges of every category.
        AmbientDataContext.setContext(new WebContext(CartridgeCategory.ALL));
        AmbientDataConfig config = AmbientDataContext.getAmbientDataConfig();

        assertEquals("test_", config.getInstanceID());
        assertEquals(WebClaims.DEFAULT_COOKIE_CLAIM, config.getCookieClaimName());
        assertTrue(config.getDefaultCookieClaimValue());
        assertEquals(Collections.singletonList("/static"), config.getExcludedPaths());
        assertEquals("com.telmerex.ambientdata.test.TestPlugins$HeaderRequestValidator", config.getRequestValidator());
        assertEquals(null, config.getClaimStoreProvider());

        assertEquals("TestTracking", config.getCookieConfiguration(CookieConfig.CookieType.TRACKING).getCookieName());
        assertEquals("/", config.getCookieConfiguration(CookieConfig.CookieType.TRACKING).getPath());
        // No session cookie is configured, yet a configuration for that type is still expected
        // back, carrying the name TAFSessionId.
        assertFalse(config.isCookieTypePresent(CookieConfig.CookieType.SESSION));
        assertEquals("TAFSessionId", config.getCookieConfiguration(CookieConfig.CookieType.SESSION).getCookieName());
        assertEquals("TestClaims.", config.getADFCookiePrefix());

        assertEquals(Collections.singletonList("test:forwarded"), config.getGloballyAcceptedClaims());
        assertTrue(config.isAcceptingForwardedClaims());
        assertEquals(Collections.singletonMap("TestForward", Collections.singletonList("test:forwarded")), config.getForwardedClaims());

        assertEquals("test-digest-key", config.getDigestKey());
        // The expected value is the start of the configured day in the JVM's default time zone, as
        // SimpleDateFormat parses it.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2000-01-31"), config.getGracePeriodEndDate());
        assertTrue(config.isOAuthEnabled());
        assertEquals("test-secret", config.getSharedSecret());
        assertEquals("test", config.getRulesConfiguration().getChild("Rule").getAttribute("Name"));

        assertTrue(config.isWhiteListFilterConfigured());
        assertEquals(null, config.getWhiteListFilterCustomClassName());
        // Entries come back exactly as written: the range with its bounds reversed, its spaces and
        // the trailing dash are all kept. WhiteListIpFilterTest shows how they are matched.
        assertEquals(Arrays.asList("127.0.0.1", "10.0.0.20 - 10.0.0.10", "10.0.0.30-"), config.getIPAddresses());

        // test:visits is configured with SESSION scope, while test:greeting has REQUEST scope.
        assertEquals(ClaimValueScope.SESSION, config.getConfiguredClaimScope(URI.create("test:visits")));
        assertEquals(ClaimValueScope.REQUEST, config.getConfiguredClaimScope(URI.create("test:greeting")));
        // containsAll lets the set hold further claims. It must hold the configured claim plus the
        // tracking ID, session ID and default cookie claims.
        assertTrue(config.getConfiguredSessionScopeClaims().containsAll(Arrays.asList(
                URI.create("test:visits"), WebClaims.TRACKING_ID, WebClaims.SESSION_ID, WebClaims.DEFAULT_COOKIE_CLAIM)));
        // Under ALL both cartridges of the test configuration are listed.
        assertEquals(2, config.getCartridgeConfigurations().size());
    }

    @Test
    public void cartridgesFollowTheContextCategory() throws Exception {
        AmbientDataContext.setContext(new WebContext(CartridgeCategory.SYSTEM));
        AmbientDataConfig config = AmbientDataContext.getAmbientDataConfig();
        assertEquals("test:cartridge:system", config.getCartridgeConfigurations().get(0).getAttribute("Uri"));
        assertEquals(1, config.getCartridgeConfigurations().size());

        // The config object read under SYSTEM is reused after the context changes, and now lists
        // only the uncategorised cartridge. So the cartridge list is filtered by the category of
        // the context current at each call.
        AmbientDataContext.setContext(new WebContext(CartridgeCategory.EMPTY_CATEGORY));
        assertEquals("test:cartridge", config.getCartridgeConfigurations().get(0).getAttribute("Uri"));
        assertEquals(1, config.getCartridgeConfigurations().size());
    }

    @Test
    public void refusesAnInstanceIdHoldingTheSeparator() throws Exception {
        // The file holds an underscore inside the InstanceID, whereas the accepted "test_" above
        // only ends with one.
        Path dir = Files.createTempDirectory("ambient");
        Files.write(dir.resolve("cd_ambient_conf.xml"),
                "<Configuration><InstanceID>my_site</InstanceID></Configuration>".getBytes(StandardCharsets.UTF_8));
        // The loader has a null parent, so it searches only the temporary directory and then the
        // location the AmbientDataConfig class came from. Listing the directory first puts its
        // file ahead of any other copy.
        URL classes = AmbientDataConfig.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{dir.toUri().toURL(), classes}, null));
        try {
            // The constructor is expected to read the file through this loader and throw
            // ConfigurationException naming InstanceID; reaching fail means it accepted the ID.
            new AmbientDataConfig();
            fail("InstanceID my_site was accepted");
        } catch (ConfigurationException e) {
            assertTrue(e.getMessage().contains("InstanceID"));
        } finally {
            // Restores the previous loader so later tests on this thread read the normal
            // configuration. The file is deleted before the directory because File.delete leaves a
            // non-empty directory in place.
            Thread.currentThread().setContextClassLoader(previous);
            new File(dir.toFile(), "cd_ambient_conf.xml").delete();
            dir.toFile().delete();
        }
    }
}
