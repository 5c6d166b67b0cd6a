/*
 * Turns probe definitions into metric values for three kinds of target: dataset partitions,
 * managed folders and evaluations of a model evaluation store. Each compute overload first expands
 * the enabled probes into Metric entries through metricsOf. It then reads its data once: a
 * DataProfile of per-column ColumnStats for rows, a file listing for folders, or the evaluation's
 * metrics and scored sample. Each metric's aggregate is then mapped to a text value stamped with
 * one shared time and the partition id. Results are stored through MetricsService and may also be
 * sent to Graphite over a TCP socket; the saved-model helpers feed values read from a version's
 * perf.json into the same path.
 */
package com.daltetra.dip.metrics;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.ModelEvaluationService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Computes metrics on the rows of a dataset (or one partition of it), as its probes ask:
 * {@code records} (record count), {@code basic} (column count), and {@code col_stats} with
 * {@code configuration.aggregates} of {@code {column, aggregated}} (MIN, MAX, AVG, SUM, COUNT of
 * non-empty values, COUNT_NULL, COUNT_DISTINCT); on the files of a managed folder, {@code files}
 * (file count and total size in bytes); on an evaluation of a model evaluation store, {@code records}, {@code basic}
 * and {@code col_stats} on its scored sample, and {@code model_perf} (its metrics, those of
 * {@code configuration.metrics} or all).
 */
@Service
public class MetricsComputationService {
    static DKULogger logger = DKULogger.getLogger("dku.metrics.compute");

    /** The partition of a non-partitioned dataset. */
    public static final String NP = "NP";
    /** All the partitions of a partitioned dataset. */
    public static final String ALL = "ALL";

    /** How a computation was started, and where to send its values (Graphite, "host:port" or tcp://host:port). */
    public static class MetricsComputationEnvironment {
        /**
         * Copied onto each result by the launcher; none of the compute methods read it.
         */
        public boolean startedFromBuild;
        public String graphiteServerUrl;
        /**
         * Blank means the prefix dip; a trailing dot is removed before the path is joined.
         */
        public String graphiteMetricPrefix;
    }

    /**
     * The partition of the id: NP for a dataset not partitioned (which accepts no other), ALL for a
     * blank id or ALL on a partitioned one, else the one partition of the id.
     */
    public static Partition makePartitionFromId(PartitioningScheme scheme, String id) {
        boolean blank = StringUtils.isBlank(id);
        if (scheme == null || !scheme.isPartitioned()) {
            // On a dataset that is not partitioned, only a blank id or NP is accepted: "" gives
            // NP, while "eu" is refused.
            if (!blank && !NP.equals(id)) throw ErrorContext.iaef("The dataset is not partitioned, partition '%s' cannot be used", id);
            return new Partition(List.of(NP));
        }
        // On a partitioned dataset, a blank id or ALL gives the ALL partition; any other spec must
        // resolve to exactly one partition, so a spec matching two is refused.
        if (blank || ALL.equals(id)) return new Partition(List.of(ALL));
        List<Partition> ps = PartitionFactory.fromPartitionSpec(scheme, id);
        if (ps.size() != 1) throw ErrorContext.iaef("One partition expected, got '%s'", id);
        return ps.get(0);
    }

    /** The partitions to read for the id: null (all data) for NP and ALL. */
    public static List<Partition> partitionsToRead(Dataset dataset, String partitionId) {
        Partition p = makePartitionFromId(dataset.getPartitioningSchema(), partitionId);
        // Null tells the handler to read every row, both for unpartitioned data and for all
        // partitions; a real partition is read alone.
        return NP.equals(p.id()) || ALL.equals(p.id()) ? null : List.of(p);
    }

    /** The probes of a dataset that has none set: record and column counts. */
    public static ProbesSet defaultProbes() {
        // Each call builds fresh JsonObjects, so callers may change the returned set freely.
        ProbesSet ps = new ProbesSet();
        for (String type : new String[] {"records", "basic"}) {
            JsonObject p = new JsonObject();
            p.addProperty("type", type);
            p.addProperty("enabled", true);
            ps.probes.add(p);
        }
        return ps;
    }

    /** The probes of a new managed folder: file count and size. */
    public static ProbesSet defaultFolderProbes() {
        ProbesSet ps = new ProbesSet();
        JsonObject p = new JsonObject();
        p.addProperty("type", "files");
        p.addProperty("enabled", true);
        ps.probes.add(p);
        return ps;
    }

