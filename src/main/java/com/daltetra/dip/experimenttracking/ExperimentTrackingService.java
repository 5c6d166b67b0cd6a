/*
 * Stores MLflow-style tracking data per project and answers the tracking API from it. Every read
 * and write opens its own connection from the inherited database and scopes rows by project_key.
 * Public mutators first load the experiment or run, so a missing id raises NotFoundException
 * before any SQL change. Searches load all candidate rows, then filter with MLflowFilter and sort
 * with comparator in memory. Deleting only flips lifecycle_stage; garbageCollect_NT later removes
 * those rows and their managed-folder artifacts, and createRunsFromAnalyses turns lab models into
 * runs through the same public methods.
 */
package com.daltetra.dip.experimenttracking;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.dao.H2InternalDB;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.experimenttracking.mlflowfilter.MLflowFilter;
import com.daltetra.dip.experimenttracking.mlflowfilter.MLflowFilter.EntityType;
import com.daltetra.dip.experimenttracking.mlflowfilter.MLflowFilterParsingException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service.RunStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The MLflow tracking store of every project, in the internal database {@code experiment-tracking}:
 * experiments, runs, their tags, params, metric histories and logged models. Artifacts live in managed
 * folders, under {@code dss-managed-folder://<folder>/<experimentId>/<runId>/artifacts}.
 */
@Service
public class ExperimentTrackingService extends H2InternalDB {
    static DKULogger logger = DKULogger.getLogger("dku.experimenttracking");

    /**
     * Prefix of the artifact URIs that deleteArtifacts can resolve; URIs with any other scheme are
     * left untouched when rows are garbage-collected.
     */
    public static final String MANAGED_FOLDER_SCHEME = "dss-managed-folder://";
    /**
     * Used whenever a search asks for zero or a negative number of results.
     */
    private static final long DEFAULT_MAX_RESULTS = 1000;
    /**
     * All seven tables of the schema, passed to deleteProjectRows by cleanProject; the
     * experiment_ids sequence is not among them.
     */
    private static final String[] TABLES = {"experiments", "experiment_tags", "runs", "run_tags", "run_params", "run_metrics", "run_models"};

    /**
     * transactionService opens the read transaction that managed-folder lookups need during
     * garbage collection.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private ManagedFoldersService managedFoldersService;

    public ExperimentTrackingService() {
        super("experiment-tracking");
    }

    @Override
    protected String[] schema() {
        // Every statement uses IF NOT EXISTS, so the list can run against a database that already
        // has the tables. Tag and param tables are keyed by owner id plus key, so MERGE replaces a
        // value. run_metrics has no key at all: each logged value is a new row, the table is a
        // history, and it is read through the (run_id, metric_key) index. end_time 0 marks a run
        // that has not ended.
        return new String[] {
            "CREATE SEQUENCE IF NOT EXISTS experiment_ids START WITH 1",
            "CREATE TABLE IF NOT EXISTS experiments (experiment_id VARCHAR(32) PRIMARY KEY, project_key VARCHAR(255) NOT NULL, name VARCHAR(500) NOT NULL, "
                + "artifact_location VARCHAR(4000), lifecycle_stage VARCHAR(32) NOT NULL, creation_time BIGINT NOT NULL, last_update_time BIGINT NOT NULL, "
                + "UNIQUE (project_key, name))",
            "CREATE TABLE IF NOT EXISTS experiment_tags (experiment_id VARCHAR(32) NOT NULL, project_key VARCHAR(255) NOT NULL, tag_key VARCHAR(250) NOT NULL, "
                + "tag_value VARCHAR(5000), PRIMARY KEY (experiment_id, tag_key))",
            "CREATE TABLE IF NOT EXISTS runs (run_id VARCHAR(32) PRIMARY KEY, project_key VARCHAR(255) NOT NULL, experiment_id VARCHAR(32) NOT NULL, "
                + "user_id VARCHAR(255), status VARCHAR(20) NOT NULL, start_time BIGINT NOT NULL, end_time BIGINT NOT NULL, artifact_uri VARCHAR(4000), "
                + "lifecycle_stage VARCHAR(32) NOT NULL)",
            "CREATE TABLE IF NOT EXISTS run_tags (run_id VARCHAR(32) NOT NULL, project_key VARCHAR(255) NOT NULL, tag_key VARCHAR(250) NOT NULL, "
                + "tag_value VARCHAR(8000), PRIMARY KEY (run_id, tag_key))",
            "CREATE TABLE IF NOT EXISTS run_params (run_id VARCHAR(32) NOT NULL, project_key VARCHAR(255) NOT NULL, param_key VARCHAR(250) NOT NULL, "
                + "param_value VARCHAR(8000), PRIMARY KEY (run_id, param_key))",
            "CREATE TABLE IF NOT EXISTS run_metrics (run_id VARCHAR(32) NOT NULL, project_key VARCHAR(255) NOT NULL, metric_key VARCHAR(250) NOT NULL, "
                + "metric_value DOUBLE PRECISION NOT NULL, ts BIGINT NOT NULL, step BIGINT NOT NULL)",
            "CREATE INDEX IF NOT EXISTS run_metrics_run ON run_metrics (run_id, metric_key)",
            "CREATE TABLE IF NOT EXISTS run_models (run_id VARCHAR(32) NOT NULL, project_key VARCHAR(255) NOT NULL, artifact_path VARCHAR(1000) NOT NULL, "
                + "creation_time BIGINT NOT NULL, PRIMARY KEY (run_id, artifact_path))"
        };
    }

    /* ---------------------------------------------------------------- experiments */

    /** The experiment's artifacts go to the given location, else to {@code <artifactsRoot>/<experimentId>}. */
    public String createExperiment(String artifactsRoot, String projectKey, String name, String artifactLocation, List<ExperimentTag> tags) throws SQLException {
        // Checked before any connection opens, so a blank name never reaches the sequence.
        if (StringUtils.isBlank(name)) throw new IllegalArgumentException("Missing value for required parameter 'name'");
        long now = System.currentTimeMillis();
        try (Connection c = getConnection()) {
            // Auto-commit is off so that the experiment row and its tags are committed together.
            c.setAutoCommit(false);
            String id;
            // The id comes from the experiment_ids sequence, so ids are increasing decimal strings
            // such as "1", "2", stored as VARCHAR.
            try (PreparedStatement ps = c.prepareStatement("SELECT NEXT VALUE FOR experiment_ids"); ResultSet rs = ps.executeQuery()) {
                rs.next();
                id = String.valueOf(rs.getLong(1));
            }
            update(c, "INSERT INTO experiments (experiment_id, project_key, name, artifact_location, lifecycle_stage, creation_time, last_update_time) "
                    + "VALUES (?, ?, ?, ?, 'active', ?, ?)", id, projectKey, name,
                    StringUtils.isNotBlank(artifactLocation) ? artifactLocation : artifactsRoot + "/" + id, now, now);
            if (tags != null) {
                for (ExperimentTag t : tags) {
                    // MERGE on (experiment_id, tag_key) means a key repeated in tags keeps its
                    // last value instead of failing.
                    update(c, "MERGE INTO experiment_tags (experiment_id, project_key, tag_key, tag_value) KEY (experiment_id, tag_key) VALUES (?, ?, ?, ?)",
                            id, projectKey, t.key, t.value);
                }
            }
            c.commit();
            return id;
        }
    }

    /**
     * Most experiment methods call this first, to turn a missing id, or an id from another
     * project, into NotFoundException; the project_key filter is what keeps projects apart.
     */
    public Experiment getExperiment(String projectKey, String experimentId) throws SQLException {
        try (Connection c = getConnection()) {
            List<Experiment> l = loadExperiments(c, projectKey, " AND experiment_id = ?", experimentId);
            if (l.isEmpty()) throw new NotFoundException("No experiment with id " + experimentId + " in project " + projectKey);
            return l.get(0);
        }
    }

    /**
     * Names are unique per project, so at most one row can match.
     */
    public Experiment getExperimentByName(String projectKey, String name) throws SQLException {
        try (Connection c = getConnection()) {
            List<Experiment> l = loadExperiments(c, projectKey, " AND name = ?", name);
            if (l.isEmpty()) throw new NotFoundException("No experiment named " + name + " in project " + projectKey);
            return l.get(0);
        }
    }

    /**
     * Loads every experiment of the project, then filters and sorts in memory. The filter is
     * parsed before any database work, so a bad filter fails without a query. Ties under the
     * requested order fall back to experimentId as text, which keeps the order fixed between
     * calls. A maxResults of 0 or less means 1000.
     */
    public List<Experiment> searchExperiments_NT(String projectKey, ViewType viewType, String filter, long maxResults, List<String> orderBy)
            throws SQLException, MLflowFilterParsingException {
        MLflowFilter f = MLflowFilter.parse(filter);
        Comparator<Experiment> order = comparator(orderBy, ExperimentTrackingService::experimentValues, "attributes.creation_time DESC");
        List<Experiment> all;
        try (Connection c = getConnection()) {
            all = loadExperiments(c, projectKey, "");
        }
        return all.stream().filter(e -> viewType.accepts(e.lifecycleStage) && f.matches(experimentValues(e)))
                .sorted(order.thenComparing(e -> e.experimentId)).limit(maxResults > 0 ? maxResults : DEFAULT_MAX_RESULTS).collect(Collectors.toList());
    }

    /** Marks the experiment and its runs deleted; garbage collection removes them for good. */
    public void deleteExperiment(String projectKey, String experimentId) throws SQLException {
        setExperimentLifecycle(projectKey, experimentId, "deleted");
    }

    /**
     * Only a deleted experiment can be restored. Restoring sets every run of the experiment back
     * to active, including runs that were deleted one by one before.
     */
    public void restoreExperiment(String projectKey, String experimentId) throws SQLException {
        if (!"deleted".equals(getExperiment(projectKey, experimentId).lifecycleStage)) {
            throw new InvalidParameterException("Cannot restore experiment " + experimentId + ": it is active");
        }
        setExperimentLifecycle(projectKey, experimentId, "active");
    }

    private void setExperimentLifecycle(String projectKey, String experimentId, String stage) throws SQLException {
        // Existence is checked first because an UPDATE that matches no row succeeds silently.
        getExperiment(projectKey, experimentId);
        try (Connection c = getConnection()) {
            update(c, "UPDATE experiments SET lifecycle_stage = ?, last_update_time = ? WHERE project_key = ? AND experiment_id = ?",
                    stage, System.currentTimeMillis(), projectKey, experimentId);
            // Runs follow the experiment's stage, which is how garbageCollect_NT finds the runs of
            // a deleted experiment among the deleted runs.
            update(c, "UPDATE runs SET lifecycle_stage = ? WHERE project_key = ? AND experiment_id = ?", stage, projectKey, experimentId);
        }
    }

    public void setExperimentName(String projectKey, String experimentId, String newName) throws SQLException {
        if (StringUtils.isBlank(newName)) throw new IllegalArgumentException("Missing value for required parameter 'new_name'");
        getExperiment(projectKey, experimentId);
        try (Connection c = getConnection()) {
            // Excluding the experiment's own id lets a rename to its current name pass. Any other
            // experiment that already holds newName blocks the rename here, before the UNIQUE
            // constraint would.
            if (!loadExperiments(c, projectKey, " AND name = ? AND experiment_id <> ?", newName, experimentId).isEmpty()) {
                throw new InvalidParameterException("An experiment named " + newName + " exists");
            }
            update(c, "UPDATE experiments SET name = ?, last_update_time = ? WHERE project_key = ? AND experiment_id = ?",
                    newName, System.currentTimeMillis(), projectKey, experimentId);
        }
    }

    public void setExperimentTag(String projectKey, String experimentId, String key, String value) throws SQLException {
        if (StringUtils.isBlank(key)) throw new IllegalArgumentException("Missing value for required parameter 'key'");
        getExperiment(projectKey, experimentId);
        try (Connection c = getConnection()) {
            // MERGE overwrites the value of an existing key; a null value is stored as NULL.
            update(c, "MERGE INTO experiment_tags (experiment_id, project_key, tag_key, tag_value) KEY (experiment_id, tag_key) VALUES (?, ?, ?, ?)",
                    experimentId, projectKey, key, value);
        }
    }

    /**
     * where is appended to the SQL after the project_key test and must carry its own ?
     * placeholders. args fill those placeholders after projectKey, which prepend puts first. Tags
     * are then read with a second query per experiment, in key order, once the first result set is
     * closed.
     */
    private List<Experiment> loadExperiments(Connection c, String projectKey, String where, Object... args) throws SQLException {
        List<Experiment> ret = new ArrayList<>();
        Object[] all = prepend(projectKey, args);
        try (PreparedStatement ps = prepare(c, "SELECT experiment_id, name, artifact_location, lifecycle_stage, creation_time, last_update_time "
                + "FROM experiments WHERE project_key = ?" + where, all); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Experiment e = new Experiment();
                e.projectKey = projectKey;
                e.experimentId = rs.getString(1);
                e.name = rs.getString(2);
                e.artifactLocation = rs.getString(3);
                e.lifecycleStage = rs.getString(4);
                e.creationTime = rs.getLong(5);
                e.lastUpdateTime = rs.getLong(6);
                ret.add(e);
            }
        }
        for (Experiment e : ret) {
            // experiment_id is the primary key of experiments, and the ids come from rows already
            // filtered by project, so filtering tags by id alone cannot mix projects.
            try (PreparedStatement ps = prepare(c, "SELECT tag_key, tag_value FROM experiment_tags WHERE experiment_id = ? ORDER BY tag_key", e.experimentId);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) e.tags.add(new ExperimentTag(rs.getString(1), rs.getString(2)));
            }
        }
        return ret;
    }

    /**
     * Exposes an experiment to MLflowFilter and comparator: tags by key, a fixed set of
     * attributes, and null for any other entity type or unknown key, so a metric or param clause
     * finds no value. Times come back as Long so that they compare as numbers.
     */
    private static MLflowFilter.ValueSource experimentValues(Experiment e) {
        return (type, key) -> {
            if (type == EntityType.TAG) return e.tags.stream().filter(t -> t.key.equals(key)).map(t -> t.value).findFirst().orElse(null);
            if (type != EntityType.ATTRIBUTE) return null;
            switch (key) {
                case "name": return e.name;
                case "experiment_id": return e.experimentId;
                case "lifecycle_stage": return e.lifecycleStage;
                case "creation_time": return e.creationTime;
                case "last_update_time": return e.lastUpdateTime;
                default: return null;
            }
        };
    }

    /* ---------------------------------------------------------------- runs */

    /** Starts a run in an active experiment; its artifacts go under the experiment's location. */
    public Run createRun(String artifactsRoot, String projectKey, String experimentId, String userId, long startTime, List<RunTag> tags) throws SQLException {
        // Creating a run in a deleted experiment is refused. The experiment's own location, when
        // set, wins over artifactsRoot.
        Experiment e = getExperiment(projectKey, experimentId);
        if (!"active".equals(e.lifecycleStage)) throw new IllegalArgumentException("Experiment " + experimentId + " must be active to create a run in it");
        // A UUID without its four dashes has 32 hex characters, exactly the width of run_id
        // VARCHAR(32).
        String runId = UUID.randomUUID().toString().replace("-", "");
        String root = StringUtils.isNotBlank(e.artifactLocation) ? e.artifactLocation : artifactsRoot + "/" + experimentId;
        try (Connection c = getConnection()) {
            c.setAutoCommit(false);
            update(c, "INSERT INTO runs (run_id, project_key, experiment_id, user_id, status, start_time, end_time, artifact_uri, lifecycle_stage) "
                    + "VALUES (?, ?, ?, ?, 'RUNNING', ?, 0, ?, 'active')", runId, projectKey, experimentId, userId,
                    startTime > 0 ? startTime : System.currentTimeMillis(), root + "/" + runId + "/artifacts");
            if (tags != null) {
                // Tags use the same connection before commit, so a blank tag key throws before
                // commit is reached.
                for (RunTag t : tags) setRunTag(c, projectKey, runId, t.key, t.value);
            }
            c.commit();
        }
        // Read back on a new connection after commit, so the caller gets the stored row with its
        // tags.
        return getRun(projectKey, runId, false);
    }

    /** With failIfDeleted, a run marked deleted is an error rather than an answer. */
    public Run getRun(String projectKey, String runId, boolean failIfDeleted) throws SQLException {
        Run run;
        try (Connection c = getConnection()) {
            // project_key in the query makes a run of another project look missing.
            List<Run> l = loadRuns(c, projectKey, " AND run_id = ?", runId);
            if (l.isEmpty()) throw new NotFoundException("Run with id=" + runId + " not found");
            run = l.get(0);
        }
        // Every caller in this class passes false and checks the stage itself where it needs to.
        if (failIfDeleted && "deleted".equals(run.info.lifecycleStage)) throw new IllegalArgumentException("Run " + runId + " is deleted");
        return run;
    }

    /**
     * Write paths use this. It rejects a blank id before any query, and it rejects any run whose
     * stage is not exactly active.
     */
    private Run getActiveRun(String projectKey, String runId) throws SQLException {
        if (StringUtils.isBlank(runId)) throw new IllegalArgumentException("Missing value for required parameter 'run_id'");
        Run run = getRun(projectKey, runId, false);
        if (!"active".equals(run.info.lifecycleStage)) {
            throw new IllegalArgumentException("The run " + runId + " must be in the 'active' state. Current state is " + run.info.lifecycleStage + ".");
        }
        return run;
    }

    public Run setRunStatusEndTime(String projectKey, String runId, String status, long endTime) throws SQLException {
        getActiveRun(projectKey, runId);
        // The status must name a RunStatus constant exactly, e.g. "FINISHED". A lowercase or null
        // status fails valueOf and is rethrown as a bad argument, after the active-run check has
        // already passed.
        try {
            RunStatus.valueOf(status);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid run status: " + status);
        }
        try (Connection c = getConnection()) {
            // endTime is stored as given, with no fallback to now.
            update(c, "UPDATE runs SET status = ?, end_time = ? WHERE project_key = ? AND run_id = ?", status, endTime, projectKey, runId);
        }
        return getRun(projectKey, runId, false);
    }

    /**
     * Accepts any stage string and any current stage, unlike the write paths, which need an active
     * run.
     */
    public Run setRunLifecycle(String projectKey, String runId, String stage) throws SQLException {
        getRun(projectKey, runId, false);
        try (Connection c = getConnection()) {
            update(c, "UPDATE runs SET lifecycle_stage = ? WHERE project_key = ? AND run_id = ?", stage, projectKey, runId);
        }
        return getRun(projectKey, runId, false);
    }

    /** Older clients send the run id as {@code run_uuid}. */
    public void setRunTag(String projectKey, String runUuid, String runId, String key, String value) throws SQLException {
        // A non-blank run_id wins; run_uuid is used only when run_id is blank.
        String id = StringUtils.isNotBlank(runId) ? runId : runUuid;
        getActiveRun(projectKey, id);
        try (Connection c = getConnection()) {
            setRunTag(c, projectKey, id, key, value);
        }
    }

    /**
     * Shared by the public setter, createRun and logBatch, so all three validate the key the same
     * way; MERGE replaces an existing tag's value.
     */
    private void setRunTag(Connection c, String projectKey, String runId, String key, String value) throws SQLException {
        if (StringUtils.isBlank(key)) throw new IllegalArgumentException("Missing value for required parameter 'key'");
        update(c, "MERGE INTO run_tags (run_id, project_key, tag_key, tag_value) KEY (run_id, tag_key) VALUES (?, ?, ?, ?)", runId, projectKey, key, value);
    }

    public void deleteRunTag(String projectKey, String runId, String key) throws SQLException {
        getActiveRun(projectKey, runId);
        try (Connection c = getConnection()) {
            // update returns the number of deleted rows; 0 means the key was not set on the run.
            if (update(c, "DELETE FROM run_tags WHERE project_key = ? AND run_id = ? AND tag_key = ?", projectKey, runId, key) == 0) {
                throw new NotFoundException("No tag with name: " + key + " in run with id " + runId);
            }
        }
    }

    /** A param cannot change once logged; logging the same value again is allowed. */
    public void insertParameter(String projectKey, String runUuid, String runId, String key, String value) throws SQLException {
        String id = StringUtils.isNotBlank(runId) ? runId : runUuid;
        getActiveRun(projectKey, id);
        try (Connection c = getConnection()) {
            insertParameter(c, projectKey, id, key, value);
        }
    }

    /**
     * The check reads and writes on the caller's connection, so inside logBatch a second param
     * with the same key sees the first. The same value is skipped, while a different value fails
     * the whole batch.
     */
    private void insertParameter(Connection c, String projectKey, String runId, String key, String value) throws SQLException {
        if (StringUtils.isBlank(key)) throw new IllegalArgumentException("Missing value for required parameter 'key'");
        try (PreparedStatement ps = prepare(c, "SELECT param_value FROM run_params WHERE run_id = ? AND param_key = ?", runId, key);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                // StringUtils.equals treats two nulls as equal, so logging null a second time is
                // allowed too.
                if (!StringUtils.equals(rs.getString(1), value)) {
                    throw new IllegalArgumentException("Changing param values is not allowed. Param with key='" + key + "' was already logged with value='"
                            + rs.getString(1) + "' for run ID='" + runId + "'. Attempted logging new value '" + value + "'.");
                }
                return;
            }
        }
        update(c, "INSERT INTO run_params (run_id, project_key, param_key, param_value) VALUES (?, ?, ?, ?)", runId, projectKey, key, value);
    }

    /** Adds a value to the metric's history. */
    public void insertUpdateMetric(String projectKey, String runUuid, String runId, String key, double value, long timestamp, long step) throws SQLException {
        String id = StringUtils.isNotBlank(runId) ? runId : runUuid;
        getActiveRun(projectKey, id);
        try (Connection c = getConnection()) {
            insertMetric(c, projectKey, id, new RunMetric(key, value, timestamp, step));
        }
    }

    /**
     * Every call appends a row, even when the key, step and timestamp repeat; a timestamp of 0 or
     * less becomes now.
     */
    private void insertMetric(Connection c, String projectKey, String runId, RunMetric m) throws SQLException {
        if (StringUtils.isBlank(m.key)) throw new IllegalArgumentException("Missing value for required parameter 'key'");
        update(c, "INSERT INTO run_metrics (run_id, project_key, metric_key, metric_value, ts, step) VALUES (?, ?, ?, ?, ?, ?)",
                runId, projectKey, m.key, m.value, m.timestamp > 0 ? m.timestamp : System.currentTimeMillis(), m.step);
    }

    /** Logs everything or nothing. */
    public void logBatch(String projectKey, String runId, List<RunMetric> metrics, List<RunParam> params, List<RunTag> tags) throws SQLException {
        // Checked before the transaction opens, so an unknown or inactive run changes nothing.
        getActiveRun(projectKey, runId);
        try (Connection c = getConnection()) {
            c.setAutoCommit(false);
            try {
                // Params go first, then metrics, then tags; a failure in any of them rolls back
                // all rows written so far.
                if (params != null) for (RunParam p : params) insertParameter(c, projectKey, runId, p.key, p.value);
                if (metrics != null) for (RunMetric m : metrics) insertMetric(c, projectKey, runId, m);
                if (tags != null) for (RunTag t : tags) setRunTag(c, projectKey, runId, t.key, t.value);
                c.commit();
            } catch (SQLException | RuntimeException e) {
                // Bad keys and param conflicts throw IllegalArgumentException rather than
                // SQLException, so both kinds of exception must trigger the rollback before being
                // rethrown.
                c.rollback();
                throw e;
            }
        }
    }

    /**
     * Returns every logged value of one key, ordered by step and then timestamp. An unknown key
     * gives an empty list, while an unknown run throws NotFoundException; a deleted run's history
     * can still be read.
     */
    public List<RunMetric> getMetricHistory(String projectKey, String runId, String key) throws SQLException {
        getRun(projectKey, runId, false);
        List<RunMetric> ret = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = prepare(c, "SELECT metric_value, ts, step FROM run_metrics "
                + "WHERE project_key = ? AND run_id = ? AND metric_key = ? ORDER BY step, ts", projectKey, runId, key); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) ret.add(new RunMetric(key, rs.getDouble(1), rs.getLong(2), rs.getLong(3)));
        }
        return ret;
    }

    public void logModel(String projectKey, String runUuid, String runId, String artifactPath) throws SQLException {
        String id = StringUtils.isNotBlank(runId) ? runId : runUuid;
        getActiveRun(projectKey, id);
        if (StringUtils.isBlank(artifactPath)) throw new IllegalArgumentException("The model has no artifact_path");
        try (Connection c = getConnection()) {
            // MERGE on (run_id, artifact_path) means logging the same path again refreshes
            // creation_time instead of adding a second model.
            update(c, "MERGE INTO run_models (run_id, project_key, artifact_path, creation_time) KEY (run_id, artifact_path) VALUES (?, ?, ?, ?)",
                    id, projectKey, artifactPath, System.currentTimeMillis());
        }
    }

    /**
     * Ordered oldest first, with the path breaking ties; deleted runs are still listed.
     */
    public List<Model> listRunModels(String projectKey, String runId) throws SQLException {
        getRun(projectKey, runId, false);
        List<Model> ret = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = prepare(c, "SELECT artifact_path, creation_time FROM run_models "
                + "WHERE project_key = ? AND run_id = ? ORDER BY creation_time, artifact_path", projectKey, runId); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Model m = new Model();
                m.runId = runId;
                m.artifactPath = rs.getString(1);
                m.creationTime = rs.getLong(2);
                ret.add(m);
            }
        }
        return ret;
    }

    /**
     * The runs of the given experiments that pass the view type and the filter, in the given order (by
     * default the latest started first). With no experiment given, none, or with allExperimentsIfNone all
     * the project's.
     */
    public List<Run> searchRuns_NT(String projectKey, List<String> experimentIds, ViewType viewType, String filter, long maxResults, List<String> orderBy,
                                   boolean allExperimentsIfNone) throws SQLException, MLflowFilterParsingException {
        // The filter and the comparator are built before any query, so a malformed filter or order
        // clause fails first.
        MLflowFilter f = MLflowFilter.parse(filter);
        Comparator<Run> order = comparator(orderBy, ExperimentTrackingService::runValues, "attributes.start_time DESC");
        List<Run> runs = new ArrayList<>();
        try (Connection c = getConnection()) {
            // An empty or null experiment list yields no runs at all unless allExperimentsIfNone
            // is set.
            if (experimentIds == null || experimentIds.isEmpty()) {
                if (allExperimentsIfNone) runs.addAll(loadRuns(c, projectKey, ""));
            } else {
                for (String e : experimentIds) runs.addAll(loadRuns(c, projectKey, " AND experiment_id = ?", e));
            }
        }
        // Uses the same in-memory filter, order and limit as the experiment search, with runId
        // breaking ties.
        return runs.stream().filter(r -> viewType.accepts(r.info.lifecycleStage) && f.matches(runValues(r)))
                .sorted(order.thenComparing(r -> r.info.runId)).limit(maxResults > 0 ? maxResults : DEFAULT_MAX_RESULTS).collect(Collectors.toList());
    }

    /**
     * Follows the same where and argument rules as loadExperiments. After the runs are read, three
     * more queries per run fill in tags, params and the latest metric values.
     */
    private List<Run> loadRuns(Connection c, String projectKey, String where, Object... args) throws SQLException {
        List<Run> ret = new ArrayList<>();
        try (PreparedStatement ps = prepare(c, "SELECT run_id, experiment_id, user_id, status, start_time, end_time, artifact_uri, lifecycle_stage "
                + "FROM runs WHERE project_key = ?" + where, prepend(projectKey, args)); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Run r = new Run();
                r.info.runId = rs.getString(1);
                r.info.experimentId = rs.getString(2);
                r.info.userId = rs.getString(3);
                r.info.status = rs.getString(4);
                r.info.startTime = rs.getLong(5);
                r.info.endTime = rs.getLong(6);
                r.info.artifactUri = rs.getString(7);
                r.info.lifecycleStage = rs.getString(8);
                ret.add(r);
            }
        }
        for (Run r : ret) {
            try (PreparedStatement ps = prepare(c, "SELECT tag_key, tag_value FROM run_tags WHERE run_id = ? ORDER BY tag_key", r.info.runId);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) r.data.runTags.add(new RunTag(rs.getString(1), rs.getString(2)));
            }
            try (PreparedStatement ps = prepare(c, "SELECT param_key, param_value FROM run_params WHERE run_id = ? ORDER BY param_key", r.info.runId);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) r.data.runParams.add(new RunParam(rs.getString(1), rs.getString(2)));
            }
            // The latest value of each metric: highest step, then latest timestamp, then highest value
            Map<String, RunMetric> latest = new HashMap<>();
            // Ascending order lets each later row overwrite the map entry, so the last row of a
            // key wins. For example, (loss, step 1, ts 200, 0.5) followed by (loss, step 2, ts
            // 100, 0.4) keeps 0.4, because step outranks timestamp.
            try (PreparedStatement ps = prepare(c, "SELECT metric_key, metric_value, ts, step FROM run_metrics WHERE run_id = ? "
                    + "ORDER BY metric_key, step, ts, metric_value", r.info.runId); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) latest.put(rs.getString(1), new RunMetric(rs.getString(1), rs.getDouble(2), rs.getLong(3), rs.getLong(4)));
            }
            // HashMap order is arbitrary, so the metrics are sorted by key before they are added.
            latest.values().stream().sorted(Comparator.comparing(m -> m.key)).forEach(r.data.runMetrics::add);
        }
        return ret;
    }

    /**
     * Metric values are boxed as Double so that comparator compares them as numbers. Any entity
     * type other than metric, param or tag is read as an attribute, and an unknown key gives null.
     */
    private static MLflowFilter.ValueSource runValues(Run r) {
        return (type, key) -> {
            switch (type) {
                case METRIC: return r.data.runMetrics.stream().filter(m -> m.key.equals(key)).map(m -> (Object) m.value).findFirst().orElse(null);
                case PARAMETER: return r.data.runParams.stream().filter(p -> p.key.equals(key)).map(p -> p.value).findFirst().orElse(null);
                case TAG: return r.getTagValue(key);
                default:
                    switch (key) {
                        case "run_id": return r.info.runId;
                        case "run_name": return r.getRunName();
                        case "status": return r.info.status;
                        case "user_id": return r.info.userId;
                        case "artifact_uri": return r.info.artifactUri;
                        case "lifecycle_stage": return r.info.lifecycleStage;
                        case "experiment_id": return r.info.experimentId;
                        case "start_time": return r.info.startTime;
                        case "end_time": return r.info.endTime;
                        default: return null;
                    }
            }
        };
    }

    /** Orders by clauses such as {@code metrics.rmse DESC} or {@code name}; missing values last. */
    private static <T> Comparator<T> comparator(List<String> orderBy, Function<T, MLflowFilter.ValueSource> values, String byDefault)
            throws MLflowFilterParsingException {
        // Without clauses the given default applies, e.g. "attributes.start_time DESC" for runs.
        // Each later clause only breaks ties of the earlier ones, chained onto a comparator that
        // starts out calling everything equal.
        List<String> clauses = orderBy == null || orderBy.isEmpty() ? List.of(byDefault) : orderBy;
        Comparator<T> ret = (a, b) -> 0;
        for (String clause : clauses) {
            // Splits only at whitespace followed by a final asc or desc, in any letter case. So
            // "metrics.rmse DESC" gives ["metrics.rmse", "DESC"], while "name" stays whole and
            // sorts ascending.
            String[] parts = clause.trim().split("\\s+(?=(?i:asc|desc)$)");
            boolean desc = parts.length == 2 && parts[1].equalsIgnoreCase("desc");
            // The identifier is parsed once per clause, so a bad one fails when the comparator is
            // built rather than during sorting.
            MLflowFilter.Clause id = MLflowFilter.identifier(parts[0]);
            Comparator<T> one = (a, b) -> {
                Object va = values.apply(a).get(id.type, id.key), vb = values.apply(b).get(id.type, id.key);
                // A missing value sorts after any present one in either direction, because desc is
                // applied only below: null against 5 returns 1 for both ASC and DESC.
                if (va == null || vb == null) return va == null ? (vb == null ? 0 : 1) : -1;
                // Two numbers compare as doubles, so 9 sorts before 10. Anything else, including a
                // number against a string, compares as text, where "10" sorts before "9".
                int cmp = va instanceof Number na && vb instanceof Number nb ? Double.compare(na.doubleValue(), nb.doubleValue())
                        : va.toString().compareTo(vb.toString());
                return desc ? -cmp : cmp;
            };
            ret = ret.thenComparing(one);
        }
        return ret;
    }

    /* ---------------------------------------------------------------- maintenance */

    /**
     * Removes for good the project's deleted runs and experiments (and the runs of deleted experiments),
     * with their artifacts in managed folders, as the caller.
     */
    public void garbageCollect_NT(AuthCtx authCtx, String projectKey) throws SQLException, IOException, DKUSecurityException {
        List<Run> runs;
        List<Experiment> experiments;
        // Both lists are read before any deletion, on a connection that is closed before any
        // artifact is touched.
        try (Connection c = getConnection()) {
            runs = loadRuns(c, projectKey, " AND lifecycle_stage = 'deleted'");
            experiments = loadExperiments(c, projectKey, " AND lifecycle_stage = 'deleted'");
        }
        for (Run r : runs) {
            deleteArtifacts(authCtx, projectKey, StringUtils.removeEnd(r.info.artifactUri, "/artifacts"));
            try (Connection c = getConnection()) {
                // Child tables are cleared before the runs row itself.
                for (String table : new String[] {"run_tags", "run_params", "run_metrics", "run_models", "runs"}) {
                    update(c, "DELETE FROM " + table + " WHERE project_key = ? AND run_id = ?", projectKey, r.info.runId);
                }
            }
        }
        for (Experiment e : experiments) {
            // An experiment's location is deleted as a whole; a location outside managed folders
            // is skipped by deleteArtifacts, and only the rows go.
            deleteArtifacts(authCtx, projectKey, e.artifactLocation);
            try (Connection c = getConnection()) {
                update(c, "DELETE FROM experiment_tags WHERE project_key = ? AND experiment_id = ?", projectKey, e.experimentId);
                update(c, "DELETE FROM experiments WHERE project_key = ? AND experiment_id = ?", projectKey, e.experimentId);
            }
        }
        logger.info("Garbage-collected " + runs.size() + " runs and " + experiments.size() + " experiments of project " + projectKey);
    }

    private void deleteArtifacts(AuthCtx authCtx, String projectKey, String uri) throws IOException, DKUSecurityException {
        if (uri == null || !uri.startsWith(MANAGED_FOLDER_SCHEME)) return;
        String rest = uri.substring(MANAGED_FOLDER_SCHEME.length());
        int slash = rest.indexOf('/');
        if (slash < 0) return;
        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MANAGED_FOLDER, rest.substring(0, slash));
        try {
            ManagedFolder mf;
            // The folder is looked up inside a read transaction that ends before the handler is
            // built, so no transaction is held while files are removed.
            try (Transaction t = transactionService.beginRead()) {
                mf = managedFoldersService.getMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
            }
            try (ManagedFolderHandler h = mf.buildHandler(authCtx)) {
                h.delete(h.resolve(rest.substring(slash + 1)));
            }
        } catch (NotFoundException | IllegalArgumentException e) {
            logger.warn("Cannot delete artifacts at " + uri + ": " + e.getMessage());
        }
    }

    /** Removes every experiment and run of the project. */
    public void cleanProject(String projectKey) throws SQLException {
        deleteProjectRows(projectKey, TABLES);
    }

    /**
     * Records trained models of the project's ML lab as finished runs of the experiment: the model's
     * scalar settings as params, its test metrics as metrics, its id, algorithm and task as tags.
     */
    public void createRunsFromAnalyses(AuthCtx user, String projectKey, List<FullModelId> fullModelIds, String experimentId) throws SQLException, IOException {
        // Models are imported one by one, each through createRun, logBatch and
        // setRunStatusEndTime. A failure on one model stops the loop, and the runs already made
        // for earlier models remain.
        Experiment e = getExperiment(projectKey, experimentId);
        for (FullModelId fmi : fullModelIds) {
            fmi.checkIdsValidity(projectKey);
            // Only a lab model that has train_info.json can be imported; any other raises
            // NotFoundException.
            if (!fmi.isAnalysisModel() || !fmi.checkModelFileExists("train_info.json")) throw new NotFoundException("No lab model " + fmi);
            JsonObject ti = fmi.getTrainInfo();
            String algorithm = str(ti, "algorithm");
            List<RunTag> tags = new ArrayList<>();
            // The run name tag reads "<algorithm> <modelId> (<sessionId>)", with "model" when the
            // train info gives no algorithm.
            tags.add(new RunTag("mlflow.runName", (algorithm == null ? "model" : algorithm) + " " + fmi.modelId + " (" + fmi.sessionId + ")"));
            tags.add(new RunTag("dku-ext.fullModelId", fmi.toString()));
            tags.add(new RunTag("dku-ext.dssUser", user.getIdentifier()));
            if (algorithm != null) tags.add(new RunTag("dku-ext.algorithm", algorithm));
            if (str(ti, "predictionType") != null) tags.add(new RunTag("dku-ext.predictionType", str(ti, "predictionType")));
            if (str(ti, "target") != null) tags.add(new RunTag("dku-ext.target", str(ti, "target")));
            // The start time falls back to now and the end time to the start, so a model with no
            // times gets a zero-length run.
            long start = ti.has("startTime") ? ti.get("startTime").getAsLong() : System.currentTimeMillis();
            // The experiment's location is passed as the root, which createRun uses only as a
            // fallback when that same location is blank.
            Run run = createRun(e.artifactLocation, projectKey, experimentId, user.getIdentifier(), start, tags);
            List<RunParam> params = new ArrayList<>();
            List<RunMetric> metrics = new ArrayList<>();
            JsonObject model = fmi.parseModelFileIfExists("model.json", JsonObject.class).orElse(new JsonObject());
            // Only top-level primitive settings become params, stored as strings; nested objects
            // and arrays are skipped.
            for (Map.Entry<String, JsonElement> p : model.entrySet()) {
                if (p.getValue().isJsonPrimitive()) params.add(new RunParam(p.getKey(), p.getValue().getAsString()));
            }
            JsonObject perf = fmi.parseModelFileIfExists("perf.json", JsonObject.class).orElse(new JsonObject());
            long end = ti.has("endTime") ? ti.get("endTime").getAsLong() : start;
            if (perf.has("metrics") && perf.get("metrics").isJsonObject()) {
                for (Map.Entry<String, JsonElement> m : perf.getAsJsonObject("metrics").entrySet()) {
                    // Only numeric metrics are kept, each logged once at the end time with step 0.
                    if (m.getValue().isJsonPrimitive() && m.getValue().getAsJsonPrimitive().isNumber()) {
                        metrics.add(new RunMetric(m.getKey(), m.getValue().getAsDouble(), end, 0));
                    }
                }
            }
            // Logged while the run is still RUNNING and active, since logBatch refuses inactive
            // runs; no tags are passed because they were set when the run was created.
            logBatch(projectKey, run.info.runId, metrics, params, null);
            String state = str(ti, "state");
            // Train state DONE maps to FINISHED and FAILED maps to FAILED. Any other state leaves
            // the run RUNNING, though its end time is still set.
            setRunStatusEndTime(projectKey, run.info.runId, "DONE".equals(state) ? "FINISHED" : "FAILED".equals(state) ? "FAILED" : "RUNNING", end);
            logger.info("Imported lab model " + fmi + " as run " + run.info.runId + " (" + metrics.size() + " metrics)");
        }
    }

    private static String str(JsonObject o, String key) {
        // An absent key and a JSON null both give null, which callers treat as not set.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /* ---------------------------------------------------------------- SQL */

    private static Object[] prepend(Object first, Object[] rest) {
        // Puts projectKey ahead of the caller's arguments, to match the project_key = ? that
        // starts every load query; e.g. ("P", ["7"]) gives ["P", "7"].
        Object[] all = new Object[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        // JDBC parameters are numbered from 1, hence i + 1; values are bound as parameters, never
        // pasted into the SQL text.
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    private static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args)) {
            // Returns the affected row count, which deleteRunTag uses to detect a missing tag.
            return ps.executeUpdate();
        }
    }
}
