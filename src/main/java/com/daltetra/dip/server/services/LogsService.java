package com.daltetra.dip.server.services;

import java.io.File;

import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;

/**
 * Where the logs of jobs are: {@code jobs/<KEY>/<jobId>/output.log} in the data directory for the
 * job, {@code activities/<activityId>.log} beside it for each activity.
 */
@Service
public class LogsService {
    public static File getJobDir(String projectKey, String jobId) {
        return ApplicationConfigurator.getFile("jobs", safe(projectKey), safe(jobId));
    }

    public static File getOutputDotLogFile(String projectKey, String jobId) {
        return new File(getJobDir(projectKey, jobId), "output.log");
    }

    public static File getActivityLogFile(String projectKey, String jobId, String activityId) {
        return new File(getJobDir(projectKey, jobId), "activities/" + safe(activityId) + ".log");
    }

    /** The name, if it can only name a file in its folder. */
    private static String safe(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_][A-Za-z0-9_.\\-]*")) throw new IllegalArgumentException("Invalid name '" + name + "'");
        return name;
    }
}
