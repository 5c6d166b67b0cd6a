/*
 * Exposes experiment-tracking runs as a read-only dataset. read asks ExperimentTrackingService for
 * the runs that the dataset's ExperimentsDBDatasetParams select and turns each run into one or
 * more string rows, all held in memory. It returns a RowReader over that list whose columns come
 * from getSchema, so the row layout in read and the column list in getSchema must stay in step.
 * Writing and clearing throw, and the dataset has no partitions.
 */
package com.daltetra.dip.datasets.experimentsdb;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SchemaColumn.Type;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.experimenttracking.ExperimentTrackingService;
import com.daltetra.dip.experimenttracking.Run;
import com.daltetra.dip.experimenttracking.RunMetric;
import com.daltetra.dip.experimenttracking.RunParam;
import com.daltetra.dip.experimenttracking.RunTag;
import com.daltetra.dip.experimenttracking.mlflowfilter.MLflowFilterParsingException;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.google.gson.JsonObject;

/**
 * A read-only dataset over the runs of experiment tracking (type {@code ExperimentsDB}), laid out as
 * its {@link ExperimentsDBDatasetParams} say.
 */
public class ExperimentsDBDatasetHandler extends DatasetHandler {
    public static final String TYPE = "ExperimentsDB";

    /**
     * These are the first eight fields of every row, in the order read fills them; getSchema makes
     * names ending in Time BIGINT, so startTime and endTime are the only numeric ones.
     */
    private static final String[] RUN_COLUMNS = {"experimentId", "runId", "runName", "status", "startTime", "endTime", "userId", "artifactUri"};

    public ExperimentsDBDatasetHandler(AuthCtx authCtx, Dataset dataset) {
        super(authCtx, dataset);
    }

    /**
     * Lists the run columns first; LONG then adds itemType, key, value, step and timestamp, and
     * JSON adds params, metrics and tags as strings. Example: LONG gives 8 + 5 = 13 columns and
     * JSON gives 8 + 3 = 11.
     */
    public static Schema getSchema(ExperimentsDBDatasetParams.RetrievalScope scope, ExperimentsDBDatasetParams.Format format) {
        Schema s = new Schema();
        s.columns = new ArrayList<>();
        for (String c : RUN_COLUMNS) s.columns.add(new SchemaColumn(c, c.endsWith("Time") ? Type.BIGINT : Type.STRING));
        if (format == ExperimentsDBDatasetParams.Format.LONG) {
            s.columns.add(new SchemaColumn("itemType", Type.STRING));
            s.columns.add(new SchemaColumn("key", Type.STRING));
            s.columns.add(new SchemaColumn("value", Type.STRING));
            s.columns.add(new SchemaColumn("step", Type.BIGINT));
            s.columns.add(new SchemaColumn("timestamp", Type.BIGINT));
        } else {
            for (String c : new String[] {"params", "metrics", "tags"}) s.columns.add(new SchemaColumn(c, Type.STRING));
        }
        return s;
    }

    /** The meta of the type: a new dataset of it shows the runs of its project's experiments. */
    public static class Meta extends DatasetMeta<ExperimentsDBDatasetParams, ExperimentsDBDatasetHandler> {
        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        protected ExperimentsDBDatasetParams newParams(String connection, String path) {
            return new ExperimentsDBDatasetParams();
        }

        @Override
        public ExperimentsDBDatasetHandler build(AuthCtx authCtx, Dataset dataset) {
            return new ExperimentsDBDatasetHandler(authCtx, dataset);
        }
    }

