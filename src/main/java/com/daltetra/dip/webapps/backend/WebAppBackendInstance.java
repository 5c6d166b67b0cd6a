/*
 * Tracks one started backend process and reports on it. getState reads the live process and the
 * log file on every call, so it reflects an exit that happened since the last call. stop sets the
 * stopped flag before killing the process, so a later getState reports STOPPED rather than
 * CRASHED.
 */
package com.daltetra.dip.webapps.backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A webapp backend running as a local {@code python3} process, its output kept in a log file.
 */
public class WebAppBackendInstance {
    public final String projectKey;
    public final String webAppId;
    public final Process process;
    public final int port;
    /**
     * Taken when this object is built, in epoch milliseconds, and reported as the start time.
     */
    public final long startedOn = System.currentTimeMillis();
    private final File logFile;
    /**
     * Volatile because stop and getState may run on different threads; it is the only thing that
     * tells a deliberate stop from a crash.
     */
    private volatile boolean stopped;

    public WebAppBackendInstance(String projectKey, String webAppId, Process process, int port, File logFile) {
        this.projectKey = projectKey;
        this.webAppId = webAppId;
        this.process = process;
        this.port = port;
        this.logFile = logFile;
    }

    public static class BackendState {
        public String projectKey;
        public String webAppId;
        /** RUNNING, STOPPED (never started, or stopped), or CRASHED (exited by itself). */
        public String state;
        public Long pid;
        public Integer port;
        public Long startedOn;
        public Integer exitCode;
        /** The last lines of the backend's output; only for callers who may write the webapp. */
        public List<String> logTail;
    }

    public BackendState getState(boolean keepSensitiveInfo) throws IOException {
        BackendState s = new BackendState();
        s.projectKey = projectKey;
        s.webAppId = webAppId;
        // A dead process counts as STOPPED only if stop set the flag first; any other exit reads
        // as CRASHED.
        s.state = process.isAlive() ? "RUNNING" : stopped ? "STOPPED" : "CRASHED";
        s.pid = process.pid();
        s.port = port;
        s.startedOn = startedOn;
        // exitValue throws while the process is still running, hence the aliveness check.
        if (!process.isAlive()) s.exitCode = process.exitValue();
        if (keepSensitiveInfo && logFile.isFile()) {
            List<String> lines = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8);
            // Keeps at most the last 50 lines: 120 lines give subList(70, 120), and with 30 lines
            // max clamps the start to 0. The whole file is still read into memory first.
            s.logTail = lines.subList(Math.max(0, lines.size() - 50), lines.size());
        }
        return s;
    }

    public void stop() throws InterruptedException {
        stopped = true;
        // Descendants are signalled first, while the parent is still alive and its children can
        // still be reached through it.
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        // Allows up to 10 seconds for a graceful exit, then kills the process and waits with no
        // limit.
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
    }
}
