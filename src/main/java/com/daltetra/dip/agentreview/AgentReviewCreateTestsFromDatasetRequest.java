/*
 * Names the dataset columns read when each row becomes a test; they default to query and
 * reference.
 */
package com.daltetra.dip.agentreview;

/**
 * Which columns of the dataset's rows make the tests: one test a row.
 */
public class AgentReviewCreateTestsFromDatasetRequest {
    public String queryColumn = "query";
    /** Null or absent column: no expected answer. */
    public String referenceColumn = "reference";
}
