/*
 * Reads web request details from a ClaimStore by treating its server-variables claim as a map of
 * strings: the REMOTE_HOST entry becomes the client InetAddress, and the REQUEST_METHOD entry
 * decides whether the request is a GET. Both helpers are static and keep no state.
 */
package com.telmerex.ambientdata.claimstore;

import com.telmerex.ambientdata.web.WebClaims;
import com.telmerex.util.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for {@link ClaimStore}
 *
 */
public final class ClaimStoreUtil {
    private static final String GET_REQUEST = "GET";

    private ClaimStoreUtil() {
        // nothing to do
    }

    private static final Logger LOG = LoggerFactory.getLogger(ClaimStoreUtil.class);

    /**
     * Gets the client IP address from the claim store.
     *
     * @param claimStore the claim store for the current request
     * @return client IP address
     */
    @SuppressWarnings("unchecked")
    public static InetAddress getClientIpAddressFromClaimStore(ClaimStore claimStore) {
        InetAddress value = null;
        try {
            LOG.trace("Getting IP address from the ClaimStore.");
            if (claimStore != null) {
                Map<String, String> map = (Map) claimStore.get(WebClaims.SERVER_VARIABLES);
                if (map != null) {
                    String ip = map.get("REMOTE_HOST");
                    if (StringUtils.isEmpty(ip)) {
                        LOG.trace("IP was not found in the ClaimStore.");
                    } else {
                        // A literal address is parsed directly, while a host name may trigger a
                        // DNS lookup; a failure is caught below and leaves the result null.
                        value = InetAddress.getByName(ip);
                        LOG.trace("Found an IP: {}", ip);
                    }
                } else {
                    LOG.trace("The SERVER VARIABLES are not present in the ClaimStore!");
                }
            }
        } catch (UnknownHostException e) {
            LOG.debug("IP is in the wrong format.");
        }
        // Null here means a null store, a missing map, an empty REMOTE_HOST, or an unresolvable
        // value.
        return value;
    }

    /**
     * @param claimStore the claim store
     * @return <code>true</code> if request method is {@code GET}
     */
    @SuppressWarnings("unchecked")
    public static boolean isGetRequest(ClaimStore claimStore) {
        // Unlike the method above, this one needs a non-null claimStore, or it throws
        // NullPointerException.
        Object serverVariables = claimStore.get(WebClaims.SERVER_VARIABLES);
        if (serverVariables != null) {
            Map<String, String> serverVariablesMap = (Map<String, String>) serverVariables;
            String requestMethod = serverVariablesMap.get("REQUEST_METHOD");
            // A missing REQUEST_METHOD gives false, and "get" in any case counts as GET.
            return GET_REQUEST.equalsIgnoreCase(requestMethod);
        } else {
            return false;
        }
    }

}
