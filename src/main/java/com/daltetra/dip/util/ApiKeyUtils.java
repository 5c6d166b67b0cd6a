/*
 * Compares a given API key secret with the stored one; stored secrets are kept as given rather
 * than hashed.
 */
package com.daltetra.dip.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Comparing API key secrets. The key store ({@code config/public-apikeys.json}) keeps each secret as
 * it was given, not a hash of it.
 */
public class ApiKeyUtils {
    /** Whether the store keeps hashes of the secrets instead of the secrets: it does not. */
    public static boolean useHashedApiKeys() {
        return false;
    }

    /** Whether the given secret is the stored one, compared in a time that does not depend on where they differ. */
    public static boolean compareKeySecret(String given, String stored) {
        // A missing secret on either side never matches.
        if (given == null || stored == null) return false;
        // Both sides are compared as UTF-8 bytes, and secrets of different lengths simply fail to
        // match.
        return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
    }
}
