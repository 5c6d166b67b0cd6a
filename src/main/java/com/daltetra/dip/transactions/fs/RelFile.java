package com.daltetra.dip.transactions.fs;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import com.daltetra.dip.ApplicationConfigurator;

/**
 * A path relative to the data directory, with '/' separators.
 */
public class RelFile {
    private final String path;

    private RelFile(String path) {
        this.path = path;
    }

    /** The path of the segments joined with '/'. */
    public RelFile(String first, String... more) {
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
        boolean inside = base.isEmpty() ? !p.isEmpty() && !p.equals("..") && !p.startsWith("../") : p.startsWith(base + "/");
        if (!inside) throw new IllegalArgumentException("Path outside of its folder: " + child);
        return r;
    }

    /** Appends the path as given: ".." segments are kept, so the result may lie outside this one. */
    public RelFile appendPath_withoutDirectoryTraversalCheck(String child) {
        if (child == null || child.isEmpty()) return this;
        return new RelFile(path + "/" + child);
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
        for (String p : path.replace('\\', '/').split("/")) {
            if (p.isEmpty() || p.equals(".")) continue;
            if (p.equals("..") && !parts.isEmpty() && !parts.peekLast().equals("..")) parts.removeLast();
            else parts.addLast(p);
        }
        return String.join("/", parts);
    }

    /** Whether this path lies inside the other one, and is not the other one itself. */
    public boolean isStrictChildOf(RelFile other) {
        return normalized().startsWith(other.normalized() + "/");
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
}
