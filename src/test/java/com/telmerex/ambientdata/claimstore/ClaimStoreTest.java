/*
 * Exercises the claim stores: lookup by claim URI, the READ_ONLY and IMMUTABLE claim types, and
 * request and session scopes, where a configured scope wins over one passed in. It also covers
 * cloning, the web and DotNet store providers, the server-variable helpers of ClaimStoreUtil and
 * the per-thread current store. Each test gets a fresh DefaultClaimStore and runs with a
 * WebContext of category ALL, whose configuration gives test:visits its SESSION scope.
 */
package com.telmerex.ambientdata.claimstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.claimstore.providers.DotNetClaimStoreProvider;
import com.telmerex.ambientdata.claimstore.providers.WebClaimStoreProvider;
import com.telmerex.ambientdata.configuration.CartridgeCategory;
import com.telmerex.ambientdata.dotnet.DotNetClaimStore;
import com.telmerex.ambientdata.processing.ClaimValueScope;
import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.ambientdata.web.WebContext;

import java.net.InetAddress;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;

public class ClaimStoreTest {

    private static final URI A = URI.create("test:a");
    private static final URI B = URI.create("test:b");
    /** Configured with SESSION scope in the test cartridge. */
    private static final URI VISITS = URI.create("test:visits");

    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty store.
     */
    private final DefaultClaimStore store = new DefaultClaimStore();

    @Before
    public void setContext() {
        // The scope test depends on the configured scope of test:visits, which is read through
        // this context.
        AmbientDataContext.setContext(new WebContext(CartridgeCategory.ALL));
    }

    @Test
    public void keepsValuesByClaimUri() {
        store.put(A, "value");
        // A new but equal URI finds the value, so claims are keyed by URI equality, not identity.
        assertEquals("value", store.get(URI.create("test:a")));
        assertEquals("value", store.get(A, String.class));
        assertTrue(store.contains(A));
        store.remove(A);
        assertFalse(store.contains(A));
    }

    @Test
    public void readOnlyClaimRefusesPutAndRemove() {
        // A read-only claim makes both a later put and a remove throw IllegalArgumentException,
        // and the first value survives.
        store.put(A, "first", ClaimType.READ_ONLY);
        try {
            store.put(A, "second");
            fail("put on a read-only claim");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        try {
            store.remove(A);
            fail("remove of a read-only claim");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        assertEquals("first", store.get(A));
    }

    @Test
    public void immutableClaimIsWrittenOnceAndKept() {
        // Unlike a read-only claim, an immutable one ignores the later put and remove without
        // throwing.
        store.put(A, "first", ClaimType.IMMUTABLE);
        store.put(A, "second");
        store.remove(A);
        assertEquals("first", store.get(A));
    }

    @Test
    public void scopesDecideWhatOutlivesTheRequest() {
        // A put without a scope leaves the claim request-scoped, so removeRequestScopedClaims
        // drops it below.
        store.put(A, "request");
        store.put(B, "session", ClaimValueScope.SESSION);
        try {
            // Once a claim has a scope, putting it again with another scope throws.
            store.put(B, "other", ClaimValueScope.REQUEST);
            fail("the scope of an existing claim changed");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        // the configured SESSION scope wins over the ad-hoc REQUEST scope
        store.put(VISITS, 1, ClaimValueScope.REQUEST);
        // The overridden REQUEST scope is not recorded among the ad-hoc scopes.
        assertFalse(store.getAdHocClaimScopes().containsKey(VISITS));

        // Only request-scoped claims go; B and test:visits stay as session claims.
        store.removeRequestScopedClaims();
        assertFalse(store.contains(A));
        assertEquals("session", store.get(B));
        assertEquals(1, store.get(VISITS));
    }

    @Test
    public void cloneIsSeparateFromItsSource() {
        store.put(A, "value", ClaimType.READ_ONLY);
        // The clone keeps the values and the read-only flag, but writes to it do not reach the
        // source.
        DefaultClaimStore clone = store.clone();
        clone.put(B, "only in the clone");
        assertFalse(store.contains(B));
        assertTrue(clone.isReadOnly(A));
        assertEquals("value", clone.get(A));
    }

    @Test
    public void providersGiveNewEmptyStoresOfTheirType() {
        ClaimStore web = new WebClaimStoreProvider().newClaimStore();
        assertTrue(web instanceof WebClaimStore);
        assertTrue(web.getAll().isEmpty());
        // Each call yields a new, empty store.
        assertNotSame(web, new WebClaimStoreProvider().newClaimStore());
        web.put(A, "value", ClaimType.READ_ONLY);
        // The web store's clone keeps both the value and the read-only flag.
        WebClaimStore webClone = ((WebClaimStore) web).clone();
        assertEquals("value", webClone.get(A));
        assertTrue(webClone.isReadOnly(A));

        ClaimStore dotNet = new DotNetClaimStoreProvider().newClaimStore();
        assertTrue(dotNet instanceof DotNetClaimStore);
        assertTrue(dotNet.getAll().isEmpty());
        dotNet.put(A, "value");
        assertEquals("value", ((DotNetClaimStore) dotNet).clone().get(A));
    }

    @Test
    public void claimStoreUtilReadsTheServerVariables() throws Exception {
        // With no server variables there is no client address, and the request is not taken as
        // GET.
        assertNull(ClaimStoreUtil.getClientIpAddressFromClaimStore(store));
        assertFalse(ClaimStoreUtil.isGetRequest(store));

        // An empty REMOTE_HOST also gives null rather than an address.
        store.put(WebClaims.SERVER_VARIABLES, Collections.singletonMap("REMOTE_HOST", ""));
        assertNull(ClaimStoreUtil.getClientIpAddressFromClaimStore(store));
        assertFalse(ClaimStoreUtil.isGetRequest(store));

        store.put(WebClaims.SERVER_VARIABLES, Collections.singletonMap("REMOTE_HOST", "10.1.2.3"));
        assertEquals(InetAddress.getByName("10.1.2.3"), ClaimStoreUtil.getClientIpAddressFromClaimStore(store));
        // Each put replaces the whole server-variables map, so this one has no REMOTE_HOST. The
        // method check ignores case, so "get" counts as GET.
        store.put(WebClaims.SERVER_VARIABLES, Collections.singletonMap("REQUEST_METHOD", "get"));
        assertTrue(ClaimStoreUtil.isGetRequest(store));
        store.put(WebClaims.SERVER_VARIABLES, Collections.singletonMap("REQUEST_METHOD", "POST"));
        assertFalse(ClaimStoreUtil.isGetRequest(store));
    }

    @Test
    public void currentClaimStoreIsPerThread() throws Exception {
        WebContext.setCurrentClaimStore(store);
        // Starting at the store rather than at null means a null afterwards proves the other
        // thread ran and found no current store.
        AtomicReference<ClaimStore> seen = new AtomicReference<>(store);
        Thread other = new Thread(() -> seen.set(AmbientDataContext.getCurrentClaimStore()));
        other.start();
        // join makes the other thread's write visible here before the assertions run.
        other.join();
        try {
            assertNull(seen.get());
            assertEquals(store, AmbientDataContext.getCurrentClaimStore());
        } finally {
            // Clears the current store so later tests on this thread do not see it.
            WebContext.setCurrentClaimStore(null);
        }
    }
}
