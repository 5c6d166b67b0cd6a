/*
 * Records per-field changes as 'before -> after' strings, in the order the fields were first
 * added.
 */
package com.daltetra.dip.security.auth;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an edit changed on a user: per field, the value before and after (secrets and passwords only
 * named).
 */
public class UserDiff {
    private final Map<String, String> diff = new LinkedHashMap<>();

    public void add(String field, Object before, Object after) {
        // A second add for a field replaces its text but keeps its first position; nulls print as
        // null.
        diff.put(field, before + " -> " + after);
    }

    public Map<String, String> getDiff() {
        // Returns the live map, not a copy.
        return diff;
    }
}
