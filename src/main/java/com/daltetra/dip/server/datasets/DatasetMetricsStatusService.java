/*
 * Reads the stored metric values of a dataset's whole-dataset target and keeps four of them by
 * metric id, parsed as longs, along with the latest computation time among those four.
 */
package com.daltetra.dip.server.datasets;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsService;

/**
 * What the metrics of a dataset say of it, read from the values last stored (no probe is run).
 */
@Service
public class DatasetMetricsStatusService {
    @Autowired private MetricsService metricsService;

    /** Null values: never computed. */
    public static class DatasetSummaryStatus {
        public Long records;
        public Long columns;
        public Long files;
        public Long size;
        /** When the latest of the values was computed; 0 if none was. */
        public long lastComputed;
    }

    /** From the last values stored on the whole dataset (all partitions). */
    public DatasetSummaryStatus getCachedSummaryStatus(Dataset dataset) throws SQLException {
        DatasetSummaryStatus ret = new DatasetSummaryStatus();
        // Each stored metric is looked at once; if an id appears twice, the later value overwrites
        // the earlier.
        for (MetricsService.ComputedMetric m : metricsService.listComputedMetrics_NT(dataset, MetricTargetType.DATASET, null, true).metrics) {
            // Null or non-integer text, for example "12.5", gives null, the same as never
            // computed.
            Long value = parseLong(m.value);
            switch (m.metric.id) {
                case "records:COUNT_RECORDS" -> ret.records = value;
                case "basic:COUNT_COLUMNS" -> ret.columns = value;
                case "files:COUNT_FILES" -> ret.files = value;
                case "files:SIZE" -> ret.size = value;
                default -> {
                    // Skips the time update below, so metrics other than the four never move
                    // lastComputed.
                    continue;
                }
            }
            // Counts even a metric whose value did not parse. With records computed at 1000 and
            // size at 2500, lastComputed is 2500.
            ret.lastComputed = Math.max(ret.lastComputed, m.computed);
        }
        return ret;
    }

    /**
     * Turns a NumberFormatException into null instead of failing the whole summary.
     */
    private static Long parseLong(String value) {
        try {
            return value == null ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
