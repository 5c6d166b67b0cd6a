/*
 * Chooses which tests to export and which dataset columns receive their query and expected answer.
 * A column named id always gets the test id, and every other column gets null.
 */
package com.daltetra.dip.agentreview;

import java.util.List;

/**
 * The tests written (null: all of the review's) as rows of the dataset: its columns named {@code id},
 * {@code queryColumn} and {@code referenceColumn} get the test's id, query and expected answer.
 */
public class AgentReviewExportTestsToDatasetRequest {
    public List<String> testIds;
    public String queryColumn = "query";
    public String referenceColumn = "reference";
    /** After the dataset's rows, instead of them. */
    public boolean append;
}
