package com.daltetra.dip.utils;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * Small helpers.
 */
public class DKUtils {
    /** Collects the lines of a running command's log, keeping only the last ones. */
    public static class SmartLogTailBuilder {
        private static final int MAX_LINES = 1000;
        private final Deque<String> lines = new ArrayDeque<>();
        private boolean truncated;

        public synchronized void appendLine(String line) {
            for (String l : line.split("\n", -1)) {
                if (lines.size() == MAX_LINES) {
                    lines.removeFirst();
                    truncated = true;
                }
                lines.addLast(l);
            }
        }

        public synchronized SmartLogTail get() {
            SmartLogTail tail = new SmartLogTail();
            tail.lines = new ArrayList<>(lines);
            tail.truncated = truncated;
            return tail;
        }
    }

    /** The content type of the file from the system, else from its name, else application/octet-stream. */
    public static String probeContentTypeWithFallback(File f) {
        String type = null;
        try {
            type = Files.probeContentType(f.toPath());
        } catch (IOException ignored) {
        }
        if (type == null) type = URLConnection.guessContentTypeFromName(f.getName());
        return type != null ? type : "application/octet-stream";
    }

    /** The content type of a file of that name, else application/octet-stream. */
    public static String guessMimeTypeFromExtension(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type != null ? type : "application/octet-stream";
    }
}
