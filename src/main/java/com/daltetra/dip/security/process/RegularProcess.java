/*
 * Wraps a ProcessBuilder: the constructor sets the working folder and empty input, start launches
 * it and logs pid, process type, caller, project and command, and the stream, wait and kill
 * methods act on the started process. start must run first, since the others use the process it
 * sets.
 */
package com.daltetra.dip.security.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

/**
 * A child process started for a caller in a project, in a working folder, without its standard input.
 */
public class RegularProcess {
    private static final DKULogger logger = DKULogger.getLogger("dku.process");
    private final ProcessBuilder pb;
    private final GeneralSettingsDAO.CGrouppableProcessType processType;
    private final AuthCtx authCtx;
    private final String projectKey;
    private Process process;

    public RegularProcess(ProcessBuilder pb, File cwd, GeneralSettingsDAO.CGrouppableProcessType processType, AuthCtx authCtx, String projectKey) {
        // The given builder itself is changed, not copied; input from /dev/null makes a child that
        // reads stdin see end of file at once instead of waiting.
        this.pb = pb.directory(cwd).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        this.processType = processType;
        this.authCtx = authCtx;
        this.projectKey = projectKey;
    }

    public void start() throws IOException {
        process = pb.start();
        logger.info("Started " + processType + " process " + process.pid() + " for " + authCtx.getIdentifier() + " in " + projectKey + ": " + pb.command());
    }

    public InputStream getInputStream() {
        return process.getInputStream();
    }

    public InputStream getErrorStream() {
        return process.getErrorStream();
    }

    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }

    /** Kills the process and the processes it started. */
    public void kill() {
        // Descendants are listed and killed before the process, since once it dies its children
        // are no longer reachable as its descendants.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
