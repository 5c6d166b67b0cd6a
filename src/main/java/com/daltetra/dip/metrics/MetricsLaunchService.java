/*
 * Wraps metric computations and check runs in background futures through FutureService. The
 * launchComputeMetrics overloads differ only in target and compute call, and all go through
 * launch. launch checks the probes up front; then, in the thread, it computes, stores the values
 * through MetricsService and sends them to Graphite. launchRunChecks first checks that the
 * evaluation exists. Its thread then reads the latest stored values of that evaluation, runs each
 * check through runCheck, folds the outcomes into the worst one and writes the report into the
 * evaluation's folder.
 */
package com.daltetra.dip.metrics;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.metrics.checks.Check;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.server.services.dataquality.DataQualityRulesLaunchService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

/**
 * Starts metric computations in the background; their values are stored, then sent to Graphite when set. Also
 * runs the checks of a model evaluation store on the metrics of one of its evaluations.
 */
@Service
public class MetricsLaunchService {
    static DKULogger logger = DKULogger.getLogger("dku.metrics.launch");

    @Autowired private FutureService futureService;
    @Autowired private MetricsComputationService computationService;
    @Autowired private MetricsService metricsService;

    public FutureResponse<MetricsComputationService.ComputationResult> launchComputeMetrics(AuthCtx authCtx, Dataset dataset, Partition partition,
            ProbesSet probes, MetricsEngineDesc.MetricsEngineContext engineContext,
            MetricsComputationService.MetricsComputationEnvironment environment) throws InterruptedException {
        // The future runs as authCtx, while the data is read as the engine context's authCtx.
        return launch(authCtx, dataset.projectKey, dataset.name, MetricTargetType.DATASET, probes, environment,
                () -> computationService.compute(engineContext.authCtx, dataset, partition, probes));
    }

    public FutureResponse<MetricsComputationService.ComputationResult> launchComputeMetrics(AuthCtx authCtx, ManagedFolder folder, Partition partition,
            ProbesSet probes, MetricsEngineDesc.MetricsEngineContext engineContext,
            MetricsComputationService.MetricsComputationEnvironment environment) throws InterruptedException {
        return launch(authCtx, folder.projectKey, folder.id, MetricTargetType.MANAGED_FOLDER, probes, environment,
                () -> computationService.compute(engineContext.authCtx, folder, partition, probes));
    }

    public FutureResponse<MetricsComputationService.ComputationResult> launchComputeMetrics(AuthCtx authCtx, ModelEvaluationStore mes, Partition partition,
            ProbesSet probes, MetricsEngineDesc.MetricsEngineContext engineContext,
            MetricsComputationService.MetricsComputationEnvironment environment) throws InterruptedException {
        return launch(authCtx, mes.projectKey, mes.id, MetricTargetType.MODEL_EVALUATION_STORE, probes, environment,
                () -> computationService.compute(engineContext.authCtx, mes, partition, probes));
    }

