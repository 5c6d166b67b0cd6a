/*
 * Builds random strings of letters and digits from one SecureRandom shared by all callers.
 */
package com.daltetra.dip.util;

import java.security.SecureRandom;

/**
 * Random identifiers and secrets.
 */
public class SecretKeyGenerator {
    private static final SecureRandom random = new SecureRandom();
    /**
     * There are 62 symbols, so each character carries about 5.95 bits and a 16-character string
     * about 95 bits.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** A random string of letters and digits of the given length. */
    public static String generate(int length) {
        StringBuilder sb = new StringBuilder(length);
        // nextInt(62) picks each symbol with equal chance, independently for each position.
        for (int i = 0; i < length; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return sb.toString();
    }

    /** A short random identifier (16 letters and digits). */
    public static String generateSmall() {
        return generate(16);
    }
}
