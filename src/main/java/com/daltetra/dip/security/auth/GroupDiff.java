/*
 * Collects field changes as "before -> after" strings in insertion order. Adding a field again
 * replaces its entry, and null values print as "null".
 */
package com.daltetra.dip.security.auth;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an edit changed on a group: per field, the value before and after.
 */
public class GroupDiff {
    private final Map<String, String> diff = new LinkedHashMap<>();

    public void add(String field, Object before, Object after) {
        diff.put(field, before + " -> " + after);
    }

    public Map<String, String> getDiff() {
        return diff;
    }
}
