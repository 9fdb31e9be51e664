package com.telmerex.ambientdata.web.filter;

import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.claimstore.ClaimStoreUtil;
import com.telmerex.configuration.ConfigurationException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this class is to make the validation that only the right ip address can be in.
 * The IP address will be retrieved from the ClaimStore and validate with the ip's in the white list.
 */
public class WhiteListIpFilter extends WhiteListFilter{

    private static final Logger LOG = LoggerFactory.getLogger(WhiteListIpFilter.class);

    private static final String SUBNET_MASK_DELIMITER = "-";

    private static final String IPV6_LOCALHOST = "0:0:0:0:0:0:0:1";

    private static final String IPV4_LOCALHOST = "127.0.0.1";

    private final List<InetAddress> ipsWhiteList = new ArrayList<InetAddress>();

    private final List<SubNetMask> masks = new ArrayList<>();

    public WhiteListIpFilter()  throws ConfigurationException {

        // Entries containing '-' become ranges and all others become single addresses. An entry
        // that fails to resolve is logged and skipped, so one bad value does not stop the filter
        // from being built.
        List<String> ips = AmbientDataContext.getAmbientDataConfig().getIPAddresses();
        for (String ip : ips) {
            try {
                if(ip.contains(SUBNET_MASK_DELIMITER)){
                    SubNetMask mask = new SubNetMask(ip);
                    LOG.debug("Loaded mask from configuration: {}", ip);
                    masks.add(mask);
                }else{
                    InetAddress rightIp = InetAddress.getByName(ip);
                    LOG.debug("Loaded ip from the configuration: {}", rightIp);
                    ipsWhiteList.add(rightIp);
                }
            } catch (UnknownHostException e) {
                LOG.warn("IP is in the wrong format [{}]", ip);
            }
        }
    }

    /**
     * Check if the client ip is in the right list.
     *
     * @param claimStore AD framework context
     * @return true if the ip address is in the white list
     */
    @Override
    public boolean isValid(ClaimStore claimStore) {
        InetAddress ipAddress = ClaimStoreUtil.getClientIpAddressFromClaimStore(claimStore);
        boolean value = false;
        // A client with no IP address in the claim store is always rejected. Ranges are checked
        // first, and a match on either ranges or single addresses is enough.
        if (ipAddress != null) {
            value = validateIpWithMasks(ipAddress) || validateSameIp(ipAddress);
        }

        return value;
    }

    /**
     * Check if the client has an ip between the range set in the masks
     *
     * @param ipAddress ipAddress of the client
     * @return true if the ip address is in the right range otherwise false.
     */
    private boolean validateIpWithMasks(InetAddress ipAddress){
        LOG.trace("Checking if the IP range match masks");
        for (SubNetMask mask : masks) {
            boolean valid = mask.isIpRange(ipAddress);
            if(valid){
                LOG.trace("IP: {} match the range in the white list",ipAddress.getHostAddress());
                return valid;
            }
        }
        LOG.trace("IP: {} does not match the range in the white list",ipAddress.getHostAddress());
        return false;
    }

    /**
     * Look for the client IP in the ip list
     *
     * @param ipAddress ipAddress of the client
     * @return true if the ip address is in the list otherwise false
     */
    private boolean validateSameIp(InetAddress ipAddress){
        LOG.trace("Check if the IP is listed in the white list");
        boolean isValid = false;
        for (InetAddress ip : ipsWhiteList) {
            // A loopback entry in the list also admits any address that this host's own name
            // resolves to, besides an exact byte match.
            if (isLocalhostRepresentation(ip) && isLocalIp(ipAddress)) {
                isValid = true;
                break;
            } else if (isIpsEquals(ip, ipAddress)) {
                isValid = true;
                break;
            }
        }

        if(isValid){
            LOG.trace("IP: {} match the white list", ipAddress.getHostAddress());
        }else{
            LOG.trace("IP: {} does not match the white list", ipAddress.getHostAddress());
        }
        return isValid;
    }


    /**
     * Utility method to validate if the two ip are the same
     *
     * @param firstAddress first ip to be compared
     * @param secondAddress second ip to be compared
     * @return true if both ip address are the same
     */
    private boolean  isIpsEquals(InetAddress firstAddress, InetAddress secondAddress) {
        // This compares raw bytes, so different text forms of one address match. Byte arrays of
        // different lengths, such as 4 and 16, never match.
        byte[] firstIp = firstAddress.getAddress();
        byte[] secondIp = secondAddress.getAddress();
        return Arrays.equals(firstIp, secondIp);
    }

    /**
     * Validates if the ip address is equals to one of the local addresses
     *
     * @param ipAddress ip Address to be validated
     * @return true if the given ip address is one of the local addresses, otherwise false
     */
    private boolean isLocalIp(InetAddress ipAddress) {
        // A failed lookup comes back as null and is treated as no match.
        InetAddress[] localIps = getAllLocalhostIPs();
        if (localIps == null) {
            return false;
        }
        for (InetAddress ip : localIps) {
            if (isIpsEquals(ip, ipAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets all the ips in this computer
     *
     * @return Array of local ip addresses, or null if they could not be resolved
     */
    private InetAddress[] getAllLocalhostIPs() {
        try {
            String realLocalhostName = getLocalhostHostName();
            // The local name is resolved again on every call, not cached.
            return InetAddress.getAllByName(realLocalhostName);
        } catch (UnknownHostException e) {
            LOG.debug("Error trying to get all the IP address from the local computer.", e);
        }
        return null;
    }

    /**
     * Validates if the ip address is 127.0.0.1 or 0:0:0:0:0:0:0:1 which are supposed to be the
     * local address for the local pc.
     *
     * @param ip ip address to be validated
     * @return true if the ip address is 127.0.0.1 or 0:0:0:0:0:0:0:1 .
     */
    private boolean isLocalhostRepresentation(InetAddress ip) {
        // This matches the text form getHostAddress produces, which for IPv6 is uncompressed. A
        // configured "::1" therefore still matches here.
        return IPV4_LOCALHOST.equals(ip.getHostAddress()) || IPV6_LOCALHOST.equals(ip.getHostAddress());
    }

    /**
     * Gets the host name of this computer
     *
     * @return the host name of this computer, or "localhost" if it could not be found
     */
    private String getLocalhostHostName() {
        try {
            String localhostName = InetAddress.getLocalHost().getHostName();
            LOG.trace("Localhost hostname: {}", localhostName);
            return localhostName;
        } catch (UnknownHostException e) {
            LOG.trace("Error trying to find the localhost IP.");
            // Falling back to "localhost" keeps getAllLocalhostIPs able to resolve something when
            // the real host name cannot be found.
            return "localhost";
        }
    }


    /**
     * Getter for the ip addresses
     *
     * @return List of ip addresses
     */
    public List<InetAddress> getIps(){
        // This returns the list held by the filter, so changes made by a caller change which
        // addresses are accepted.
        return ipsWhiteList;
    }


    /**
     * Getter for the masks
     *
     * @return List of masks
     */
    public List<SubNetMask> getMasks() {
        // This returns the list held by the filter, so changes made by a caller change which
        // ranges are accepted.
        return masks;
    }
}
