/*
 * Holds counts of a project's monitored datasets by last outcome, together with the number of
 * enabled rules and the date of the latest rule run.
 */
package com.daltetra.dip.unifiedmonitoring.project;

/**
 * The data quality of a project's monitored datasets: how many had each last outcome, and their enabled rules.
 */
public class ProjectDataQualityDTO {
    public boolean hasDataset;
    public long lastRunRuleDate;
    public int activeRules;
    public long emptyCount;
    public long errorCount;
    public long warningCount;
    public long okCount;

    /**
     * Arguments are stored as given, with no check that the counts agree with hasDataset.
     */
    public ProjectDataQualityDTO(boolean hasDataset, long lastRunRuleDate, int activeRules, long emptyCount, long errorCount, long warningCount, long okCount) {
        this.hasDataset = hasDataset;
        this.lastRunRuleDate = lastRunRuleDate;
        this.activeRules = activeRules;
        this.emptyCount = emptyCount;
        this.errorCount = errorCount;
        this.warningCount = warningCount;
        this.okCount = okCount;
    }
}
