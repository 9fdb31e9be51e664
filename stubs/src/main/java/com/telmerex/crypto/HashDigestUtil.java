/*
 * Stand-in for the maker's crypto library, which cannot be had: written from its callers in this project.
 */
package com.telmerex.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed message digests.
 */
public final class HashDigestUtil {

    private HashDigestUtil() {
    }

    /**
     * @param key       the secret key
     * @param algorithm a MAC algorithm, such as HmacSHA256
     * @param data      the data to digest
     * @return the Base64 text of the MAC of data under key
     */
    public static String calculateDigest(String key, String algorithm, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        return java.util.Base64.getEncoder().encodeToString(mac.doFinal(data));
    }
}