    /** The metrics that a probe gives. */
    public static List<Metric> metricsOf(JsonObject probe) {
        // A probe without a type gets "", which falls to the default branch and is refused.
        String type = probe.has("type") ? probe.get("type").getAsString() : "";
        List<Metric> ret = new ArrayList<>();
        switch (type) {
            case "records" -> ret.add(Metric.of("records", "COUNT_RECORDS", null, "BIGINT"));
            case "basic" -> ret.add(Metric.of("basic", "COUNT_COLUMNS", null, "BIGINT"));
            case "files" -> {
                ret.add(Metric.of("files", "COUNT_FILES", null, "BIGINT"));
                ret.add(Metric.of("files", "SIZE", null, "BIGINT"));
            }
            case "model_perf" -> {
                JsonObject conf = probe.has("configuration") ? probe.getAsJsonObject("configuration") : new JsonObject();
                // With no configuration.metrics the list stays empty, and the evaluation overload
                // of compute then fills it from the evaluation's own metrics; codes are
                // upper-cased, so auc gives the id model_perf:AUC.
                if (conf.has("metrics")) {
                    for (JsonElement e : conf.getAsJsonArray("metrics")) ret.add(Metric.of("model_perf", e.getAsString().toUpperCase(), null, "DOUBLE"));
                }
            }
            case "col_stats" -> {
                JsonObject conf = probe.has("configuration") ? probe.getAsJsonObject("configuration") : new JsonObject();
                if (conf.has("aggregates")) {
                    for (JsonElement e : conf.getAsJsonArray("aggregates")) {
                        JsonObject a = e.getAsJsonObject();
                        // Aggregate names are upper-cased before the check, so "max" is accepted
                        // as MAX; COUNT, COUNT_NULL and COUNT_DISTINCT are typed BIGINT and the
                        // rest DOUBLE.
                        String agg = a.get("aggregated").getAsString().toUpperCase();
                        if (!ColumnStats.AGGREGATES.contains(agg)) throw ErrorContext.iaef("Unknown aggregate %s, expected one of %s", agg, ColumnStats.AGGREGATES);
                        ret.add(Metric.of("col_stats", agg, a.get("column").getAsString(), agg.startsWith("COUNT") ? "BIGINT" : "DOUBLE"));
                    }
                }
            }
            // Because metricsOf throws on unknown types and unknown aggregates, calling it on
            // every probe also checks a whole probe set.
            default -> throw ErrorContext.iaef("Unknown probe type '%s' (records, basic, col_stats, files, model_perf)", type);
        }
        return ret;
    }

    /** One computed value. */
    public static class MetricValue {
        public Metric metric;
        /**
         * The value as text; null when the aggregate had nothing to aggregate, e.g. SUM over
         * non-numeric text.
         */
        public String value;
        /**
         * Milliseconds since the epoch, shared by all the values of one computation.
         */
        public long time;
        public String partition;
    }

    /** What a computation gave. */
    public static class ComputationResult {
        public String partition;
        public boolean startedFromBuild;
        public List<MetricValue> computed = new ArrayList<>();
        /**
         * Problems that skipped a metric or a probe without failing the computation, e.g. an
         * evaluation lacking a metric or a scored sample, or a failed Graphite send.
         */
        public List<String> warnings = new ArrayList<>();
    }

    /** Running statistics of one column's values (null or empty: no value). */
    public static class ColumnStats {
        /**
         * The accepted col_stats aggregate names, checked by metricsOf and switched on by get.
         */
        static final List<String> AGGREGATES = List.of("MIN", "MAX", "AVG", "SUM", "COUNT", "COUNT_NULL", "COUNT_DISTINCT");
        /**
         * Counts non-empty values only; nulls and empty strings go to countNull.
         */
        long count;
        long countNull;
        /**
         * How many of the non-empty values parsed as doubles; when it equals count, the column is
         * treated as numeric.
         */
        long countNumeric;
        double sum;
        /**
         * Numeric min and max, taken over parsable values only; they stay null until one value
         * parses.
         */
        Double min;
        Double max;
        /**
         * Min and max in String.compareTo order over every non-empty value, used when the column
         * is not wholly numeric.
         */
        String minText;
        String maxText;
        /**
         * Distinct values are compared as text, so "1" and "1.0" count as two.
         */
        final Set<String> distinct = new HashSet<>();

