/*
 * Builds IllegalArgumentExceptions for bad input from a caller. The factory methods return the
 * exception for the caller to throw, while checkNotEmpty throws one itself.
 */
package com.daltetra.dip.utils;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the exceptions that report a caller's mistake (HTTP 400).
 */
public class ErrorContext {
    public static IllegalArgumentException iae(String message) {
        return new IllegalArgumentException(message);
    }

    public static IllegalArgumentException iae(String message, Throwable cause) {
        return new IllegalArgumentException(message, cause);
    }

    public static IllegalArgumentException iaef(String fmt, Object... args) {
        return new IllegalArgumentException(String.format(fmt, args));
    }

    public static void checkNotEmpty(String value, String what) {
        // isEmpty is true for null and for a zero-length string, so checkNotEmpty(null, "name")
        // throws with the message Empty or missing name.
        if (StringUtils.isEmpty(value)) throw iaef("Empty or missing %s", what);
    }
}
