/*
 * Key and data are both encoded as UTF-8, and each byte of the 32-byte digest becomes two hex
 * digits, so the result is always 64 characters.
 */
package com.valrirel.pysandroid.utilities;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request data for the x-ssm-signature header.
 */
public class HmacAuthentication {

    // HMAC-SHA256 of data under key, as lower-case hex
    public static String calculateHMAC(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including an unknown algorithm, becomes an unchecked exception, so
            // callers need no try block.
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }
}
