/*
 * Computes an HMAC-SHA256 over UTF-8 text and returns it in Base64; its name and version become
 * the SignatureMethod and SignatureVersion of a signed request.
 */
package com.midanor.uim.utils.auth;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 signer, SignatureHelper's default.
 */
public class ShaHmac256 implements ISigner {
    private static final String ALGORITHM_NAME = "HmacSHA256";

    @Override
    public String getSignerName() {
        return "HMAC-SHA256";
    }

    @Override
    public String getSignerVersion() {
        return "1.0";
    }

    /**
     * Returns the Base64 of the HMAC-SHA256 of the UTF-8 bytes of stringToSign, keyed with the
     * UTF-8 bytes of accessKeySecret.
     */
    @Override
    public String signString(String stringToSign, String accessKeySecret) throws InvalidKeyException, IllegalStateException {
        try {
            // A new Mac is created on each call, so no state is kept between calls.
            Mac mac = Mac.getInstance(ALGORITHM_NAME);
            mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), ALGORITHM_NAME));
            byte[] signData = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
            // The 32-byte digest always gives 44 Base64 characters ending in one '='.
            return Base64.getEncoder().encodeToString(signData);
        } catch (NoSuchAlgorithmException e) {
            // Only the missing-algorithm case is turned into an unchecked exception; a bad key
            // still throws InvalidKeyException.
            throw new IllegalStateException(e.toString());
        }
    }
}