        public void add(String v) {
            if (v == null || v.isEmpty()) {
                countNull++;
                return;
            }
            count++;
            distinct.add(v);
            if (minText == null || v.compareTo(minText) < 0) minText = v;
            if (maxText == null || v.compareTo(maxText) > 0) maxText = v;
            // Double.parseDouble also accepts forms such as "1e3", so these count as numbers.
            try {
                double d = Double.parseDouble(v);
                countNumeric++;
                sum += d;
                min = min == null ? d : Math.min(min, d);
                max = max == null ? d : Math.max(max, d);
            } catch (NumberFormatException e) {
                // not a number: min and max then compare as text
            }
        }

        /**
         * Numeric only when there is at least one non-empty value and every one of them parsed; a
         * single text value such as "n/a" makes the whole column textual.
         */
        boolean numeric() {
            return count > 0 && countNumeric == count;
        }

        /** The aggregate, as text; null when there is no value to aggregate. */
        public String get(String aggregate) {
            // Example: for "3", "10" and "", COUNT is 2, COUNT_NULL 1, MIN 3, MAX 10, SUM 13 and
            // AVG 6.5. Add "x" and the column turns textual: MIN becomes "10" and MAX "x" by
            // string order, while SUM and AVG become null. With only empty values, MIN and MAX are
            // null as well.
            return switch (aggregate) {
                case "COUNT" -> Long.toString(count);
                case "COUNT_NULL" -> Long.toString(countNull);
                case "COUNT_DISTINCT" -> Integer.toString(distinct.size());
                case "MIN" -> numeric() ? num(min) : minText;
                case "MAX" -> numeric() ? num(max) : maxText;
                case "SUM" -> numeric() ? num(sum) : null;
                case "AVG" -> numeric() ? num(sum / count) : null;
                default -> throw ErrorContext.iaef("Unknown aggregate %s", aggregate);
            };
        }

        /**
         * Whole values below 1e15 in magnitude print without a fraction, so 13.0 gives "13"; other
         * values keep Double.toString, so 6.5 gives "6.5", 2e15 gives "2.0E15" and NaN gives
         * "NaN".
         */
        static String num(double d) {
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
    }

    /** The row count, column names and per-column statistics of the rows of a partition. */
    public static class DataProfile {
        public long records;
        public List<String> columns = new ArrayList<>();
        public Map<String, ColumnStats> stats = new LinkedHashMap<>();

        /**
         * The lookup used for col_stats metrics; a column missing from the data fails the whole
         * computation, and the message lists the known columns.
         */
        public ColumnStats column(String name) {
            ColumnStats s = stats.get(name);
            if (s == null) throw ErrorContext.iaef("Column %s is not in the dataset (columns: %s)", name, columns);
            return s;
        }
    }

    /** Reads the rows of the partition (NP, ALL or a partition id) once, as the caller. */
    public DataProfile profile(AuthCtx authCtx, Dataset dataset, String partitionId) throws Exception {
        List<Partition> partitions = partitionsToRead(dataset, partitionId);
        DataProfile ret = new DataProfile();
        // Both the handler and the row reader are closed by try-with-resources, even when reading
        // fails.
        try (DatasetHandler h = DatasetHandlerFactory.build(authCtx, dataset); DatasetHandler.RowReader r = h.read(partitions)) {
            String[] row;
            ColumnStats[] cols = null;
            while ((row = r.next()) != null) {
                // The statistics are set up from the reader's columns when the first row arrives.
                if (cols == null) cols = columnStats(r, ret);
                ret.records++;
                // A row shorter than the columns counts its missing cells as null; cells beyond
                // the last column are ignored.
                for (int i = 0; i < cols.length; i++) cols[i].add(i < row.length ? row[i] : null);
            }
            // With no rows the columns are still recorded, so COUNT_COLUMNS stays correct and
            // every count of every column reads zero.
            if (cols == null) columnStats(r, ret);
        }
        return ret;
    }

    private static ColumnStats[] columnStats(DatasetHandler.RowReader r, DataProfile profile) {
        // Replaces the profile's column list and adds one fresh ColumnStats per name, in reader
        // order; the same objects come back as an array so rows can fill them by index.
        profile.columns = new ArrayList<>(r.columns());
        ColumnStats[] cols = new ColumnStats[profile.columns.size()];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = new ColumnStats();
            profile.stats.put(profile.columns.get(i), cols[i]);
        }
        return cols;
    }

