/*
 * Starts a run of data-quality rules on one partition as a background future and returns its
 * response. The calling thread picks the rules to run; the future thread profiles the partition
 * once, evaluates every chosen rule against that profile, folds the outcomes into the report and
 * hands the run to DataQualityService.saveRun. evaluate turns a rule type into a value and an
 * outcome. A bad parameter or an unknown type becomes an ERROR result for that rule and does not
 * fail the run.
 */
package com.daltetra.dip.server.services.dataquality;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * Runs data-quality rules on the rows of one partition of a dataset, in the background. Rule types:
 * {@code RecordCountInRangeRule}; {@code ColumnMinInRangeRule}, {@code ColumnMaxInRangeRule},
 * {@code ColumnAvgInRangeRule} (param {@code column}); ranges by {@code minimum}/{@code maximum} (ERROR
 * outside) and {@code softMinimum}/{@code softMaximum} (WARNING outside), each optional;
 * {@code ColumnNotEmptyRule} (param {@code column}: ERROR when a value is empty).
 */
@Service
public class DataQualityRulesLaunchService {
    static DKULogger logger = DKULogger.getLogger("dku.dataquality.launch");

    @Autowired private FutureService futureService;
    @Autowired private MetricsComputationService computationService;
    @Autowired private DataQualityService dataQualityService;

    /** How a run goes: who started it, what it stores, which rules it runs. */
    public static class RunOptions {
        public final DataQualityRunOrigin origin;
        public final boolean saveResults;
        public final boolean runDisabledRules;
        public final boolean updatePartitionStatus;
        public final boolean updateObjectStatus;
        public final boolean logResults;
        public final boolean onlyAutoRunRules;

        public RunOptions(DataQualityRunOrigin origin, boolean saveResults, boolean runDisabledRules, boolean updatePartitionStatus,
                boolean updateObjectStatus, boolean logResults, boolean onlyAutoRunRules) {
            this.origin = origin;
            this.saveResults = saveResults;
            this.runDisabledRules = runDisabledRules;
            this.updatePartitionStatus = updatePartitionStatus;
            this.updateObjectStatus = updateObjectStatus;
            this.logResults = logResults;
            this.onlyAutoRunRules = onlyAutoRunRules;
        }

        /**
         * A public API run saves results, skips disabled rules, updates partition and object
         * status, logs each result and ignores autoRun.
         */
        public static RunOptions fromPublicAPI() {
            return new RunOptions(new DataQualityRunOrigin.PublicAPI(), true, false, true, true, true, false);
        }
    }

