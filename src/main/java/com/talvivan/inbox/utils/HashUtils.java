/*
 * Computes the MD5 digest of a string's UTF-8 bytes as lowercase hexadecimal text.
 */
package com.talvivan.inbox.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    public static String md5(String text) {
        String hash = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < digest.length; ++i) {
                // OR-ing with 0x100 forces three hex digits, so substring(1,3) keeps two with any
                // leading zero: byte 0x0A gives "10a", then "0a".
                sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1,3));
            }
            hash = sb.toString();
        } catch (NoSuchAlgorithmException e) {}
        // Null if the MD5 algorithm is unavailable.
        return hash;
    }
}
