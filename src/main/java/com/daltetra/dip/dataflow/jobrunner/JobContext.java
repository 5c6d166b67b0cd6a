package com.daltetra.dip.dataflow.jobrunner;

/**
 * The job an event of a flow object comes from.
 */
public class JobContext {
    public String projectKey;
    public String jobId;
    public String activity;
}
