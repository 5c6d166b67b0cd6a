/*
 * Parses a raw Cookie header into a name-to-value map that keeps header order, without any
 * decoding of values.
 */
package com.daltetra.dip.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers on HTTP messages.
 */
public class ServletUtils {
    /** The cookies of a {@code Cookie} header value ({@code a=1; b="2"}), by name; the first of a repeated name wins. */
    public static Map<String, String> parseCookies(String header) {
        Map<String, String> cookies = new LinkedHashMap<>();
        if (header == null) return cookies;
        // Each part is one name=value pair; parts with no = or nothing before it are skipped, so
        // a=1; junk; =2 gives only a=1.
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String name = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            // Only one pair of enclosing quotes is removed, so "x" gives x; a value with a single
            // quote keeps it.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // putIfAbsent keeps the first value of a repeated name.
            cookies.putIfAbsent(name, value);
        }
        return cookies;
    }
}