    /** Computes the metrics of the enabled probes on the partition. */
    public ComputationResult compute(AuthCtx authCtx, Dataset dataset, Partition partition, ProbesSet probes) throws Exception {
        // No probes, or an empty list, means the default record and column counts.
        List<Metric> metrics = enabledMetrics(probes == null || probes.probes.isEmpty() ? defaultProbes() : probes);
        // Only the partition's id drives the read, so NP and ALL both read all the data.
        DataProfile profile = profile(authCtx, dataset, partition.id());
        ComputationResult ret = new ComputationResult();
        ret.partition = partition.id();
        // One timestamp is shared by every value of this run.
        long now = System.currentTimeMillis();
        for (Metric m : metrics) {
            ret.computed.add(value(m, now, partition, switch (m.aggregate) {
                case "COUNT_RECORDS" -> Long.toString(profile.records);
                case "COUNT_COLUMNS" -> Integer.toString(profile.columns.size());
                // Any other aggregate reads the statistics of its column; a null result is stored
                // as a null value.
                default -> profile.column(m.column).get(m.aggregate);
            }));
        }
        return ret;
    }

    /** Computes the metrics of the enabled probes on the folder's files (of the partition's sub-folder, if one). */
    public ComputationResult compute(AuthCtx authCtx, ManagedFolder folder, Partition partition, ProbesSet probes) throws Exception {
        List<Metric> metrics = enabledMetrics(probes == null || probes.probes.isEmpty() ? defaultFolderProbes() : probes);
        List<ManagedFolderHandler.FSItem> items;
        try (ManagedFolderHandler h = folder.buildHandler(authCtx)) {
            boolean whole = NP.equals(partition.id()) || ALL.equals(partition.id());
            // NP or ALL lists the whole folder; otherwise the partition values joined by / name a
            // sub-folder, so the values [eu, fr] list eu/fr.
            items = h.listItems(whole ? null : String.join("/", partition.values())).items;
        }
        ComputationResult ret = new ComputationResult();
        ret.partition = partition.id();
        long now = System.currentTimeMillis();
        for (Metric m : metrics) {
            ret.computed.add(value(m, now, partition, switch (m.aggregate) {
                case "COUNT_FILES" -> Integer.toString(items.size());
                // The sum of the sizes, in bytes, of the listed items.
                case "SIZE" -> Long.toString(items.stream().mapToLong(i -> i.size).sum());
                // Row-based metrics, such as records or col_stats, are refused here and fail the
                // run.
                default -> throw ErrorContext.iaef("Metric %s cannot be computed on a managed folder", m.id);
            }));
        }
        return ret;
    }

    /** Computes the metrics of the enabled probes on the evaluation of the store that the partition names. */
    public ComputationResult compute(AuthCtx authCtx, ModelEvaluationStore mes, Partition partition, ProbesSet probes) throws Exception {
        // With no probes, the store's own default probes apply.
        ProbesSet ps = probes == null || probes.probes.isEmpty() ? ModelEvaluationStore.defaultProbes() : probes;
        // The partition id is taken as the evaluation id.
        FullModelEvaluationId fmeId = new FullModelEvaluationId(mes.projectKey, mes.id, partition.id());
        AbstractModelEvaluation me = modelEvaluationService.getModelEvaluation(fmeId);
        ComputationResult ret = new ComputationResult();
        ret.partition = partition.id();
        long now = System.currentTimeMillis();
        DataProfile profile = null;
        for (JsonObject probe : ps.probes) {
            // Only an explicit enabled of false skips a probe.
            if (probe.has("enabled") && !probe.get("enabled").getAsBoolean()) continue;
            List<Metric> metrics = metricsOf(probe);
            if ("model_perf".equals(probe.get("type").getAsString())) {
                // An empty model_perf list means every metric the evaluation holds; metricsOf
                // returns a mutable list, so it is filled in place.
                if (metrics.isEmpty()) me.metrics.keySet().forEach(code -> metrics.add(Metric.of("model_perf", code, null, "DOUBLE")));
                for (Metric m : metrics) {
                    Double v = me.metrics.get(m.aggregate);
                    // A wanted metric that the evaluation lacks becomes a warning, not a failure.
                    if (v == null) ret.warnings.add("Evaluation " + partition.id() + " has no metric " + m.aggregate);
                    else ret.computed.add(value(m, now, partition, ColumnStats.num(v)));
                }
                continue;
            }
            // Every other probe needs the scored sample; without it the probe is skipped with a
            // warning.
            if (!fmeId.checkEvaluationFileExists(FullModelEvaluationId.SAMPLE_FILE)) {
                ret.warnings.add("Evaluation " + partition.id() + " has no scored sample: probe " + probe.get("type").getAsString() + " skipped");
                continue;
            }
            // The sample is read and profiled once, on the first probe that needs it, and the
            // later probes share it.
            if (profile == null) profile = profile(FullModelEvaluationId.readSample(fmeId.getMainFolder()));
            for (Metric m : metrics) {
                DataProfile dp = profile;
                ret.computed.add(value(m, now, partition, switch (m.aggregate) {
                    case "COUNT_RECORDS" -> Long.toString(dp.records);
                    case "COUNT_COLUMNS" -> Integer.toString(dp.columns.size());
                    // Folder metrics have no meaning on a sample and fail the run.
                    case "COUNT_FILES", "SIZE" -> throw ErrorContext.iaef("Metric %s cannot be computed on a model evaluation store", m.id);
                    default -> dp.column(m.column).get(m.aggregate);
                }));
            }
        }
        return ret;
    }