    /**
     * Runs the checks on the latest metric values of the evaluation, and keeps the report with the evaluation
     * ({@code checks_report.json}).
     */
    public FutureResponse<AbstractCheckReport.MetricsCheckReport> launchRunChecks(AuthCtx authCtx, ModelEvaluationStore mes, String evaluationId,
            ChecksSet checks, MetricsComputationService.MetricsComputationEnvironment environment, DataQualityRunOrigin origin) throws InterruptedException {
        // Both checks run at once, before any thread starts, so a missing evaluation fails the
        // call itself.
        if (evaluationId == null) throw ErrorContext.iae("The model evaluation store has no evaluation");
        FullModelEvaluationId fmeId = new FullModelEvaluationId(mes.projectKey, mes.id, evaluationId);
        if (!fmeId.checkEvaluationFileExists(ModelEvaluationStoresCRUDService.EVALUATION_FILE)) throw ErrorContext.iaef("Evaluation %s does not exist", evaluationId);
        String fullName = mes.projectKey + "." + mes.id;
        // The thread name carries the store's full name; the anonymous class captures fmeId,
        // evaluationId and checks.
        SimpleFutureThread<AbstractCheckReport.MetricsCheckReport> thread = new SimpleFutureThread<>(authCtx, "run-checks-" + fullName) {
            @Override
            protected AbstractCheckReport.MetricsCheckReport compute() throws Exception {
                AbstractCheckReport.MetricsCheckReport report = new AbstractCheckReport.MetricsCheckReport();
                report.partition = evaluationId;
                report.time = System.currentTimeMillis();
                // Values come keyed by metric id; known maps the same ids to their Metric so that
                // runCheck can resolve a check's metricId.
                Map<String, MetricsService.ComputedMetric> values = metricsService.getLastValuesOnPartition_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE, evaluationId);
                Map<String, Metric> known = new LinkedHashMap<>();
                values.forEach((id, m) -> known.put(id, m.metric));
                // A null check set gives an empty report with the report's initial outcome.
                for (Check check : checks == null ? List.<Check>of() : checks.checks) {
                    AbstractCheckReport.RuleResult res = runCheck(check, values, known);
                    report.results.add(res);
                    // Each rule's outcome is folded into the report with worst, in check order.
                    report.outcome = report.outcome.worst(res.outcome);
                }
                // Files.writeString replaces any earlier report in the evaluation's folder; a
                // failed write fails the future after all the checks have run.
                Files.writeString(new File(fmeId.getMainFolder(), ModelEvaluationStoresCRUDService.CHECKS_REPORT_FILE).toPath(), JSON.pretty(report));
                logger.info("Checks of " + fmeId + " (" + origin.type + "): " + report.outcome);
                return report;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload p = FuturePayload.newSimple("run_checks", "Checks of " + fullName);
                // The future is listed against the store itself, using its id as both object id
                // and name.
                p.targets.add(new FuturePayload.FuturePayloadTarget(mes.projectKey, mes.id, mes.id, MetricTargetType.MODEL_EVALUATION_STORE.name()));
                return p;
            }
        };
        return futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<AbstractCheckReport.MetricsCheckReport>>() {});
    }

    static AbstractCheckReport.RuleResult runCheck(Check check, Map<String, MetricsService.ComputedMetric> values, Map<String, Metric> known) {
        AbstractCheckReport.RuleResult res = new AbstractCheckReport.RuleResult();
        res.type = check.type;
        // The rule label also serves as ruleId; a check without meta gets null for both.
        res.name = check.getMeta() == null ? null : check.getMeta().getLabel();
        res.ruleId = res.name;
        try {
            // Only MetricValueInRangeRule is known; any other type, like a missing metricId, ends
            // as an ERROR result instead of stopping the other checks.
            if (!"MetricValueInRangeRule".equals(check.type)) throw ErrorContext.iaef("Unknown check type '%s' (MetricValueInRangeRule)", check.type);
            String lookup = check.params == null || !check.params.has("metricId") ? null : check.params.get("metricId").getAsString();
            if (lookup == null) throw ErrorContext.iae("Parameter 'metricId' is missing");
            Metric m = MetricsService.lookupMetric(lookup, known);
            if (m == null) {
                // A metric with no stored value gives EMPTY, not ERROR.
                res.outcome = CheckOutcome.EMPTY;
                res.message = "Metric " + lookup + " has no value on this evaluation";
                return res;
            }
            res.value = values.get(m.id).value;
            // The range is judged by DataQualityRulesLaunchService from the check's params, with
            // the metric named by its display name.
            DataQualityRulesLaunchService.judgeRange(res, m.name, check.params);
        } catch (IllegalArgumentException e) {
            res.outcome = CheckOutcome.ERROR;
            res.message = "Check could not run: " + e.getMessage();
        }
        return res;
    }

    private FutureResponse<MetricsComputationService.ComputationResult> launch(AuthCtx authCtx, String projectKey, String objectId,
            MetricTargetType targetType, ProbesSet probes, MetricsComputationService.MetricsComputationEnvironment environment,
            Callable<MetricsComputationService.ComputationResult> computation) throws InterruptedException {
        // Unknown probes are refused before anything starts.
        if (probes != null) probes.probes.forEach(MetricsComputationService::metricsOf);
        String fullName = projectKey + "." + objectId;
        SimpleFutureThread<MetricsComputationService.ComputationResult> thread = new SimpleFutureThread<>(authCtx, "compute-metrics-" + fullName) {
            @Override
            protected MetricsComputationService.ComputationResult compute() throws Exception {
                // The computation runs in the background thread; if it throws, the future fails
                // before anything is stored.
                MetricsComputationService.ComputationResult ret = computation.call();
                // startedFromBuild comes from the environment, not from the computation.
                ret.startedFromBuild = environment.startedFromBuild;
                // Values are stored before the Graphite send, so a failed send cannot lose them.
                metricsService.saveValues_NT(projectKey, objectId, targetType, ret.computed);
                if (StringUtils.isNotBlank(environment.graphiteServerUrl)) {
                    try {
                        computationService.sendToGraphite(environment, projectKey, objectId, ret);
                    } catch (Exception e) {
                        logger.warn("Could not send metrics to Graphite", e);
                        ret.warnings.add("Could not send metrics to Graphite at " + environment.graphiteServerUrl + ": " + e.getMessage());
                    }
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload p = FuturePayload.newSimple("compute_metrics", "Compute metrics of " + fullName);
                // The future is listed against the computed object, with its id as both object id
                // and name, under the target type's name.
                p.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, objectId, objectId, targetType.name()));
                return p;
            }
        };
        return futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<MetricsComputationService.ComputationResult>>() {});
    }
}
