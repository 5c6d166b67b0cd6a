/*
 * Names one trained model, either a model of an analysis or a version of a saved model, and maps
 * that name to its folder and files under the data directory. An id is built through forAnalysis,
 * forSavedModelVersion or parse. checkIdsValidity should vet it before any file is touched. The
 * parse* and get* methods then read JSON files of that folder (train_info.json, task.json,
 * perf.json, parts/...), and getHeadMLTask falls back to the saved model's stored task through a
 * read transaction when task.json is missing. toString gives the same dash-joined form that parse
 * reads back, and equality and hashing both rest on it.
 */
package com.daltetra.dip.analysis.ml;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.PerTimeSeriesMetrics;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesEvaluationForecasts;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPredictionPermutationImportance;
import com.daltetra.dip.analysis.model.prediction.TimeseriesResiduals;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * The id of a trained model: {@code A-<KEY>-<analysisId>-<mlTaskId>-<sessionId>-<ppId>-<modelId>} for a model of an
 * analysis, {@code S-<KEY>-<savedModelId>-<versionId>} for a version of a saved model. The model's files are in its
 * folder under the data directory ({@code analysis-data/...} or {@code saved_models/...}).
 */
public class FullModelId implements ModelLikeId {
    /**
     * The kind decides which fields are filled: the analysis fields for ANALYSIS, and savedModelId
     * and versionId for SAVED_MODEL. The others stay null.
     */
    public enum Kind { ANALYSIS, SAVED_MODEL }

    public final Kind kind;
    public final String projectKey;
    public String analysisId;
    public String mlTaskId;
    public String sessionId;
    public String ppId;
    public String modelId;
    public String savedModelId;
    public String versionId;

    /**
     * Only kind and project key are fixed here; the factories fill the rest.
     */
    private FullModelId(Kind kind, String projectKey) {
        this.kind = kind;
        this.projectKey = projectKey;
    }

    /** The id of a version of a saved model. */
    public FullModelId(String projectKey, String savedModelId, String versionId) {
        this(Kind.SAVED_MODEL, projectKey);
        this.savedModelId = savedModelId;
        this.versionId = versionId;
    }

    public static FullModelId forAnalysis(MLTaskLoc loc, String sessionId, String ppId, String modelId) {
        FullModelId f = new FullModelId(Kind.ANALYSIS, loc.analysisProjectKey);
        f.analysisId = loc.analysisId;
        f.mlTaskId = loc.mlTaskId;
        f.sessionId = sessionId;
        f.ppId = ppId;
        f.modelId = modelId;
        return f;
    }

    public static FullModelId forSavedModelVersion(String projectKey, String savedModelId, String versionId) {
        FullModelId f = new FullModelId(Kind.SAVED_MODEL, projectKey);
        f.savedModelId = savedModelId;
        f.versionId = versionId;
        return f;
    }

    public static FullModelId parse(String id) {
        String[] p = id == null ? new String[0] : id.split("-");
        // A dash is the separator, so no part may hold one. For example, "S-PROJ-sm1-v2" splits
        // into 4 parts and gives a saved model version, and "A-PROJ-an-task-s1-pp1-m1" splits into
        // 7 parts. Any other count fails, and so does a null id, through the empty array.
        if (p.length == 7 && p[0].equals("A")) return forAnalysis(new MLTaskLoc(p[1], p[2], p[3]), p[4], p[5], p[6]);
        if (p.length == 4 && p[0].equals("S")) return forSavedModelVersion(p[1], p[2], p[3]);
        throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Invalid model id: " + id);
    }

    /** Fails unless every part of the id is a plain name and the model is of that project. */
    public void checkIdsValidity(String expectedProjectKey) {
        String[] parts = kind == Kind.ANALYSIS ? new String[] {projectKey, analysisId, mlTaskId, sessionId, ppId, modelId}
                : new String[] {projectKey, savedModelId, versionId};
        for (String s : parts) {
            // Only letters, digits and underscores pass. A part therefore can't hold a dash, dot
            // or slash, so toString and parse round-trip and the folder paths stay inside the data
            // directory.
            if (s == null || !s.matches("[A-Za-z0-9_]+")) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Invalid model id: " + this);
            }
        }
        // A model of another project fails even when all its parts are well formed.
        if (!projectKey.equals(expectedProjectKey)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Model " + this + " is not a model of project " + expectedProjectKey);
        }
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getSavedModelID() {
        return savedModelId;
    }