    /**
     * Builds the same DataProfile from an in-memory sample: columns in sample order, statistics
     * per column, and the record count from its rows.
     */
    private static DataProfile profile(FullModelEvaluationId.Sample sample) {
        DataProfile ret = new DataProfile();
        ret.columns = new ArrayList<>(sample.columns);
        for (String c : sample.columns) {
            ColumnStats s = new ColumnStats();
            sample.column(c).forEach(s::add);
            ret.stats.put(c, s);
        }
        ret.records = sample.rows.size();
        return ret;
    }

    /**
     * A probe without enabled counts as enabled; metrics keep probe order, and a metric given by
     * two probes appears twice.
     */
    private static List<Metric> enabledMetrics(ProbesSet ps) {
        List<Metric> metrics = new ArrayList<>();
        for (JsonObject probe : ps.probes) {
            if (!probe.has("enabled") || probe.get("enabled").getAsBoolean()) metrics.addAll(metricsOf(probe));
        }
        return metrics;
    }

    /**
     * Stamps a value with its metric, time and partition id; the value may be null.
     */
    private static MetricValue value(Metric m, long time, Partition partition, String value) {
        MetricValue v = new MetricValue();
        v.metric = m;
        v.time = time;
        v.partition = partition.id();
        v.value = value;
        return v;
    }

    /** Sends the numeric values to Graphite in its plaintext protocol ("path value seconds" lines). */
    public void sendToGraphite(MetricsComputationEnvironment env, Dataset dataset, ComputationResult result) throws IOException {
        sendToGraphite(env, dataset.projectKey, dataset.name, result);
    }

