/*
 * Checks the whitelist filter, which takes its entries from the test configuration and the client
 * address from the REMOTE_HOST server variable. Also checks that SubNetMask ranges have inclusive
 * bounds given in either order.
 */
package com.telmerex.ambientdata.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.claimstore.DefaultClaimStore;
import com.telmerex.ambientdata.configuration.CartridgeCategory;
import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.ambientdata.web.WebContext;

import java.net.InetAddress;
import java.util.Collections;

import org.junit.Test;

public class WhiteListIpFilterTest {

    @Test
    public void admitsListedAddressesAndRanges() throws Exception {
        AmbientDataContext.setContext(new WebContext(CartridgeCategory.ALL));
        // The filter takes its address list from the configuration of the current context.
        WhiteListIpFilter filter = new WhiteListIpFilter();

        assertTrue(filter.isValid(storeFrom("127.0.0.1")));
        // the test configuration writes the range 10.0.0.20 - 10.0.0.10, and a range 10.0.0.30- with no upper bound
        assertTrue(filter.isValid(storeFrom("10.0.0.15")));
        // Both ends of the reversed range are admitted, so bounds are inclusive whatever order
        // they are written in.
        assertTrue(filter.isValid(storeFrom("10.0.0.10")));
        assertTrue(filter.isValid(storeFrom("10.0.0.20")));
        assertFalse(filter.isValid(storeFrom("10.0.0.21")));
        assertFalse(filter.isValid(storeFrom("192.168.1.1")));
        // The open-ended entry admits nothing, not even its own starting address.
        assertFalse(filter.isValid(storeFrom("10.0.0.30")));
        // A store without server variables has no client address, and is refused.
        assertFalse(filter.isValid(new DefaultClaimStore()));
    }

    /**
     * Builds a store whose only server variable is the given client address.
     */
    private static ClaimStore storeFrom(String remoteHost) {
        ClaimStore store = new DefaultClaimStore();
        store.put(WebClaims.SERVER_VARIABLES, Collections.singletonMap("REMOTE_HOST", remoteHost));
        return store;
    }

    @Test
    public void subNetMaskBoundsAreInclusiveInEitherOrder() throws Exception {
        // Both spellings, with or without spaces and with the bounds swapped, must describe the
        // same range.
        for (String range : new String[]{"192.168.0.1-192.168.0.9", "192.168.0.9 - 192.168.0.1"}) {
            SubNetMask mask = new SubNetMask(range);
            // The lower bound is the smaller address, whichever is written first.
            assertEquals(InetAddress.getByName("192.168.0.1"), mask.getLowerIp());
            assertTrue(mask.isIpRange(InetAddress.getByName("192.168.0.1")));
            assertTrue(mask.isIpRange(InetAddress.getByName("192.168.0.9")));
            // An address one past either end falls outside the range.
            assertFalse(mask.isIpRange(InetAddress.getByName("192.168.0.10")));
            assertFalse(mask.isIpRange(InetAddress.getByName("192.168.0.0")));
        }
    }
}