    public FutureResponse<AbstractCheckReport.DataQualityRulesComputationReport> computeRulesOnSinglePartition(AuthCtx authCtx, Dataset dataset,
            List<DataQualityRule> rules, String partitionId, RunOptions options) throws InterruptedException {
        // Its result is not kept; any exception it throws for the partition id reaches the caller
        // before a thread is started.
        MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partitionId);
        List<DataQualityRule> toRun = new ArrayList<>();
        for (DataQualityRule r : rules) {
            // For example, a disabled rule marked autoRun is skipped unless runDisabledRules is
            // set. An enabled rule not marked autoRun is skipped only when onlyAutoRunRules is
            // set.
            if ((r.enabled || options.runDisabledRules) && (r.autoRun || !options.onlyAutoRunRules)) toRun.add(r);
        }
        SimpleFutureThread<AbstractCheckReport.DataQualityRulesComputationReport> thread = new SimpleFutureThread<>(authCtx, "dq-rules-" + dataset.getFullName()) {
            @Override
            protected AbstractCheckReport.DataQualityRulesComputationReport compute() throws Exception {
                AbstractCheckReport.DataQualityRulesComputationReport report = new AbstractCheckReport.DataQualityRulesComputationReport();
                report.partition = partitionId;
                report.time = System.currentTimeMillis();
                // With no rule to run, the report keeps outcome EMPTY and no results, no profile
                // is computed and nothing is saved.
                if (toRun.isEmpty()) return report;
                // One profile serves every rule, so the partition is read once per run.
                MetricsComputationService.DataProfile profile = computationService.profile(authCtx, dataset, partitionId);
                for (DataQualityRule r : toRun) {
                    AbstractCheckReport.RuleResult res = evaluate(r, profile);
                    report.results.add(res);
                    // Starting from EMPTY, the overall outcome becomes the worst outcome of any
                    // rule.
                    report.outcome = report.outcome.worst(res.outcome);
                    if (options.logResults) logger.info("Rule " + r.getId() + " on " + dataset.getFullName() + "/" + partitionId + ": " + res.outcome + " " + res.message);
                }
                // Called whatever saveResults is; the flags are passed on, and saveRun decides
                // what they do.
                dataQualityService.saveRun(dataset, toRun, report, options.origin, options.saveResults, options.updatePartitionStatus, options.updateObjectStatus);
                return report;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload p = FuturePayload.newSimple("compute_dq_rules", "Data-quality rules of " + dataset.getFullName());
                p.targets.add(new FuturePayload.FuturePayloadTarget(dataset.projectKey, dataset.name, dataset.name, "DATASET"));
                return p;
            }
        };
        return futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<AbstractCheckReport.DataQualityRulesComputationReport>>() {});
    }

    /** The outcome of a rule on the profile of the rows. */
    static AbstractCheckReport.RuleResult evaluate(DataQualityRule rule, MetricsComputationService.DataProfile profile) {
        // Refreshes the display name before it is copied into the result.
        rule.updateDisplayName();
        AbstractCheckReport.RuleResult res = new AbstractCheckReport.RuleResult();
        res.ruleId = rule.getId();
        res.name = rule.getDisplayName();
        res.type = rule.type;
        // Null params act as empty, so a column rule then fails with "Parameter 'column' is
        // missing" as an ERROR result.
        JsonObject params = rule.params == null ? new JsonObject() : rule.params;
        try {
            String what;
            // A null type is switched on as the empty string and falls to default, since switching
            // on a null String would throw NullPointerException.
            switch (rule.type == null ? "" : rule.type) {
                case "RecordCountInRangeRule" -> {
                    res.value = Long.toString(profile.records);
                    what = "Record count";
                }
                case "ColumnMinInRangeRule", "ColumnMaxInRangeRule", "ColumnAvgInRangeRule" -> {
                    // For example, "ColumnMaxInRangeRule" gives substring(6, 9) = "Max", so the
                    // profile key is "MAX" and the label is "Max of price" for column price.
                    String agg = rule.type.substring("Column".length(), "Column".length() + 3).toUpperCase();
                    res.value = profile.column(string(params, "column")).get(agg);
                    what = agg.charAt(0) + agg.substring(1).toLowerCase() + " of " + string(params, "column");
                }
                case "ColumnNotEmptyRule" -> {
                    String column = string(params, "column");
                    String empty = profile.column(column).get("COUNT_NULL");
                    res.value = empty;
                    // Only the exact text "0" gives OK; any other count, including a missing one,
                    // gives ERROR.
                    res.outcome = "0".equals(empty) ? CheckOutcome.OK : CheckOutcome.ERROR;
                    res.message = res.outcome == CheckOutcome.OK ? "No empty value in " + column : empty + " empty value(s) in " + column;
                    // Returns early because this rule has no range, so judgeRange is skipped.
                    return res;
                }
                default -> throw ErrorContext.iaef("Unknown rule type '%s'", rule.type);
            }
            judgeRange(res, what, params);
        } catch (IllegalArgumentException e) {
            res.outcome = CheckOutcome.ERROR;
            res.message = "Rule could not run: " + e.getMessage();
        }
        return res;
    }

    /** Sets the outcome of the result's value against the ranges of the params: ERROR outside the hard one, WARNING outside the soft one. */
    public static void judgeRange(AbstractCheckReport.RuleResult res, String what, JsonObject params) {
        // A missing statistic yields EMPTY instead of a parse failure.
        if (res.value == null) {
            res.outcome = CheckOutcome.EMPTY;
            res.message = what + ": no numeric value to check";
            return;
        }
        double v = Double.parseDouble(res.value);
        // The hard range is tested first, so a value outside both ranges gets ERROR. Bounds are
        // inclusive. With minimum 10 and softMinimum 20, a value of 5 gives ERROR, 15 gives
        // WARNING, and both 10 and 25 give OK.
        if (outside(v, params, "minimum", "maximum")) {
            res.outcome = CheckOutcome.ERROR;
            res.message = what + " " + res.value + " is out of range " + range(params, "minimum", "maximum");
        } else if (outside(v, params, "softMinimum", "softMaximum")) {
            res.outcome = CheckOutcome.WARNING;
            res.message = what + " " + res.value + " is out of soft range " + range(params, "softMinimum", "softMaximum");
        } else {
            res.outcome = CheckOutcome.OK;
            res.message = what + " " + res.value + " is in range";
        }
    }

    private static String string(JsonObject params, String name) {
        JsonElement e = params.get(name);
        // A blank value counts as missing, just like an absent or JSON null one.
        if (e == null || e.isJsonNull() || e.getAsString().isBlank()) throw ErrorContext.iaef("Parameter '%s' is missing", name);
        return e.getAsString();
    }

    private static boolean outside(double v, JsonObject params, String min, String max) {
        // An absent or null bound is never violated, so a range with neither bound accepts every
        // value.
        return (has(params, min) && v < params.get(min).getAsDouble()) || (has(params, max) && v > params.get(max).getAsDouble());
    }

    private static boolean has(JsonObject params, String name) {
        return params.has(name) && !params.get(name).isJsonNull();
    }

    private static String range(JsonObject params, String min, String max) {
        // For example, minimum 10 with no maximum prints "[10, +inf]".
        return "[" + (has(params, min) ? params.get(min).getAsString() : "-inf") + ", " + (has(params, max) ? params.get(max).getAsString() : "+inf") + "]";
    }
}