    /** Sends the numeric values of the object of the project to Graphite. */
    public void sendToGraphite(MetricsComputationEnvironment env, String projectKey, String objectId, ComputationResult result) throws IOException {
        String url = env.graphiteServerUrl.contains("://") ? env.graphiteServerUrl : "tcp://" + env.graphiteServerUrl;
        URI uri = URI.create(url);
        String prefix = StringUtils.isBlank(env.graphiteMetricPrefix) ? "dip" : StringUtils.removeEnd(env.graphiteMetricPrefix, ".");
        try (Socket s = new Socket()) {
            // The connection attempt times out after 5000 ms, and the socket closes with the try
            // block.
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 2003 : uri.getPort()), 5000);
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            for (MetricValue v : result.computed) {
                // Only values that parse as doubles are sent; nulls and text, such as a textual
                // MIN, are skipped.
                if (v.value == null) continue;
                try {
                    Double.parseDouble(v.value);
                } catch (NumberFormatException e) {
                    continue;
                }
                // Example: prefix dip, project SALES, object orders, partition NP and metric
                // col_stats:MAX:unit price join to dip.SALES.orders.NP.col_stats:MAX:unit price.
                // The space becomes _ and then each colon becomes _, giving
                // dip.SALES.orders.NP.col_stats_MAX_unit_price. Dots inside the names stay and add
                // path levels.
                String path = String.join(".", prefix, projectKey, objectId, v.partition, v.metric.id).replaceAll("[^A-Za-z0-9_.:-]", "_").replace(':', '_');
                // Graphite takes seconds, so the time in milliseconds is divided by 1000.
                w.write(path + " " + v.value + " " + v.time / 1000 + "\n");
            }
            w.flush();
        }
        logger.info("Sent " + result.computed.size() + " metrics of " + projectKey + "." + objectId + " to Graphite at " + url);
    }

    @Autowired private MetricsService metricsService;
    @Autowired private ModelEvaluationService modelEvaluationService;

    /** The partition that holds the metrics of an evaluation of a model evaluation store. */
    public static Partition fakeMEVersionPartition(String evaluationId) {
        // The evaluation id becomes the only partition value; null is refused.
        if (evaluationId == null) throw ErrorContext.iae("The model evaluation store has no evaluation");
        return new Partition(List.of(evaluationId));
    }

    /** Stores the metrics of the evaluation ({@code model_perf}), and sends them to Graphite when the environment names one. */
    public void scoopAndSaveMetrics(AuthCtx authCtx, ModelEvaluationStore mes, Partition partition, MetricsComputationEnvironment env) throws Exception {
        // A single model_perf probe with no configuration, so compute takes every metric the
        // evaluation holds.
        ProbesSet ps = new ProbesSet();
        JsonObject probe = new JsonObject();
        probe.addProperty("type", "model_perf");
        ps.probes.add(probe);
        ComputationResult result = compute(authCtx, mes, partition, ps);
        // Values are stored before any Graphite send; here a Graphite failure reaches the caller.
        metricsService.saveValues_NT(mes.projectKey, mes.id, MetricTargetType.MODEL_EVALUATION_STORE, result.computed);
        if (StringUtils.isNotBlank(env.graphiteServerUrl)) sendToGraphite(env, mes.projectKey, mes.id, result);
    }

    /** The partition that holds the metrics of a version of a saved model. */
    public static Partition fakeSMVersionPartition(String versionId) {
        // The version id becomes the only partition value.
        return new Partition(List.of(versionId));
    }

    /** Adds the performance metrics of the version ({@code perf.json}: {@code metrics}) as {@code model_perf:<NAME>}. */
    public void scoopSavedModelMetrics(SavedModel sm, Partition partition, Map<Metric, String> values) throws IOException {
        File perf = FullModelId.forSavedModelVersion(sm.projectKey, sm.id, partition.id()).getModelFile("perf.json");
        // A missing perf.json, or a missing metrics object, leaves values untouched.
        if (!perf.isFile()) return;
        JsonObject metrics = JSON.parseFile(perf, JsonObject.class).getAsJsonObject("metrics");
        if (metrics == null) return;
        for (Map.Entry<String, JsonElement> e : metrics.entrySet()) {
            // Only numeric JSON values are taken; strings, objects, arrays and nulls are skipped.
            if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isNumber()) continue;
            // Keys are upper-cased, so auc becomes model_perf:AUC, and the number keeps its JSON
            // text form.
            values.put(Metric.of("model_perf", e.getKey().toUpperCase(), null, "DOUBLE"), e.getValue().getAsString());
        }
    }

    /** Stores the values of the saved model's partition, and sends them to Graphite when the environment names one. */
    public void saveMetricsValues(AuthCtx authCtx, SavedModel sm, MetricTargetType targetType, Partition partition, DateTime time,
            Map<Metric, String> values, MetricsComputationEnvironment env) throws Exception {
        ComputationResult result = new ComputationResult();
        result.partition = partition.id();
        // Every value gets the caller's time, in milliseconds.
        values.forEach((m, v) -> result.computed.add(value(m, time.getMillis(), partition, v)));
        metricsService.saveValues_NT(sm.projectKey, sm.id, targetType, result.computed);
        if (StringUtils.isNotBlank(env.graphiteServerUrl)) sendToGraphite(env, sm.projectKey, sm.id, result);
    }

    /** Stores the performance metrics of a new version of the saved model; a failure is only logged. */
    public void saveSavedModelVersionMetricsNoFail(AuthCtx authCtx, SavedModel sm, String versionId) {
        try {
            Partition partition = fakeSMVersionPartition(versionId);
            Map<Metric, String> values = new LinkedHashMap<>();
            scoopSavedModelMetrics(sm, partition, values);
            MetricsComputationEnvironment env = new MetricsComputationEnvironment();
            // A fresh environment has no Graphite URL, so these values are only stored.
            saveMetricsValues(authCtx, sm, MetricTargetType.SAVED_MODEL, partition, DateTime.now(), values, env);
        } catch (Exception e) {
            // Any failure, from reading perf.json to storing, ends here, so the caller carries on.
            logger.warn("Could not store the metrics of version " + versionId + " of " + sm.getFullId(), e);
        }
    }
}
