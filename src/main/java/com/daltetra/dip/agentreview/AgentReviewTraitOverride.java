/*
 * Holds one manual outcome for a trait, keyed by project, review, run, result and trait ids, with
 * its comment, author and timestamps.
 */
package com.daltetra.dip.agentreview;

/**
 * A person's verdict on one trait of a result, replacing the judge's.
 */
public class AgentReviewTraitOverride {
    public String id;
    public String projectKey;
    public String resultId;
    public String agentReviewId;
    public String runId;
    public String traitId;
    public AgentReviewResult.Outcome outcome;
    public String comment;
    public String author;
    public long createdOn;
    public long lastModifiedOn;
}
