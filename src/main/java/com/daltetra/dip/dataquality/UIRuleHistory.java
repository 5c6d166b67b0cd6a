/*
 * Holds the request and reply shapes of a rule-history page: PageFilters selects the results, and
 * RuleHistoryPoint carries one result with its outcome, message, origin and partition.
 */
package com.daltetra.dip.dataquality;

import java.util.List;

import com.daltetra.dip.metrics.checks.AbstractCheckContext;

/**
 * The history of a dataset's rule results, a page at a time.
 */
public class UIRuleHistory {
    /** Which results: a page of them, between two times (-1: no bound), of some rules (null: all). */
    public static class PageFilters {
        public int page;
        public int resultsPerPage;
        public long minTimestamp;
        public long maxTimestamp;
        public List<String> rules;

        /**
         * rules is left null here, meaning all rules, unless it is set afterwards.
         */
        public PageFilters(int page, int resultsPerPage, long minTimestamp, long maxTimestamp) {
            this.page = page;
            this.resultsPerPage = resultsPerPage;
            this.minTimestamp = minTimestamp;
            this.maxTimestamp = maxTimestamp;
        }
    }

    /** One result of one rule. */
    public static class RuleHistoryPoint {
        public String id;
        public String displayName;
        public AbstractCheckContext.CheckOutcome outcome;
        public String message;
        public DataQualityRunOrigin runOrigin;
        public long computationTime;
        public String partition;
    }
}
