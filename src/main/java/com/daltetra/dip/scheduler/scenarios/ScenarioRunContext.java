/*
 * Maps a run's project key, scenario id, run id and step id to its log files, and appends
 * timestamped lines to them. Every name passes through safe before it becomes a path part, so each
 * one becomes exactly one folder or file name under the data directory.
 */
package com.daltetra.dip.scheduler.scenarios;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.utils.DKULogger;

/**
 * Where a scenario run keeps its logs: {@code scenarios/<KEY>/<scenarioId>/<runId>/} in the data
 * directory, with the run's {@code output.log} and one {@code steps/<stepId>.log} per step run.
 */
public class ScenarioRunContext {
    static DKULogger logger = DKULogger.getLogger("dku.scenarios");

    public static File getRunDir(String projectKey, String scenarioId, String runId) {
        return ApplicationConfigurator.getFile("scenarios", safe(projectKey), safe(scenarioId), safe(runId));
    }

    public static File getRunLogFile(String projectKey, String scenarioId, String runId) {
        return new File(getRunDir(projectKey, scenarioId, runId), "output.log");
    }

    public static File getStepLogFile(String projectKey, String scenarioId, String runId, String stepId) {
        return new File(getRunDir(projectKey, scenarioId, runId), "steps/" + safe(stepId) + ".log");
    }

    /** The run's log for a blank step id, else the log of the step's run; null when the step did not run. */
    public static File getLogFile(ScenariosService.ScenarioRunDetails details, String stepId) {
        ScenarioRun run = details.scenarioRun;
        // isBlank treats null, empty and whitespace-only ids alike.
        if (StringUtils.isBlank(stepId)) return getRunLogFile(run.projectKey, run.scenarioId, run.runId);
        for (StepRun sr : details.stepRuns) {
            // The first step run with that id wins, and its own getLogFile names the file.
            if (stepId.equals(sr.step.id)) return sr.getLogFile();
        }
        return null;
    }

    /** Appends a line to the log file, with the time. */
    public static void log(File f, String line) {
        try {
            // Folders are created on every call, so the first line of a new step log needs no
            // setup.
            Files.createDirectories(f.getParentFile().toPath());
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
            // the time is in the server's default zone.
            String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line + "\n";
            Files.writeString(f.toPath(), stamped, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Write errors are logged, not thrown, so a failing log never fails the run.
            logger.warn("Cannot write log " + f, e);
        }
    }

    /** The name, if it can only name a file in its folder. */
    private static String safe(String name) {
        // A leading dot rejects . and .. as well as hidden names: ../x and .x fail, while a.b
        // passes.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw new IllegalArgumentException("Invalid name: " + name);
        }
        return name;
    }
}