    @Override
    public RowReader read(List<Partition> partitions) throws IOException {
        ExperimentsDBDatasetParams p = dataset.getParamsAs(ExperimentsDBDatasetParams.class);
        List<Run> runs;
        try {
            // All matching runs load in one call; filter-parsing and SQL failures are wrapped as
            // an IOException whose message names the dataset.
            runs = SpringUtils.getBean(ExperimentTrackingService.class).searchRuns_NT(dataset.getProjectKey(), p.experimentIds, p.viewType, p.filter, 0,
                    p.orderBy, true);
        } catch (MLflowFilterParsingException | SQLException e) {
            throw new IOException("Cannot read the runs of " + dataset.getFullName() + ": " + e.getMessage(), e);
        }
        List<String[]> rows = new ArrayList<>();
        for (Run r : runs) {
            // An endTime of zero or less becomes null, which is an empty field; startTime is
            // always written, even when it is zero.
            String[] base = {r.info.experimentId, r.info.runId, r.getRunName(), r.info.status, String.valueOf(r.info.startTime),
                    r.info.endTime > 0 ? String.valueOf(r.info.endTime) : null, r.info.userId, r.info.artifactUri};
            // JSON layout gives one row per run, with params, metrics and tags each as one JSON
            // object keyed by name. Metrics give only the value held in runMetrics, with no
            // history, and a repeated key keeps its last value.
            if (p.format == ExperimentsDBDatasetParams.Format.JSON) {
                JsonObject params = new JsonObject(), metrics = new JsonObject(), tags = new JsonObject();
                for (RunParam rp : r.data.runParams) params.addProperty(rp.key, rp.value);
                for (RunMetric m : r.data.runMetrics) metrics.addProperty(m.key, m.value);
                for (RunTag t : r.data.runTags) tags.addProperty(t.key, t.value);
                rows.add(concat(base, params.toString(), metrics.toString(), tags.toString()));
                continue;
            }
            // LONG layout gives one row per param and per tag, with null step and timestamp, and
            // then one row per recorded value of each metric. Example: 2 params, 1 tag and one
            // metric logged at 3 steps give 2 + 1 + 3 = 6 rows, all starting with the same run
            // fields.
            for (RunParam rp : r.data.runParams) rows.add(concat(base, "param", rp.key, rp.value, null, null));
            for (RunTag t : r.data.runTags) rows.add(concat(base, "tag", t.key, t.value, null, null));
            for (RunMetric latest : r.data.runMetrics) {
                List<RunMetric> history;
                try {
                    // Each entry of runMetrics is used only for its key; the full history is
                    // fetched with one service call per metric.
                    history = SpringUtils.getBean(ExperimentTrackingService.class).getMetricHistory(dataset.getProjectKey(), r.info.runId, latest.key);
                } catch (SQLException e) {
                    throw new IOException(e);
                }
                for (RunMetric m : history) {
                    rows.add(concat(base, "metric", m.key, String.valueOf(m.value), String.valueOf(m.step), String.valueOf(m.timestamp)));
                }
            }
        }
        // Column names come from the same getSchema that defines the dataset schema, so they match
        // the order in which the rows were filled.
        List<String> columns = getSchema(p.scope, p.format).getColumns().stream().map(c -> c.name).collect(Collectors.toList());
        // Every row is built before the reader is returned, so the reader only walks a list and
        // close has nothing to release.
        Iterator<String[]> it = rows.iterator();
        return new RowReader() {
            @Override
            public List<String> columns() {
                return columns;
            }

            @Override
            public String[] next() {
                // Returns null once the list is exhausted, which ends the read.
                return it.hasNext() ? it.next() : null;
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * Returns a new array with base followed by more and leaves base unchanged, which lets one
     * base array serve every row of a run.
     */
    private static String[] concat(String[] base, String... more) {
        String[] ret = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, ret, base.length, more.length);
        return ret;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() {
        return false;
    }

    @Override
    public List<Partition> listPartitions() {
        // With no partitions, the dataset is always read as a whole.
        return new ArrayList<>();
    }

    @Override
    public void clearData() {
        throw new UnsupportedOperationException("Dataset " + dataset.getFullName() + " shows experiment runs and cannot be cleared");
    }

    @Override
    public RowWriter write(boolean append) {
        throw new UnsupportedOperationException("Dataset " + dataset.getFullName() + " shows experiment runs and cannot be written");
    }

    @Override
    public void clearPartitions(List<Partition> partitions) {
        // Clearing partitions is refused in the same way as clearing the whole dataset.
        clearData();
    }
}
