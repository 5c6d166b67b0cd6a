/*
 * Saved when it starts, after every test and at the end, so nbDone and nbPassed show progress
 * while the status is RUNNING.
 */
package com.daltetra.dip.agentreview;

import java.util.ArrayList;
import java.util.List;

/**
 * One pass of a review: its tests put to the agent and the answers judged on the review's traits (as they
 * were when the run started), in a background task.
 */
public class AgentReviewRun {
    public enum Status { RUNNING, DONE, FAILED, ABORTED }

    public String id;
    public String projectKey;
    public String agentReviewId;
    public String name;
    /**
     * RUNNING until the run task ends, then DONE, FAILED or ABORTED. abortRun also sets ABORTED
     * when no thread is left for a running run.
     */
    public Status status;
    public String agentId;
    public String judgeLLMId;
    public List<String> testIds = new ArrayList<>();
    public List<AgentReviewTrait> traits = new ArrayList<>();
    /** The run this one runs again, if any. */
    public String rerunOf;
    public String futureId;
    public String createdBy;
    public long startedOn;
    public long endedOn;
    public int nbTests;
    public int nbDone;
    public int nbPassed;
    public String error;
}
