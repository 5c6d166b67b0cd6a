package com.daltetra.dip.metrics;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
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
        // Unknown probes are refused before anything starts.
        if (probes != null) probes.probes.forEach(MetricsComputationService::metricsOf);
        SimpleFutureThread<MetricsComputationService.ComputationResult> thread = new SimpleFutureThread<>(authCtx, "compute-metrics-" + dataset.getFullName()) {
            @Override
            protected MetricsComputationService.ComputationResult compute() throws Exception {
                MetricsComputationService.ComputationResult ret = computationService.compute(engineContext.authCtx, dataset, partition, probes);
                ret.startedFromBuild = environment.startedFromBuild;
                metricsService.saveValues_NT(dataset, MetricTargetType.DATASET, ret.computed);
                if (StringUtils.isNotBlank(environment.graphiteServerUrl)) {
                    try {
                        computationService.sendToGraphite(environment, dataset, ret);
                    } catch (Exception e) {
                        logger.warn("Could not send metrics to Graphite", e);
                        ret.warnings.add("Could not send metrics to Graphite at " + environment.graphiteServerUrl + ": " + e.getMessage());
                    }
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload p = FuturePayload.newSimple("compute_metrics", "Compute metrics of " + dataset.getFullName());
                p.targets.add(new FuturePayload.FuturePayloadTarget(dataset.projectKey, dataset.name, dataset.name, "DATASET"));
                return p;
            }
        };
        return futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<MetricsComputationService.ComputationResult>>() {});
    }
}