    public boolean isAnalysisModel() {
        return kind == Kind.ANALYSIS;
    }

    public MLTaskLoc getMLTaskLoc() {
        // Even for a saved model this builds a location, and its analysis and task ids are then
        // null.
        return new MLTaskLoc(projectKey, analysisId, mlTaskId);
    }

    /** The folder of an ML task's data (sessions, splits). */
    public static File getMLTaskFolder(MLTaskLoc loc) {
        return ApplicationConfigurator.getFile("analysis-data", loc.analysisProjectKey, loc.analysisId, loc.mlTaskId);
    }

    /** The folder of the versions of a saved model. */
    public static File getSavedModelFolder(String projectKey, String savedModelId) {
        return ApplicationConfigurator.getFile("saved_models", projectKey, savedModelId);
    }

    public File getModelFolder() {
        if (kind == Kind.ANALYSIS) {
            // Analysis models live at
            // analysis-data/<KEY>/<analysisId>/<mlTaskId>/sessions/<sessionId>/<ppId>/<modelId>.
            return new File(getMLTaskFolder(getMLTaskLoc()), "sessions/" + sessionId + "/" + ppId + "/" + modelId);
        }
        // Saved model versions live at saved_models/<KEY>/<savedModelId>/versions/<versionId>.
        return new File(getSavedModelFolder(projectKey, savedModelId), "versions/" + versionId);
    }

    public File getModelFile(String name) {
        return new File(getModelFolder(), name);
    }

    /** The model file read as that class; fails with a not-found error when the file does not exist. */
    public <T> T parseModelFile(String name, Class<T> clazz) throws IOException {
        File f = getModelFile(name);
        // A missing file is a not-found error rather than an IOException, so callers get a
        // not-found answer; parseModelFileIfExists is the variant for optional files.
        if (!f.isFile()) throw new NotFoundException("Model " + this + " has no " + name);
        return JSON.parseFile(f, clazz);
    }

    public <T> Optional<T> parseModelFileIfExists(String name, Class<T> clazz) throws IOException {
        File f = getModelFile(name);
        return f.isFile() ? Optional.of(JSON.parseFile(f, clazz)) : Optional.empty();
    }

    /** What the training wrote of the model: state, algorithm, task kind, target... */
    public JsonObject getTrainInfo() throws IOException {
        return parseModelFile("train_info.json", JsonObject.class);
    }

    /** The prediction type of the model, or null for a clustering model. */
    public PredictionMLTask.PredictionType getPredictionType() throws IOException {
        JsonObject ti = getTrainInfo();
        // A name that is not a PredictionType constant makes valueOf fail.
        return ti.has("predictionType") ? PredictionMLTask.PredictionType.valueOf(ti.get("predictionType").getAsString()) : null;
    }

    /** Whether the model is the base of models trained per partition (then its parts are in {@code parts/}). */
    public boolean isPartitionedBaseModel() {
        try {
            JsonObject ti = getTrainInfo();
            return ti.has("partitioned") && ti.get("partitioned").getAsBoolean();
        } catch (IOException e) {
            // The IOException is wrapped so this method can be called where checked exceptions
            // aren't allowed; a missing train_info.json still fails with the not-found error.
            throw new UncheckedIOException(e);
        }
    }

    public TimeseriesForecastingModelPerf getTimeseriesForecastingPerf(boolean withPerTimeseries) throws IOException {
        TimeseriesForecastingModelPerf perf = parseModelFile("perf.json", TimeseriesForecastingModelPerf.class);
        // The per-series metrics are dropped from the returned object only; the file is left as it
        // is.
        if (!withPerTimeseries) perf.perTimeseriesMetrics = null;
        return perf;
    }

