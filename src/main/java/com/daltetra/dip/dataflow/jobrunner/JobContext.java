/*
 * Names where work runs: a project key, a job id and an activity, all as plain public fields.
 */
package com.daltetra.dip.dataflow.jobrunner;

/**
 * Where a piece of work runs: its project, job and activity.
 */
public class JobContext {
    public String projectKey;
    public String jobId;
    public String activity;
}
