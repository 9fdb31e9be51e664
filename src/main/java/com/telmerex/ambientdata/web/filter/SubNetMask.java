package com.telmerex.ambientdata.web.filter;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Utility class to put the IP's to be validated in the right order (higher and lower)
 * to make the checking.
 */
public class SubNetMask {

    public static final int SHIFT_INDEX = 8;

    public static final int HEX_INDEX = 0xFF;

    private InetAddress higherIp;

    private InetAddress lowerIp;

    /**
     * Parses a range of two IPs separated by '-'
     * @param mask the mask to parse
     * @throws UnknownHostException
     */
    public SubNetMask(String mask) throws UnknownHostException {

        // Only a value with exactly one '-' is treated as a range. Otherwise both bounds stay
        // null.
        String[] masks = mask.split("-");
        if (masks.length == 2) {

            // Spaces around the dash are allowed. getByName can also resolve a host name rather
            // than only a literal address.
            InetAddress ip1 = InetAddress.getByName(masks[0].trim());
            InetAddress ip2 = InetAddress.getByName(masks[1].trim());

            BigInteger longIp1 = ipToLong(ip1);
            BigInteger longIp2 = ipToLong(ip2);

            if (longIp1.compareTo(longIp2) > 0) {
                higherIp = ip1;
                lowerIp = ip2;
            } else {
                higherIp = ip2;
                lowerIp = ip1;
            }

        }
    }

    /**
     * Getter for the higher ip
     * @return the higher ip
     */
    public InetAddress getHigherIp() {
        return higherIp;
    }

    /**
     * Getter for the lower ip
     * @return the lower ip
     */
    public InetAddress getLowerIp() {
        return lowerIp;
    }

    /**
     * Utility method to transform the Ip Address in bytes in a number value
     * @param ip the IP te be converted
     * @return the converted IP in a BigInteger value
     */
    private BigInteger ipToLong(InetAddress ip) {

        BigInteger bigInteger = new BigInteger("0");
        byte[] octets = ip.getAddress();

        for (byte octet : octets) {
            bigInteger = bigInteger.shiftLeft(SHIFT_INDEX);//make room for the next octet
            bigInteger = bigInteger.xor(new BigInteger((octet & HEX_INDEX) + ""));//add the octet as an unsigned value
        }

        return bigInteger;
    }

    /**
     * Check if the client ip is between the right range
     *
     * @param ipAddress the ip address of the client.
     * @return true if the ip address match a 'value' in the range.
     */
    public boolean isIpRange(InetAddress ipAddress) {
        if (ipAddress != null && lowerIp != null) {
            BigInteger ipLo = ipToLong(lowerIp);
            BigInteger ipHi = ipToLong(higherIp);
            BigInteger ipAddressLong = ipToLong(ipAddress);

            // Both bounds are inclusive. A null address, or a mask with no bounds, is never in range.
            return (ipAddressLong.compareTo(ipLo) >= 0 && ipAddressLong.compareTo(ipHi) <= 0);
        }

        return false;
    }
}
