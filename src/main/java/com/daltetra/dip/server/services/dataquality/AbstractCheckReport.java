/*
 * Plain holders, with public fields, for the result of a run of checks: the partition, the start
 * time, the overall outcome and the list of rule results. DataQualityRulesLaunchService fills a
 * DataQualityRulesComputationReport by folding each rule's outcome into the overall one with
 * worst.
 */
package com.daltetra.dip.server.services.dataquality;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;

/**
 * What a run of checks gave.
 */
public abstract class AbstractCheckReport {
    public String partition;
    /**
     * For data-quality runs, set in milliseconds since the epoch when the run starts, before any
     * rule is evaluated.
     */
    public long time;
    /** The worst outcome of the results; EMPTY when nothing ran. */
    public CheckOutcome outcome = CheckOutcome.EMPTY;

    /** The result of one rule: its outcome, why, and the value it checked. */
    public static class RuleResult {
        public String ruleId;
        public String name;
        public String type;
        public CheckOutcome outcome;
        public String message;
        /**
         * Kept as text. judgeRange parses it as a double, and null means there was nothing to
         * check.
         */
        public String value;
    }

    /** A run of data-quality rules on one partition of a dataset. */
    public static class DataQualityRulesComputationReport extends AbstractCheckReport {
        public List<RuleResult> results = new ArrayList<>();
    }

    /** A run of checks on the metrics of one evaluation (the partition) of a model evaluation store. */
    public static class MetricsCheckReport extends AbstractCheckReport {
        public List<RuleResult> results = new ArrayList<>();
    }
}
