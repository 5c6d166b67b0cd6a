/*
 * Holds one stored test of an agent review: its project and review, the query, an optional
 * reference answer, and who created it and when.
 */
package com.daltetra.dip.agentreview;

/**
 * A question put to the agent in the runs of a review, with the answer expected (optional).
 */
public class AgentReviewTest {
    public String id;
    public String projectKey;
    public String agentReviewId;
    public String query;
    public String reference;
    public String createdBy;
    public long createdOn;
    public long lastModifiedOn;
}
