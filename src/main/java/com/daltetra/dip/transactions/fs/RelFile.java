/*
 * A path of '/'-separated names, relative to the application's base folder. The raw text is kept
 * as given, and every query, comparison and hash uses a normalized form with "." removed and ".."
 * resolved. appendChildPath and isStrictChildOf use that form to keep a path inside a folder,
 * while the other append methods do not check.
 */
package com.daltetra.dip.transactions.fs;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import com.daltetra.dip.ApplicationConfigurator;

/**
 * A path relative to the data directory, with '/' separators.
 */
public class RelFile {
    /**
     * The text as given, returned by toString. getPath, equals and hashCode use normalized()
     * instead.
     */
    private final String path;

    private RelFile(String path) {
        this.path = path;
    }

    /** The path of the segments joined with '/'. */
    public RelFile(String first, String... more) {
        // For example, ("a", "b", "c") gives "a/b/c". With no further segments, first is used
        // alone.
        this(more.length == 0 ? first : first + "/" + String.join("/", more));
    }

    public static RelFile fromPath(String path) {
        return new RelFile(path);
    }

    /** A path of the config store (relative to {@code config/}). */
    public static RelFile global(String path) {
        return new RelFile(path);
    }

    /** Appends the path, which must stay inside this one. */
    public RelFile appendChildPath(String child) {
        RelFile r = appendPath_withoutDirectoryTraversalCheck(child);
        String base = normalized();
        String p = r.normalized();
        // For example, base "a" with child "../b" normalizes to "b", which does not start with
        // "a/", so it throws. An empty child returns this, equal to base, which also throws. An
        // empty base accepts any non-empty path that does not climb out with "..".
        boolean inside = base.isEmpty() ? !p.isEmpty() && !p.equals("..") && !p.startsWith("../") : p.startsWith(base + "/");
        if (!inside) throw new IllegalArgumentException("Path outside of its folder: " + child);
        return r;
    }

    /** Appends the path as given: ".." segments are kept, so the result may lie outside this one. */
    public RelFile appendPath_withoutDirectoryTraversalCheck(String child) {
        if (child == null || child.isEmpty()) return this;
        return new RelFile(path.isEmpty() ? child : path + "/" + child);
    }

    /** This path followed by the segments. */
    public RelFile append(String... segments) {
        RelFile r = this;
        for (String s : segments) r = r.appendPath_withoutDirectoryTraversalCheck(s);
        return r;
    }

    /** The path with "." and ".." segments resolved; a ".." above the root stays as a leading "..". */
    private String normalized() {
        Deque<String> parts = new ArrayDeque<>();
        // Backslashes count as separators, and empty segments from "//" or a leading '/' are
        // dropped. A leading '/' therefore does not make the path absolute.
        for (String p : path.replace('\\', '/').split("/")) {
            if (p.isEmpty() || p.equals(".")) continue;
            // ".." drops the previous name unless nothing or only ".." precedes it. For example,
            // "a/../../b" gives "../b".
            if (p.equals("..") && !parts.isEmpty() && !parts.peekLast().equals("..")) parts.removeLast();
            else parts.addLast(p);
        }
        return String.join("/", parts);
    }

    /** Whether this path lies inside the other one, and is not the other one itself. */
    public boolean isStrictChildOf(RelFile other) {
        String base = other.normalized();
        String p = normalized();
        // This uses the same rule as appendChildPath: inside the other path, but never equal to
        // it.
        return base.isEmpty() ? !p.isEmpty() && !p.equals("..") && !p.startsWith("../") : p.startsWith(base + "/");
    }

    public String getPath() {
        return normalized();
    }

    public File toFile() {
        return new File(ApplicationConfigurator.getBaseFolder(), normalized());
    }

    @Override
    public String toString() {
        return path;
    }

    /** The folder this path is in (the root for a single name); null for the root. */
    public RelFile getParent() {
        String n = normalized();
        if (n.isEmpty()) return null;
        int i = n.lastIndexOf('/');
        // For example, "a/b/c" gives "a/b", and "a" gives the root "".
        return fromPath(i < 0 ? "" : n.substring(0, i));
    }

    /** Whether this path is the other one or lies inside it. */
    public boolean isChildOf(RelFile other) {
        // Every path counts as inside the root.
        return normalized().equals(other.normalized()) || other.normalized().isEmpty() || isStrictChildOf(other);
    }

    /** This path without its first {@code n} names. */
    public RelFile skipHead(int n) {
        String[] parts = normalized().split("/");
        // The root splits into one empty name, so skipHead(0) of the root is still the root. When
        // n reaches the number of names, the result is the root.
        return fromPath(n >= parts.length ? "" : String.join("/", Arrays.copyOfRange(parts, n, parts.length)));
    }

    /** The number of names in the path; 0 for the root. */
    public int length() {
        String n = normalized();
        return n.isEmpty() ? 0 : n.split("/").length;
    }

    public boolean isRoot() {
        return normalized().isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses normalized text, so "a/./b" equals "a/b", and hashCode agrees with it.
        return o instanceof RelFile rf && rf.normalized().equals(normalized());
    }

    @Override
    public int hashCode() {
        return normalized().hashCode();
    }
}
