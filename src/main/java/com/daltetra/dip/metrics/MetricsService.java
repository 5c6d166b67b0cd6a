package com.daltetra.dip.metrics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.H2InternalDB;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.utils.JSON;

/**
 * The computed metric values of objects, kept in the internal database {@code metrics}.
 */
@Service
public class MetricsService extends H2InternalDB {
    public MetricsService() {
        super("metrics");
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE IF NOT EXISTS metric_points (id BIGINT AUTO_INCREMENT PRIMARY KEY, project_key VARCHAR(255) NOT NULL, "
                + "target_type VARCHAR(32) NOT NULL, object_id VARCHAR(255) NOT NULL, partition_id VARCHAR(1024) NOT NULL, "
                + "metric_id VARCHAR(1024) NOT NULL, metric_json CLOB NOT NULL, time BIGINT NOT NULL, metric_value VARCHAR(4096))",
            "CREATE INDEX IF NOT EXISTS metric_points_object ON metric_points(project_key, object_id, time)"
        };
    }

    /** Stores computed values. */
    public void saveValues_NT(Dataset dataset, MetricTargetType targetType, List<MetricsComputationService.MetricValue> values) throws SQLException {
        saveValues_NT(dataset.projectKey, dataset.getId(), targetType, values);
    }

    /** Stores computed values of the object of the project. */
    public void saveValues_NT(String projectKey, String objectId, MetricTargetType targetType, List<MetricsComputationService.MetricValue> values) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement("INSERT INTO metric_points "
                + "(project_key, target_type, object_id, partition_id, metric_id, metric_json, time, metric_value) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (MetricsComputationService.MetricValue v : values) {
                ps.setString(1, projectKey);
                ps.setString(2, targetType.name());
                ps.setString(3, objectId);
                ps.setString(4, v.partition);
                ps.setString(5, v.metric.id);
                ps.setString(6, JSON.json(v.metric));
                ps.setLong(7, v.time);
                ps.setString(8, v.value);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /** A metric and its latest value on a partition; {@code displayed} when the object's displayed state lists it (or lists none). */
    public static class ComputedMetric {
        public Metric metric;
        public String partition;
        public String value;
        public long computed;
        public boolean displayed;
        /** The partitions that have this value (a saved model's: the version). */
        public List<String> partitionsWithValue = new ArrayList<>();
        /** The latest value on each of those partitions (an evaluation store's: each evaluation). */
        public List<MetricValuePoint> lastValues = new ArrayList<>();
    }

    public static class ComputedMetrics {
        public String partition;
        public List<ComputedMetric> metrics = new ArrayList<>();
    }

    /** The latest values on the whole object (NP, or ALL of a partitioned dataset). */
    public ComputedMetrics listComputedMetrics_NT(Dataset dataset, MetricTargetType targetType, DisplayedMetricsSet displayedState, boolean allMetrics) throws SQLException {
        return listComputedMetrics_NT(dataset, targetType, MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), null),
                displayedState, allMetrics);
    }

    /** The latest value of each metric on the partition; only the displayed ones unless {@code allMetrics}. */
    public ComputedMetrics listComputedMetrics_NT(Dataset dataset, MetricTargetType targetType, Partition partition, DisplayedMetricsSet displayedState, boolean allMetrics) throws SQLException {
        return listComputedMetrics(dataset.projectKey, dataset.getId(), targetType, partition, displayedState, allMetrics);
    }

    /** The latest values on the whole folder. */
    public ComputedMetrics listComputedMetrics_NT(ManagedFolder folder, MetricTargetType targetType, DisplayedMetricsSet displayedState, boolean allMetrics) throws SQLException {
        return listComputedMetrics(folder.projectKey, folder.id, targetType, MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), null),
                displayedState, allMetrics);
    }

    /** The latest value of each metric on each version of the saved model; only the displayed ones unless {@code allMetrics}. */
    public ComputedMetrics listComputedMetrics_NT(SavedModel sm, MetricTargetType targetType, DisplayedMetricsSet displayedState, boolean allMetrics) throws SQLException {
        List<String> shown = displayedState == null || displayedState.metrics == null ? List.of() : displayedState.metrics;
        List<ComputedMetric> latest = listComputedMetrics_NT(sm.projectKey, sm.id, targetType);
        latest.forEach(m -> m.partitionsWithValue.add(m.partition));
        ComputedMetrics ret = new ComputedMetrics();
        for (ComputedMetric m : latest) {
            m.displayed = shown.isEmpty() || shown.contains(m.metric.id);
            if (allMetrics || m.displayed) ret.metrics.add(m);
        }
        return ret;
    }

    /**
     * The latest value of each metric on the store, with the partitions (evaluations) that have one and the latest
     * value on each; only the displayed ones unless {@code allMetrics}.
     */
    public ComputedMetrics listComputedMetrics_NT(ModelEvaluationStore mes, MetricTargetType targetType, DisplayedMetricsSet displayedState, boolean allMetrics) throws SQLException {
        List<String> shown = displayedState == null || displayedState.metrics == null ? List.of() : displayedState.metrics;
        Map<String, ComputedMetric> byMetric = new LinkedHashMap<>();
        for (ComputedMetric m : listComputedMetrics_NT(mes.projectKey, mes.id, targetType)) {
            ComputedMetric all = byMetric.computeIfAbsent(m.metric.id, k -> new ComputedMetric());
            if (all.metric == null || m.computed >= all.computed) {
                all.metric = m.metric;
                all.partition = m.partition;
                all.value = m.value;
                all.computed = m.computed;
            }
            all.partitionsWithValue.add(m.partition);
            MetricValuePoint p = new MetricValuePoint();
            p.partition = m.partition;
            p.value = m.value;
            p.time = m.computed;
            all.lastValues.add(p);
        }
        ComputedMetrics ret = new ComputedMetrics();
        for (ComputedMetric m : byMetric.values()) {
            m.displayed = shown.isEmpty() || shown.contains(m.metric.id);
            if (allMetrics || m.displayed) ret.metrics.add(m);
        }
        return ret;
    }

    /** The latest value of each metric on each partition of the object. */
    private List<ComputedMetric> listComputedMetrics_NT(String projectKey, String objectId, MetricTargetType targetType) throws SQLException {
        Map<String, ComputedMetric> latest = new LinkedHashMap<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement("SELECT metric_json, partition_id, metric_value, time FROM metric_points "
                + "WHERE project_key = ? AND target_type = ? AND object_id = ? ORDER BY time, id")) {
            ps.setString(1, projectKey);
            ps.setString(2, targetType.name());
            ps.setString(3, objectId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ComputedMetric m = new ComputedMetric();
                    m.metric = JSON.parse(rs.getString(1), Metric.class);
                    m.partition = rs.getString(2);
                    m.value = rs.getString(3);
                    m.computed = rs.getLong(4);
                    latest.put(m.metric.id + "\n" + m.partition, m);
                }
            }
        }
        return new ArrayList<>(latest.values());
    }

    /** The latest value of each metric on the partition (an evaluation) of the store, by metric id. */
    public Map<String, ComputedMetric> getLastValuesOnPartition_NT(ModelEvaluationStore mes, MetricTargetType targetType, String partitionId) throws SQLException {
        return latest(mes.projectKey, mes.id, targetType, partitionId);
    }

    private ComputedMetrics listComputedMetrics(String projectKey, String objectId, MetricTargetType targetType, Partition partition,
            DisplayedMetricsSet displayedState, boolean allMetrics) throws SQLException {
        List<String> shown = displayedState == null || displayedState.metrics == null ? List.of() : displayedState.metrics;
        ComputedMetrics ret = new ComputedMetrics();
        ret.partition = partition.id();
        for (ComputedMetric m : latest(projectKey, objectId, targetType, partition.id()).values()) {
            m.displayed = shown.isEmpty() || shown.contains(m.metric.id);
            if (allMetrics || m.displayed) ret.metrics.add(m);
        }
        return ret;
    }

    private Map<String, ComputedMetric> latest(String projectKey, String objectId, MetricTargetType targetType, String partitionId) throws SQLException {
        Map<String, ComputedMetric> ret = new LinkedHashMap<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement("SELECT metric_json, partition_id, metric_value, time FROM metric_points "
                + "WHERE project_key = ? AND target_type = ? AND object_id = ? AND (? IS NULL OR partition_id = ?) ORDER BY time, id")) {
            ps.setString(1, projectKey);
            ps.setString(2, targetType.name());
            ps.setString(3, objectId);
            ps.setString(4, partitionId);
            ps.setString(5, partitionId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ComputedMetric m = new ComputedMetric();
                    m.metric = JSON.parse(rs.getString(1), Metric.class);
                    m.partition = rs.getString(2);
                    m.value = rs.getString(3);
                    m.computed = rs.getLong(4);
                    ret.remove(m.metric.id);
                    ret.put(m.metric.id, m);
                }
            }
        }
        return ret;
    }

    /** The metrics computed on the object, on any partition, by id. */
    public Map<String, Metric> getLastKnownMetrics_NT(Dataset dataset, MetricTargetType targetType) throws SQLException {
        return lastKnownMetrics(dataset.projectKey, dataset.getId(), targetType);
    }

    public Map<String, Metric> getLastKnownMetrics_NT(ManagedFolder folder, MetricTargetType targetType) throws SQLException {
        return lastKnownMetrics(folder.projectKey, folder.id, targetType);
    }

    public Map<String, Metric> getLastKnownMetrics_NT(ModelEvaluationStore mes, MetricTargetType targetType) throws SQLException {
        return lastKnownMetrics(mes.projectKey, mes.id, targetType);
    }

    private Map<String, Metric> lastKnownMetrics(String projectKey, String objectId, MetricTargetType targetType) throws SQLException {
        Map<String, Metric> ret = new LinkedHashMap<>();
        latest(projectKey, objectId, targetType, null).forEach((id, m) -> ret.put(id, m.metric));
        return ret;
    }

    /** The metric whose id, or else whose name, is the lookup (case ignored); null if none. */
    public static Metric lookupMetric(String lookup, Map<String, Metric> metrics) {
        if (metrics.containsKey(lookup)) return metrics.get(lookup);
        for (Metric m : metrics.values()) {
            if (m.id.equalsIgnoreCase(lookup)) return m;
        }
        for (Metric m : metrics.values()) {
            if (m.name != null && m.name.equalsIgnoreCase(lookup)) return m;
        }
        return null;
    }

    /** The values a metric had over time on a partition. */
    public static class MetricData {
        public Metric metric;
        public String partition;
        public List<MetricValuePoint> values = new ArrayList<>();
    }

    /** The values of a metric over time. */
    public static class MetricHistoryData extends MetricData {
    }

    public static class MetricValuePoint {
        public long time;
        public String value;
        public String partition;
    }

    /** The history of a metric on the partition, oldest first when {@code ascending}, else newest first. */
    public MetricData getMetricData_NT(Dataset dataset, MetricTargetType targetType, Partition partition, String metricId, boolean ascending) throws SQLException {
        return metricData(dataset.projectKey, dataset.getId(), targetType, partition, metricId, ascending);
    }

    /** The history of a metric on the folder's partition (null: the whole folder). */
    public MetricHistoryData getMetricData_NT(ManagedFolder folder, MetricTargetType targetType, Partition partition, String metricId, boolean ascending) throws SQLException {
        Partition p = partition != null ? partition : MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), null);
        return metricData(folder.projectKey, folder.id, targetType, p, metricId, ascending);
    }

    /** The history of a metric on the store's partition (null: on all its evaluations). */
    public MetricHistoryData getMetricData_NT(ModelEvaluationStore mes, MetricTargetType targetType, Partition partition, String metricId, boolean ascending) throws SQLException {
        return metricData(mes.projectKey, mes.id, targetType, partition, metricId, ascending);
    }

    private MetricHistoryData metricData(String projectKey, String objectId, MetricTargetType targetType, Partition partition, String metricId, boolean ascending) throws SQLException {
        MetricHistoryData ret = new MetricHistoryData();
        ret.partition = partition == null ? null : partition.id();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement("SELECT metric_json, metric_value, time, partition_id FROM metric_points "
                + "WHERE project_key = ? AND target_type = ? AND object_id = ? AND (CAST(? AS VARCHAR) IS NULL OR partition_id = ?) AND metric_id = ? ORDER BY time "
                + (ascending ? "ASC, id ASC" : "DESC, id DESC"))) {
            ps.setString(1, projectKey);
            ps.setString(2, targetType.name());
            ps.setString(3, objectId);
            ps.setString(4, ret.partition);
            ps.setString(5, ret.partition);
            ps.setString(6, metricId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ret.metric = JSON.parse(rs.getString(1), Metric.class);
                    MetricValuePoint p = new MetricValuePoint();
                    p.value = rs.getString(2);
                    p.time = rs.getLong(3);
                    p.partition = rs.getString(4);
                    ret.values.add(p);
                }
            }
        }
        return ret;
    }
}
