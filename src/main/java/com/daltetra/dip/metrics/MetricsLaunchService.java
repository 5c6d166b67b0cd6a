package com.daltetra.dip.metrics;

import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.reflect.TypeToken;

/**
 * Starts metric computations in the background; their values are stored, then sent to Graphite when set.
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
        return launch(authCtx, dataset.projectKey, dataset.name, MetricTargetType.DATASET, probes, environment,
                () -> computationService.compute(engineContext.authCtx, dataset, partition, probes));
    }

    public FutureResponse<MetricsComputationService.ComputationResult> launchComputeMetrics(AuthCtx authCtx, ManagedFolder folder, Partition partition,
            ProbesSet probes, MetricsEngineDesc.MetricsEngineContext engineContext,
            MetricsComputationService.MetricsComputationEnvironment environment) throws InterruptedException {
        return launch(authCtx, folder.projectKey, folder.id, MetricTargetType.MANAGED_FOLDER, probes, environment,
                () -> computationService.compute(engineContext.authCtx, folder, partition, probes));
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
                MetricsComputationService.ComputationResult ret = computation.call();
                ret.startedFromBuild = environment.startedFromBuild;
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
                p.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, objectId, objectId, targetType.name()));
                return p;
            }
        };
        return futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<MetricsComputationService.ComputationResult>>() {});
    }
}
