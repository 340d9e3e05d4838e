/*
 * Hashes a string's UTF-8 bytes with MD5 and spells the digest as hex.
 */
package com.meldatra.house.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests.
 */
public final class Md5Util {

    private Md5Util() {
    }

    /**
     * The MD5 of the UTF-8 bytes of s as 32 lowercase hex digits.
     */
    public static String md5Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask turns the signed byte into 0–255, so -1 prints as "ff" and not as a
                // sign-extended value, and %02x pads 0x0a to "0a", keeping 16 bytes at exactly 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
