/*
 * Splits a slash path into parent and last element after dropping one trailing slash, so "a/b/"
 * gives ("a", "b") and "/x" gives ("", "x").
 */
package com.daltetra.dip.utils;

/**
 * Slash-separated paths.
 */
public class PathUtils {
    /** The parent of the path ("" at the top) and its last element: "a/b/c.txt" gives ("a/b", "c.txt"). */
    public static Pair<String, String> splitBasename(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int i = p.lastIndexOf('/');
        return i < 0 ? new Pair<>("", p) : new Pair<>(p.substring(0, i), p.substring(i + 1));
    }
}