    public TimeseriesEvaluationForecasts getTimeseriesEvaluationForecasts() throws IOException {
        return parseModelFile("evaluation_forecasts.json", TimeseriesEvaluationForecasts.class);
    }

    public Map<String, PerTimeSeriesMetrics> getPartitionedTimeseriesForecastingPerfs() throws IOException {
        Map<String, PerTimeSeriesMetrics> ret = new LinkedHashMap<>();
        for (String part : listParts()) {
            // Each entry of parts/ is read as a partition with its own perf.json, keyed by the
            // entry's name; only its per-series metrics are kept.
            ret.put(part, JSON.parseFile(new File(getModelFile("parts"), part + "/perf.json"), TimeseriesForecastingModelPerf.class).perTimeseriesMetrics);
        }
        return ret;
    }

    public Map<String, TimeseriesEvaluationForecasts> getPartitionedTimeseriesEvaluationForecasts() throws IOException {
        Map<String, TimeseriesEvaluationForecasts> ret = new LinkedHashMap<>();
        for (String part : listParts()) {
            ret.put(part, JSON.parseFile(new File(getModelFile("parts"), part + "/evaluation_forecasts.json"), TimeseriesEvaluationForecasts.class));
        }
        return ret;
    }

    private List<String> listParts() {
        String[] names = getModelFile("parts").list();
        // A missing parts/ folder gives no partitions rather than an error. Entries keep the order
        // File.list returns.
        return names == null ? List.of() : List.of(names);
    }

    public Optional<TimeseriesPredictionPermutationImportance> getPermutationImportance() throws IOException {
        return parseModelFileIfExists("permutation_importance.json", TimeseriesPredictionPermutationImportance.class);
    }

    /** The residuals per time series, of those ids only when some are given. */
    public Optional<Map<String, TimeseriesResiduals>> parseTimeseriesResiduals(List<String> timeseriesIds) throws IOException {
        File f = getModelFile("residuals.json");
        if (!f.isFile()) return Optional.empty();
        Map<String, TimeseriesResiduals> all = JSON.parse(Files.readString(f.toPath()), new TypeToken<Map<String, TimeseriesResiduals>>() {});
        // An empty id list keeps every series. Otherwise only series named in the list remain, and
        // ids with no residuals are left out silently.
        if (!timeseriesIds.isEmpty()) all.keySet().retainAll(timeseriesIds);
        return Optional.of(all);
    }

    public String getSavedModelVersionID() {
        return versionId;
    }

    @Override
    public ModelLikeType getModelLikeType() {
        // Both kinds of id report the same model-like type.
        return ModelLikeType.DOCTOR_MODEL;
    }

    @Override
    public File getMainFolder() {
        return getModelFolder();
    }

    @Override
    public TaggableObjectRef getUnderlyingStore() {
        // Tags go on the analysis for an analysis model and on the saved model for a version.
        return kind == Kind.ANALYSIS ? new TaggableObjectRef(projectKey, ITaggingService.TaggableType.ANALYSIS, analysisId)
                : new TaggableObjectRef(projectKey, ITaggingService.TaggableType.SAVED_MODEL, savedModelId);
    }

    public boolean checkModelFileExists(String name) {
        return getModelFile(name).isFile();
    }

    /** What users wrote of the model ({@code user_meta.json}); empty when they wrote nothing. */
    public ModelUserMeta getUserMeta() throws IOException {
        return parseModelFileIfExists("user_meta.json", ModelUserMeta.class).orElseGet(ModelUserMeta::new);
    }

