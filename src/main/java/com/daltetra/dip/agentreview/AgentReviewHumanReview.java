/*
 * Filed under its result, run and review ids; the last two are copied from the result when the
 * review is created.
 */
package com.daltetra.dip.agentreview;

/**
 * A person's review of one result: a rating and a comment.
 */
public class AgentReviewHumanReview {
    public String id;
    public String projectKey;
    public String resultId;
    public String agentReviewId;
    public String runId;
    public Integer rating;
    public String comment;
    public String author;
    public long createdOn;
    public long lastModifiedOn;
}
