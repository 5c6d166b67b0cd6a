/*
 * Starts a fresh kernel process for each request. It writes the request's JSON to the process's
 * standard input and closes it, reads all of its standard output as one JSON answer, and keeps
 * standard error in a temporary log whose last 2000 characters explain a failure. getCommand reads
 * the command from the general settings on each call. getScriptFile picks the Python file out of
 * that same command.
 */
package com.daltetra.dip.analysis.ml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Runs the Python ML kernel: one process per call, the request as JSON on its standard input, the answer as JSON
 * on its standard output. The command is the general setting {@code mlKernelCommand}, by default
 * {@code python3 <install dir>/stubs/ml_kernel.py}. An answer with an {@code error} fails the call with it.
 */
public class MLKernel {
    static DKULogger logger = DKULogger.getLogger("dku.ml.kernel");

    public static List<String> getCommand() {
        // The settings are read on every call, so a changed command applies to the next request.
        String cmd = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().mlKernelCommand;
        if (StringUtils.isBlank(cmd)) {
            return List.of("python3", new File(ApplicationConfigurator.getInstallFolder(), "stubs/ml_kernel.py").getAbsolutePath());
        }
        // The setting is split at runs of whitespace, with no quoting; for example "python3
        // /opt/k.py -u" gives three arguments. The list is mutable, unlike the default one.
        return new ArrayList<>(List.of(cmd.trim().split("\\s+")));
    }

    /** The Python file of the kernel (its scoring code goes in Python exports); fails when the command names none. */
    public static File getScriptFile() {
        for (String part : getCommand()) {
            // The first argument that ends in .py and names an existing file wins.
            if (part.endsWith(".py") && new File(part).isFile()) return new File(part);
        }
        throw new IllegalStateException("The ML kernel command names no Python file: " + getCommand());
    }

    /** Sends the request (its {@code op} names what to do) and answers the kernel's JSON answer. */
    public static JsonObject run(JsonObject request) throws IOException, InterruptedException {
        File errFile = File.createTempFile("ml-kernel", ".log");
        try {
            // Standard error goes to a file so the process never blocks on a full error pipe while
            // output is being read.
            Process p = new ProcessBuilder(getCommand()).redirectError(errFile).start();
            // Closing standard input after the write tells the kernel the request is complete.
            try (OutputStream os = p.getOutputStream()) {
                os.write(JSON.json(request).getBytes(StandardCharsets.UTF_8));
            }
            // All output is read before waitFor, so a large answer can't fill the pipe and stall
            // the process.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int rc = p.waitFor();
            // A zero exit with no output counts as a failure too, and it is reported with the tail
            // of the error log.
            if (rc != 0 || out.isBlank()) {
                String err = StringUtils.right(Files.readString(errFile.toPath()), 2000);
                throw new IOException("ML kernel failed (exit code " + rc + "): " + err);
            }
            JsonObject ret = JsonParser.parseString(out).getAsJsonObject();
            // An answer that holds an error field fails the call with that message, even when the
            // exit code was 0.
            if (ret.has("error")) throw new IllegalStateException(ret.get("error").getAsString());
            return ret;
        } finally {
            // The log is deleted on every path, including failures; a failed delete is only
            // logged.
            if (!errFile.delete()) logger.warn("Could not delete " + errFile);
        }
    }
}