    /**
     * How the model runs, from the settings it was trained with ({@code task.json}): its backend and the
     * code env its task selects; for a prediction model, whether it is partitioned.
     */
    public ResolvedCoreParams getResolvedCoreParams() throws IOException {
        // A missing task.json leaves the backend and code env at their defaults.
        JsonObject task = parseModelFileIfExists("task.json", JsonObject.class).orElse(new JsonObject());
        ResolvedCoreParams ret;
        // getPredictionType reads train_info.json, so that file must exist even when task.json
        // doesn't. Only prediction models get the partitioned flag.
        if (getPredictionType() != null) {
            ResolvedPredictionCoreParams p = new ResolvedPredictionCoreParams();
            p.partitioned = isPartitionedBaseModel();
            ret = p;
        } else {
            ret = new ResolvedCoreParams();
        }
        if (task.has("backendType")) ret.backendType = MLTask.BackendType.valueOf(task.get("backendType").getAsString());
        if (task.has("envSelection") && task.get("envSelection").isJsonObject()) {
            // Only an explicitly named env is kept; getExplicitEnvNameOrNull gives null for any
            // other selection.
            ret.executionParams.envName = JSON.parse(task.get("envSelection"), CodeEnvSelection.class).getExplicitEnvNameOrNull();
        }
        return ret;
    }

    /** The folders of the models of a partitioned model ({@code parts/<partition>}), by partition. */
    public Map<String, File> getPartitionModelFolders() {
        Map<String, File> ret = new LinkedHashMap<>();
        // Only directories count as partitions, and they are sorted so the map order is the same
        // on every call.
        File[] parts = new File(getModelFolder(), "parts").listFiles(File::isDirectory);
        if (parts != null) {
            Arrays.sort(parts);
            for (File f : parts) ret.put(f.getName(), f);
        }
        return ret;
    }

    /** What an imported MLflow model's {@code MLmodel} file told of it, with what was set on it since. */
    public MLFlowModelVersionInfo getMLflowImportedModelMetadata() throws IOException {
        return parseModelFile("mlflow_model_info.json", MLFlowModelVersionInfo.class);
    }

    /**
     * The task the model was made for: the settings it was trained with ({@code task.json}), else the saved model's.
     * A prediction task that is not a time series is read as a classical one, with its cost matrix weights.
     */
    public MLTask getHeadMLTask() throws IOException {
        JsonObject json;
        if (checkModelFileExists("task.json")) {
            json = parseModelFile("task.json", JsonObject.class);
        } else {
            // The fallback reads the saved model through savedModelId in its own read transaction,
            // which is closed before parsing.
            try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                SavedModel sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatoryUnsafe(projectKey, savedModelId);
                json = sm.miniTask == null ? null : JSON.toJsonObject(sm.miniTask);
            }
            // A saved model with no miniTask leaves nothing to parse, so the call fails as not
            // found.
            if (json == null) throw new NotFoundException("Model " + this + " has no task");
        }
        // The registration happens before every parse so the JSON can yield the subclass that the
        // next check tests.
        MLTask.registerJSON();
        MLTask task = JSON.parse(json, MLTask.class);
        // Any task whose class is not exactly PredictionMLTask is returned as parsed.
        if (task.getClass() != PredictionMLTask.class) return task;
        PredictionMLTask.ClassicalPredictionMLTask c = JSON.parse(json, PredictionMLTask.ClassicalPredictionMLTask.class);
        // The modeling parameters are replaced by fresh defaults; only costMatrixWeights, when it
        // is an object at the top level of the JSON, is carried over into them.
        c.modeling = new PredictionMLTask.ClassicalModelingParams();
        if (json.has("costMatrixWeights") && json.get("costMatrixWeights").isJsonObject()) {
            c.modeling.metrics.costMatrixWeights = json.getAsJsonObject("costMatrixWeights");
        }
        return c;
    }

    @Override
    public String toString() {
        // The parts are joined in the order parse reads them back.
        if (kind == Kind.ANALYSIS) return String.join("-", "A", projectKey, analysisId, mlTaskId, sessionId, ppId, modelId);
        return String.join("-", "S", projectKey, savedModelId, versionId);
    }

    @Override
    public boolean equals(Object o) {
        // Two ids are equal when their dash-joined forms match, which keeps equals consistent with
        // hashCode.
        return o instanceof FullModelId f && f.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
