/*
 * A ConcurrentHashMap of fingerprint strings keyed by string, so clearCache may empty it while
 * other threads read or write it.
 */
package com.daltetra.dip.security.trust;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Fingerprints of trusted content (webapps, code), cached by object; trust comes with the webapps
 * area, so none is cached yet.
 */
@Service
public class FingerprintService {
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public void clearCache() {
        cache.clear();
    }
}
