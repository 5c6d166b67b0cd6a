/*
 * Holds one model version's computed monitoring result as a plain object with public fields. The
 * computation service fills the identity fields, adds one EvaluationStoreStatus for each store
 * that evaluated the version, and folds each store's outcome into status with worst.
 */
package com.daltetra.dip.unifiedmonitoring;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;

/**
 * The monitoring status of a model version: per evaluation store that evaluated it, its latest evaluation and the
 * outcome of the checks last run on it; overall, the worst of these outcomes (EMPTY when none was checked).
 */
public class ModelStatus {
    /**
     * One store's entry; stores with no evaluation of the version get no entry at all.
     */
    public static class EvaluationStoreStatus {
        public String mesId;
        public String mesName;
        public String evaluationId;
        public long evaluationDate;
        /**
         * The computation service replaces this empty default with the evaluation's own metrics
         * map rather than copying into it.
         */
        public Map<String, Double> metrics = new LinkedHashMap<>();
        /**
         * Stays EMPTY when the evaluation has no checks report file.
         */
        public CheckOutcome outcome = CheckOutcome.EMPTY;
    }

    public String fullModelId;
    public String projectKey;
    public String savedModelId;
    public String versionId;
    public CheckOutcome status = CheckOutcome.EMPTY;
    /**
     * Wall-clock milliseconds, taken when the status is built.
     */
    public long computedOn;
    public List<EvaluationStoreStatus> evaluationStores = new ArrayList<>();
}
