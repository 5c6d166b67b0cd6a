/*
 * Counts the rows written to the dataset, one per exported test.
 */
package com.daltetra.dip.agentreview;

public class AgentReviewExportTestsToDatasetResult {
    public long nbRows;
}
