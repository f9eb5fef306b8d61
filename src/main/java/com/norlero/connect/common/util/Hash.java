/*
 * Computes an HMAC-SHA256 of a UTF-8 string under a UTF-8 key and returns the 32-byte result as 64
 * lowercase hex characters, built by bytesToHex.
 */
package com.norlero.connect.common.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Hash {

    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    public static String hmacSha256(String key, String value) throws Exception {
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        byte[] hash = sha256_HMAC.doFinal(value.getBytes("UTF-8"));
        return new String(bytesToHex(hash));
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so both nibble lookups
            // index 0 to 15; 255 gives "ff".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
