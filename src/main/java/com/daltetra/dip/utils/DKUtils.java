/*
 * Assorted helpers for class loading, running commands, reading the ends of logs and files, and
 * guessing content types. SmartLogTailBuilder keeps a bounded window of lines fed from a running
 * command and hands out copies of it. execAndGetResults runs a command to completion and collects
 * its exit code and both outputs.
 */
package com.daltetra.dip.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;

/**
 * Small helpers.
 */
public class DKUtils {
    /** Initializes the class now (runs its static blocks) if not yet done. */
    public static void forceInit(Class<?> clazz) {
        try {
            // true asks for initialization, and using the class's own loader keeps a second copy
            // from being loaded under another loader.
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Wrapped so that callers need not catch a checked exception for a class they already
            // hold.
            throw new IllegalStateException(e);
        }
    }

    /** Collects the lines of a running command's log, keeping only the last ones. */
    public static class SmartLogTailBuilder {
        /**
         * Cap on the lines kept; the oldest are dropped first.
         */
        private static final int MAX_LINES = 1000;
        private final Deque<String> lines = new ArrayDeque<>();
        /**
         * Set once any line has been dropped, so readers can tell that the tail is not the full
         * log.
         */
        private boolean truncated;

        public synchronized void appendLine(String line) {
            // Limit -1 keeps trailing empty parts, so a\nb\n adds a, b and an empty line.
            for (String l : line.split("\n", -1)) {
                // Dropping before adding keeps at most MAX_LINES; the 1001st line pushes out the
                // 1st.
                if (lines.size() == MAX_LINES) {
                    lines.removeFirst();
                    truncated = true;
                }
                lines.addLast(l);
            }
        }

        public synchronized SmartLogTail get() {
            SmartLogTail tail = new SmartLogTail();
            // A copy, so the snapshot stays fixed while more lines arrive.
            tail.lines = new ArrayList<>(lines);
            tail.truncated = truncated;
            return tail;
        }
    }

    /** The exit code and outputs of a command. */
    public static class ExecutionResults {
        public int rv;
        public String out;
        public String err;
    }

    /** Runs the command to its end, without input, and gives its exit code and outputs. */
    public static ExecutionResults execAndGetResults(List<String> command) throws IOException, InterruptedException {
        File err = File.createTempFile("exec", ".err");
        try {
            // Standard input comes from /dev/null, so the command never waits for input. Standard
            // error goes to a temp file, so it can fill up without being read while stdout is read
            // here.
            Process p = new ProcessBuilder(command).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectError(err).start();
            ExecutionResults r = new ExecutionResults();
            // stdout is read to its end before waitFor, so a command that writes much output
            // cannot block on a full pipe.
            r.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            r.rv = p.waitFor();
            // Read after waitFor, once the command has stopped writing to the file.
            r.err = Files.readString(err.toPath());
            return r;
        } finally {
            // The temp file is deleted on every path, including when the command fails to start.
            err.delete();
        }
    }

    public static boolean isOsWindows() {
        // The empty default avoids a null when the property is missing.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** The last lines of the text file, at most maxLines. */
    public static List<String> tailFile(File f, int maxLines) throws IOException {
        Deque<String> lines = new ArrayDeque<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            for (String l = br.readLine(); l != null; l = br.readLine()) {
                // Keeps a sliding window: with maxLines 3 and lines a to e, the deque ends as c,
                // d, e.
                if (lines.size() == maxLines) lines.removeFirst();
                lines.addLast(l);
            }
        }
        return new ArrayList<>(lines);
    }

    /** The content type of the file from the system, else from its name, else application/octet-stream. */
    public static String probeContentTypeWithFallback(File f) {
        String type = null;
        try {
            // Depends on the platform's detectors and may return null, which falls through to the
            // guess from the name.
            type = Files.probeContentType(f.toPath());
        } catch (IOException ignored) {
        }
        return type != null ? type : guessMimeTypeFromExtension(f.getName());
    }

    /** A formatter of dates in the pattern, in the server's time zone. */
    public static DateTimeFormatter getDateFormatter(String pattern) {
        // No zone is set on the formatter, so formatting uses Joda's default zone.
        return DateTimeFormat.forPattern(pattern);
    }

    /** The content type of a file of that name, else application/octet-stream. */
    public static String guessMimeTypeFromExtension(String fileName) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type != null ? type : "application/octet-stream";
    }
}
