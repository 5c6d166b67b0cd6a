/*
 * Reports the ids of the tests made from a dataset, in row order, and how many rows were skipped.
 */
package com.daltetra.dip.agentreview;

import java.util.ArrayList;
import java.util.List;

public class AgentReviewCreateTestsFromDatasetResult {
    public List<String> testIds = new ArrayList<>();
    /** Rows left out for an empty query. */
    public int nbSkippedRows;
}
