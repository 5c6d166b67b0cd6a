/*
 * Resolves the log files of jobs and their activities under the data directory, checking every
 * caller-supplied name segment with safe(). It also lists the instance logs by walking run/ and
 * reads the tail of one of them. getLogContent opens only a name that listLogs returned, so the
 * requested name is checked against the listing before any file is read.
 */
package com.daltetra.dip.server.services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;

/**
 * Where the logs of jobs are: {@code jobs/<KEY>/<jobId>/output.log} in the data directory for the
 * job, {@code activities/<activityId>.log} beside it for each activity. The logs of the instance are
 * the files of {@code run/} named {@code *.log} (and their rolled copies {@code *.log.<date>}):
 * {@code backend.log}, {@code audit/audit.log}, the webapp backends' {@code webapps/<KEY>/<id>/backend.log}.
 */
@Service
public class LogsService {
    public static File getJobDir(String projectKey, String jobId) {
        // Both segments go through safe(), so neither can climb out of the jobs folder.
        return ApplicationConfigurator.getFile("jobs", safe(projectKey), safe(jobId));
    }

    public static File getOutputDotLogFile(String projectKey, String jobId) {
        return new File(getJobDir(projectKey, jobId), "output.log");
    }

    public static File getActivityLogFile(String projectKey, String jobId, String activityId) {
        // Only the activity id is added here, and it is checked too.
        return new File(getJobDir(projectKey, jobId), "activities/" + safe(activityId) + ".log");
    }

    /** The name, if it can only name a file in its folder. */
    private static String safe(String name) {
        // The first character must be a letter, digit or underscore, and dots and hyphens may
        // follow. For example, "job_1.2" passes, while "..", ".x", "a/b" and null are refused.
        if (name == null || !name.matches("[A-Za-z0-9_][A-Za-z0-9_.\\-]*")) throw new IllegalArgumentException("Invalid name '" + name + "'");
        return name;
    }

    /** The content of an instance log is its last bytes, up to this many. */
    static final int MAX_LOG_CONTENT = 2 * 1024 * 1024;

    public static class LogDesc {
        /** The path under {@code run/}. */
        public String name;
        /**
         * The file length in bytes, taken when the log is listed.
         */
        public long totalSize;
        public long lastModified;
        /** Only when one log is read: its last {@link #MAX_LOG_CONTENT} bytes. */
        public String content;
        /**
         * True when the file is longer than MAX_LOG_CONTENT and only its tail was read.
         */
        public boolean truncated;
    }

    public List<LogDesc> listLogs() throws IOException {
        Path run = ApplicationConfigurator.getFile("run").toPath();
        // A missing run folder gives an empty list rather than an error.
        if (!Files.isDirectory(run)) return List.of();
        try (Stream<Path> files = Files.walk(run)) {
            // A file name matches when it ends in ".log" or has ".log." followed by more
            // characters. Sorting by path keeps the order stable between calls.
            return files.filter(f -> Files.isRegularFile(f) && f.getFileName().toString().matches(".*\\.log(\\..+)?"))
                    .sorted().map(f -> describe(run, f)).collect(Collectors.toList());
        }
    }

    /** The log of that name, as listed; a name of no listed log is not found. */
    public LogDesc getLogContent(String name) throws IOException {
        // The name must equal a listed relative path with '/' separators; anything else is
        // reported as not found.
        LogDesc desc = listLogs().stream().filter(d -> d.name.equals(name)).findFirst()
                .orElseThrow(() -> new FileNotFoundException("No log " + name));
        try (RandomAccessFile f = new RandomAccessFile(ApplicationConfigurator.getFile("run", name), "r")) {
            // For example, a 3 MiB file gives a start of 1 MiB and reads the last 2 MiB. Any file
            // no larger than MAX_LOG_CONTENT starts at 0.
            long start = Math.max(0, f.length() - MAX_LOG_CONTENT);
            // The length read is never more than MAX_LOG_CONTENT, so the cast to int cannot
            // overflow.
            byte[] bytes = new byte[(int) (f.length() - start)];
            f.seek(start);
            f.readFully(bytes);
            // Starting at a byte offset may cut a multi-byte character, and its leftover bytes
            // decode as replacement characters.
            desc.content = new String(bytes, StandardCharsets.UTF_8);
            desc.truncated = start > 0;
        }
        return desc;
    }

    private static LogDesc describe(Path run, Path f) {
        LogDesc d = new LogDesc();
        // Windows separators become '/', so listed names, and the lookup in getLogContent, look
        // the same on every platform.
        d.name = run.relativize(f).toString().replace(File.separatorChar, '/');
        File file = f.toFile();
        d.totalSize = file.length();
        d.lastModified = file.lastModified();
        return d;
    }
}
