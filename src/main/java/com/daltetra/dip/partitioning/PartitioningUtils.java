/*
 * Encodes a partition value as a single path segment: it applies form-URL encoding in UTF-8 and
 * then adjusts the result into percent-encoding.
 */
package com.daltetra.dip.partitioning;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Partition ids in paths.
 */
public class PartitioningUtils {
    /** The id as one path segment: characters other than letters, digits, '-', '_' and '.' are %-encoded. */
    public static String encode(String id) {
        // URLEncoder writes a space as '+' and leaves '*' alone, so both are rewritten afterwards;
        // a literal '+' in the input was already turned into %2B, so it is not affected. For
        // example, "a b*" gives "a%20b%2A".
        String e = URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A");
        // URLEncoder leaves dots alone, so a bare "." or ".." would name the current or the parent
        // folder; they become %2E and %2E%2E, while longer values such as "..." stay unchanged.
        return e.equals(".") || e.equals("..") ? e.replace(".", "%2E") : e;
    }
}
