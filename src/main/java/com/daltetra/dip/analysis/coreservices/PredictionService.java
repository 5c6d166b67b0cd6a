/*
 * Builds and maintains prediction ML tasks of an analysis. A new task is filled by guessing its
 * features, target, type and modeling from the analysis's cached unfiltered table, then stored in
 * a write transaction. Every re-guess goes through one private routine: it holds the task's
 * guessing flag, applies a caller-supplied change against the same table, re-applies the target
 * and time series roles, and saves. Training is gated by the check before training, which reads a
 * table capped at the split's max rows. Snippets, explanation computations and ensembles work on
 * trained models named by FullModelId, and hand sessions, files and computations to MLBaseService.
 */
package com.daltetra.dip.analysis.coreservices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.MLTaskGuesser;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.EnsembleParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPredictionPermutationImportance;
import com.daltetra.dip.analysis.model.prediction.TimeseriesResiduals;
import com.daltetra.dip.analysis.model.prediction.TimestepParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Prediction ML tasks: creation with a guess of their settings from the analysis's data, re-guesses, the check
 * before training, training sessions, model snippets, ensembles, and the explanation computations of their models.
 */
@Service
public class PredictionService {
    /**
     * Injected collaborators and the only fields, so the service keeps no task state of its own:
     * tasks travel in the arguments and are saved through analysisCRUDService.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private AnalysisDataService dataService;
    @Autowired private MLBaseService mlBaseService;

    /** Creates a prediction task of the analysis with guessed settings; answers its id. */
    public String createAndGuess_NT(AuthCtx authCtx, AnalysisCoreParams acp, String targetVariable, String mlTaskName,
                                    MLTask.BackendType backendType, MLSparkParams sparkParams, PredictionGuessPolicy policy,
                                    PredictionType predictionType, String timeVariable, List<String> timeseriesIdentifiers,
                                    String treatmentVariable) throws Exception {
        // The guesses read the cached unfiltered table outside any transaction, before the write
        // transaction opens, and an unknown target fails here before anything is built.
        MemScriptRunner.MemTable table = dataService.getCachedUnfiltered_NOTRANSACTION(acp, authCtx).table;
        checkColumn(table, targetVariable, "Target variable");
        PredictionMLTask task;
        // A forecasting task needs its own subclass, which carries the time variable and
        // identifiers; any other type, including null, gets a plain task whose type is settled
        // further down.
        if (predictionType == PredictionType.TIMESERIES_FORECAST) {
            PredictionMLTask.TimeseriesForecastingMLTask ts = new PredictionMLTask.TimeseriesForecastingMLTask();
            ts.timeVariable = checkColumn(table, timeVariable, "Time variable");
            // Null identifiers leave the subclass's own value in place; each given identifier must
            // be a column, or the whole creation fails.
            if (timeseriesIdentifiers != null) {
                for (String id : timeseriesIdentifiers) checkColumn(table, id, "Time series identifier");
                ts.timeseriesIdentifiers = timeseriesIdentifiers;
            }
            task = ts;
        } else {
            task = new PredictionMLTask();
        }
        task.backendType = backendType;
        task.sparkParams = sparkParams;
        task.treatmentVariable = treatmentVariable;
        // Features are guessed first so the later steps act on the guessed per-feature settings;
        // guessModeling runs last because a change of prediction type is what triggers new
        // modeling in reguess.
        MLTaskGuesser.guessFeatures(task, table, false);
        MLTaskGuesser.setTarget(task, table, targetVariable);
        // An explicit type wins; otherwise it is guessed from the target column's values, which
        // checkColumn has already shown to be present.
        task.predictionType = predictionType != null ? predictionType : MLTaskGuesser.guessPredictionType(table.columns.get(targetVariable));
        applyTimeseriesRoles(task);
        MLTaskGuesser.guessModeling(task, policy);
        // Example: a blank name with target 'price' and type REGRESSION yields 'Predict price
        // (REGRESSION)'.
        task.name = StringUtils.defaultIfBlank(mlTaskName, "Predict " + targetVariable + " (" + task.predictionType + ")");
        // Only the store is transactional; if createMLTask or commit throws, try-with-resources
        // closes the transaction without a commit and no id is returned.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            String id = analysisCRUDService.createMLTask(acp.projectKey, acp.id, task);
            t.commit("Created prediction ML task on " + targetVariable + " in analysis " + acp.id);
            return id;
        }
    }

    /**
     * Rejects a null column as well as one absent from the table, and returns the name so callers
     * can check and assign in one expression.
     */
    private static String checkColumn(MemScriptRunner.MemTable table, String column, String what) {
        if (column == null || !table.columns.containsKey(column)) throw ErrorContext.iae(what + " '" + column + "' is not a column of the analysis");
        return column;
    }

    /**
     * For forecasting tasks only, the time variable and each series identifier get the REJECT
     * role, so they are not model inputs, with autoReason telling which of the two they are;
     * columns with no per-feature entry are skipped. It is called after every guess so these roles
     * hold over whatever guessFeatures chose.
     */
    private static void applyTimeseriesRoles(PredictionMLTask task) {
        if (!(task instanceof PredictionMLTask.TimeseriesForecastingMLTask ts)) return;
        // The time variable is appended to a copy, so the task's own identifier list is not
        // modified.
        List<String> special = new ArrayList<>(ts.timeseriesIdentifiers);
        special.add(ts.timeVariable);
        for (String c : special) {
            FeaturePreprocessingParams f = ts.preprocessing.per_feature.get(c);
            if (f != null) {
                f.role = FeaturePreprocessingParams.Role.REJECT;
                f.autoReason = c.equals(ts.timeVariable) ? "TIME_VARIABLE" : "TIMESERIES_IDENTIFIER";
            }
        }
    }

    /**
     * Applies the change to the task, re-guesses its features (all but those a user modified) when {@code fullReguess},
     * and its metric and algorithms when asked or when the prediction type changed; saves and answers the task.
     */
    private <T extends PredictionMLTask> T reguess(AuthCtx authCtx, AnalysisCoreParams acp, MLTaskLoc loc, T task, boolean fullReguess,
                                                   boolean remodel, Consumer<MemScriptRunner.MemTable> change) throws Exception {
        // The guessing flag makes a second concurrent re-guess of the same task fail at once, and
        // the finally block releases it even when a check, guess or save throws.
        if (!mlBaseService.startGuessing(loc)) throw ErrorContext.iae("ML task " + loc + " is already guessing");
        try {
            MemScriptRunner.MemTable table = dataService.getCachedUnfiltered_NOTRANSACTION(acp, authCtx).table;
            // Captured before the change, so a change that alters the prediction type forces new
            // modeling below.
            PredictionType oldType = task.predictionType;
            // Features are re-guessed before the change, so the change and the re-applied target
            // and roles take precedence over the fresh guess.
            if (fullReguess) MLTaskGuesser.guessFeatures(task, table, true);
            change.accept(table);
            MLTaskGuesser.setTarget(task, table, task.targetVariable);
            applyTimeseriesRoles(task);
            // Example: reguessWithType_NT from REGRESSION to a classification type with
            // fullReguess false still re-guesses metric and algorithms, because the type differs
            // from oldType.
            if (remodel || fullReguess || oldType != task.predictionType) MLTaskGuesser.guessModeling(task, policyOf(task));
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                // The task passed in is changed in place, then saved and returned, so callers get
                // the same instance back.
                analysisCRUDService.saveMLTask(loc, task, true);
                t.commit("Re-guessed ML task " + loc);
            }
            return task;
        } finally {
            mlBaseService.endGuessing(loc);
        }
    }

    /**
     * An unknown or null stored policy name makes valueOf throw, and the re-guess then falls back
     * to DEFAULT instead of failing.
     */
    private static PredictionGuessPolicy policyOf(MLTask task) {
        try {
            return PredictionGuessPolicy.valueOf(task.guessPolicy);
        } catch (RuntimeException e) {
            return PredictionGuessPolicy.DEFAULT;
        }
    }

    /** Guesses the task again from the data, keeping its target (and its time series settings). */
    public PredictionMLTask reguess_NT(AuthCtx authCtx, AnalysisCoreParams acp, MLTaskLoc loc, PredictionMLTask task) throws Exception {
        // Both flags are true, so features and modeling are always redone; the type is re-guessed
        // from the target except for forecasting, whose type is fixed by the task's class.
        return reguess(authCtx, acp, loc, task, true, true, table -> {
            if (task.predictionType != PredictionType.TIMESERIES_FORECAST) {
                task.predictionType = MLTaskGuesser.guessPredictionType(table.columns.get(checkColumn(table, task.targetVariable, "Target variable")));
            }
        });
    }

    /**
     * Sets the new target and re-guesses the type from its values; modeling is redone only when
     * fullReguess is set or the type changed.
     */
    public PredictionMLTask reguessWithTarget_NT(AuthCtx authCtx, AnalysisCoreParams acp, MLTaskLoc loc, PredictionMLTask task, String target,
                                                 boolean fullReguess) throws Exception {
        return reguess(authCtx, acp, loc, task, fullReguess, false, table -> {
            MLTaskGuesser.setTarget(task, table, checkColumn(table, target, "Target variable"));
            if (task.predictionType != PredictionType.TIMESERIES_FORECAST) {
                task.predictionType = MLTaskGuesser.guessPredictionType(table.columns.get(target));
            }
        });
    }

    public PredictionMLTask reguessWithType_NT(AuthCtx authCtx, AnalysisCoreParams acp, MLTaskLoc loc, PredictionMLTask task, PredictionType type,
                                               boolean fullReguess) throws Exception {
        // The requested type must match the task's class: a forecasting task cannot become another
        // type, nor the reverse, because the time series settings live in the subclass.
        if ((type == PredictionType.TIMESERIES_FORECAST) != (task instanceof PredictionMLTask.TimeseriesForecastingMLTask)) {
            throw ErrorContext.iae("Cannot change a task to or from time series forecasting: create a new ML task");
        }
        return reguess(authCtx, acp, loc, task, fullReguess, false, table -> task.predictionType = type);
    }

    public PredictionMLTask reguessWithTimeVariable_NT(AuthCtx authCtx, AnalysisCoreParams acp, MLTaskLoc loc,
                                                       PredictionMLTask.TimeseriesForecastingMLTask task, String timeVariable, boolean fullReguess) throws Exception {
        // An unknown time variable throws inside the change, and the finally in reguess still
        // releases the guessing flag.
        return reguess(authCtx, acp, loc, task, fullReguess, false, table -> task.timeVariable = checkColumn(table, timeVariable, "Time variable"));
    }

    public PredictionMLTask reguessWithTimeseriesIdentifiers_NT(AuthCtx authCtx, AnalysisCoreParams acp, MLTaskLoc loc,
                                                                PredictionMLTask.TimeseriesForecastingMLTask task, List<String> ids, boolean fullReguess) throws Exception {
        return reguess(authCtx, acp, loc, task, fullReguess, false, table -> {
            // Every identifier is checked before any is assigned, so one bad name leaves the
            // task's current list untouched.
            for (String id : ids) checkColumn(table, id, "Time series identifier");
            task.timeseriesIdentifiers = ids;
        });
    }

    public PredictionMLTask.TimeseriesForecastingMLTask reguessWithTimestepParams_NT(AuthCtx authCtx, AnalysisCoreParams acp, MLTaskLoc loc,
            PredictionMLTask.TimeseriesForecastingMLTask task, TimestepParams timestepParams, Long forecastHorizon, boolean updateAlgorithmSettings,
            Long validationHorizons) throws Exception {
        // Features are never re-guessed here, and since these fields leave the type unchanged,
        // modeling is re-guessed only when updateAlgorithmSettings is true.
        return reguess(authCtx, acp, loc, task, false, updateAlgorithmSettings, table -> {
            // A null argument keeps the task's current value for that setting.
            if (timestepParams != null) task.timestepParams = timestepParams;
            if (forecastHorizon != null) task.forecastHorizon = forecastHorizon;
            if (validationHorizons != null) task.validationHorizons = validationHorizons;
        });
    }

    public JsonObject getMLTaskStatus_NT(MLTaskLoc loc) throws IOException {
        return mlBaseService.getMLTaskStatus(loc);
    }

    /**
     * What stops or may spoil a training: no target or one missing from the data, a target also used as input, no
     * input feature, no algorithm, no rows, a non-numeric regression target, a single class, rows with no target.
     */
    public MLBaseService.PreTrainStatus getPreTrainStatus_NT(MLTaskLoc loc, AuthCtx authCtx, AnalysisCoreParams acp, PredictionMLTask task) throws Exception {
        // The check reads a table capped at the split's maxRows, so counts such as missing targets
        // describe that sample rather than necessarily the full data.
        MemScriptRunner.MemTable table = dataService.getTable_NOTRANSACTION(acp, authCtx, task.splitParams.maxRows).table;
        // Starts from the checks common to all task kinds, then adds the prediction-specific
        // errors and warnings.
        MLBaseService.PreTrainStatus ret = MLBaseService.PreTrainStatus.common(task, table);
        String target = task.targetVariable;
        if (StringUtils.isBlank(target)) {
            ret.error("No target variable is set");
        } else if (!table.columns.containsKey(target)) {
            ret.error("Target variable '" + target + "' is not in the data");
        } else {
            FeaturePreprocessingParams f = task.preprocessing.per_feature.get(target);
            // A target whose per-feature role is INPUT would be fed to the model as its own input.
            if (f != null && f.role == FeaturePreprocessingParams.Role.INPUT) ret.error("Target variable '" + target + "' is also an input feature");
            // Null and empty strings both count as missing. Example: 1000 rows with 40 empty
            // targets give the warning '40 rows have no target value and are not used'.
            List<String> values = table.columns.get(target).stream().filter(v -> v != null && !v.isEmpty()).toList();
            if (values.size() < table.nbRows) ret.warning((table.nbRows - values.size()) + " rows have no target value and are not used");
            // At most one of these two type checks reports: a regression fails if any non-missing
            // value does not parse, a classification if fewer than two distinct non-missing values
            // remain; a null type skips both.
            if (task.predictionType == PredictionType.REGRESSION && values.stream().anyMatch(v -> MLTaskGuesser.parse(v) == null)) {
                ret.error("Target variable '" + target + "' has non-numeric values, which a regression cannot predict");
            } else if (task.predictionType != null && task.predictionType.isClassification() && values.stream().distinct().count() < 2) {
                ret.error("Target variable '" + target + "' has fewer than two classes");
            }
        }
        // Checked apart from the target branch, so a bad time variable is reported along with any
        // target errors.
        if (task instanceof PredictionMLTask.TimeseriesForecastingMLTask ts && !table.columns.containsKey(ts.timeVariable)) {
            ret.error("Time variable '" + ts.timeVariable + "' is not in the data");
        }
        return ret;
    }

    /** Starts a training session, refused when the check before training finds an error. */
    public String trainStart_NT(AuthCtx authCtx, AnalysisCoreParams acp, MLTaskLoc loc, PredictionMLTask task, String name, String description,
                                boolean runQueue) throws Exception {
        // Re-runs the check before training on the task as given; failIfFatal throws before any
        // session starts when the check finds a fatal problem.
        getPreTrainStatus_NT(loc, authCtx, acp, task).failIfFatal();
        return mlBaseService.trainStart_NT(authCtx, acp, loc, task, name, description, runQueue);
    }

    public String trainQueue(AnalysisCoreParams acp, MLTaskLoc loc) {
        return mlBaseService.runQueue(loc);
    }

    public List<FullModelId> listTaskModelIds(MLTaskLoc loc) {
        return mlBaseService.listTaskModelIds(loc);
    }

    /**
     * Keys are the ids' string forms in the given order, kept by the LinkedHashMap; every snippet
     * is scored with the task's current evaluation metric, and a repeated id keeps one entry.
     */
    public Map<String, JsonObject> getSnippets_NT(PredictionMLTask task, List<FullModelId> ids) throws IOException {
        Map<String, JsonObject> ret = new LinkedHashMap<>();
        for (FullModelId fmi : ids) ret.put(fmi.toString(), PredictionResultsReader.makeSnippet(fmi, task.evaluationMetric));
        return ret;
    }

    /** Monte Carlo Shapley importance of each input feature, on rows of the model's data. */
    public FutureResponse<JsonObject> globalExplanationsComputationStart(AuthCtx authCtx, FullModelId fmi) throws Exception {
        // Sends no request object, unlike the per-feature computations below.
        return mlBaseService.startModelComputation(authCtx, fmi, "shapley", null, "global_explanations.json");
    }

    /** The model's metrics on the test rows (or all rows), per value (or value range) of each feature. */
    public FutureResponse<JsonObject> subpopulationComputationStart(AuthCtx authCtx, FullModelId fmi, List<String> features, JsonObject params,
                                                                    boolean onTestSet) throws Exception {
        // The subpopulation request is the shared feature request plus the onTestSet flag choosing
        // test rows or all rows.
        JsonObject req = computationRequest(features, params);
        req.addProperty("onTestSet", onTestSet);
        return mlBaseService.startModelComputation(authCtx, fmi, "subpopulation", req, "subpop.json");
    }

    /** The mean prediction when each feature is set to each of a grid of its values. */
    public FutureResponse<JsonObject> pdpComputationStart(AuthCtx authCtx, FullModelId fmi, List<String> features, JsonObject params) throws Exception {
        return mlBaseService.startModelComputation(authCtx, fmi, "pdp", computationRequest(features, params), "pdp.json");
    }

    /**
     * Builds the request shared by the subpopulation and pdp computations. Example: features
     * ["age","city"] with null params give {"features":["age","city"]}; non-null params are added
     * under "params". An empty or null feature list is refused before any computation starts.
     */
    private static JsonObject computationRequest(List<String> features, JsonObject params) {
        if (features == null || features.isEmpty()) throw ErrorContext.iae("No feature given");
        JsonObject req = new JsonObject();
        JsonArray fs = new JsonArray();
        features.forEach(fs::add);
        req.add("features", fs);
        if (params != null) req.add("params", params);
        return req;
    }

    public FutureResponse<TimeseriesPredictionPermutationImportance> permutationImportanceComputationStart(AuthCtx authCtx, FullModelId fmi,
                                                                                                         JsonObject params) throws Exception {
        MLBaseService.requireTrained(fmi);
        throw new IllegalStateException("Permutation importance needs a fitted forecasting model, which this ML kernel does not make");
    }

    public FutureResponse<Map<String, TimeseriesResiduals>> computePerTimeseriesResiduals(AuthCtx authCtx, FullModelId fmi) throws Exception {
        MLBaseService.requireTrained(fmi);
        throw new IllegalStateException("Residuals need a fitted forecasting model, which this ML kernel does not make");
    }

    /**
     * Trains a model combining trained models of the task, all on the same split: at least two, not forecasting
     * models, with a method fit for the prediction type (by default AVERAGE for regression, PROBA_AVERAGE else).
     */
    public FullModelId createEnsemble(AuthCtx authCtx, MLTaskLoc loc, AnalysisCoreParams acp, List<FullModelId> models,
                                      EnsembleParams.EnsembleMethod method) throws Exception {
        // Failing on fewer than two models here also ensures the loop below sets task and splitId
        // before they are used.
        if (models.size() < 2) throw ErrorContext.iae("An ensemble needs at least two models");
        String splitId = null;
        JsonArray fitted = new JsonArray();
        PredictionMLTask task = null;
        for (FullModelId fmi : models) {
            // Each model must belong to this very task and be trained, checked in order, so the
            // first bad model stops the whole ensemble.
            if (!fmi.isAnalysisModel() || !fmi.getMLTaskLoc().equals(loc)) throw ErrorContext.iae("Model " + fmi + " is not a model of ML task " + loc);
            MLBaseService.requireTrained(fmi);
            String s = MLBaseService.getSplitId(fmi);
            // The first model fixes splitId and every later one must match it, since an ensemble
            // is trained on one shared split.
            if (splitId != null && !splitId.equals(s)) throw ErrorContext.iae("Models trained on different splits cannot be ensembled");
            splitId = s;
            fitted.add(fmi.parseModelFile("model.json", JsonObject.class));
            // The task is read from the first model's saved task.json rather than the live task,
            // so the type checks use the settings the models were trained with.
            if (task == null) task = (PredictionMLTask) fmi.parseModelFile("task.json", MLTask.class);
        }
        if (task.predictionType == PredictionType.TIMESERIES_FORECAST) throw ErrorContext.iae("Time series forecasting models cannot be ensembled");
        boolean regression = task.predictionType == PredictionType.REGRESSION;
        // Example: a null method on a REGRESSION task becomes AVERAGE, on any other
        // non-forecasting task PROBA_AVERAGE.
        if (method == null) method = regression ? EnsembleParams.EnsembleMethod.AVERAGE : EnsembleParams.EnsembleMethod.PROBA_AVERAGE;
        // An explicit method is accepted only when its forRegression matches the task, so a method
        // meant for the other kind of task is refused.
        if (method.forRegression() != regression) throw ErrorContext.iae("Ensemble method " + method + " does not fit a " + task.predictionType + " task");
        JsonObject params = new JsonObject();
        params.addProperty("method", method.name());
        params.add("models", fitted);
        // The session trains one model with algorithm ENSEMBLE, whose params carry the method and
        // the fitted models' model.json contents, on the shared split.
        String sessionId = mlBaseService.startSession(loc, task, "Ensemble (" + method + ")", "Ensemble of " + models, false,
                List.of(new MLBaseService.ModelToTrain("ENSEMBLE", params)), splitId);
        // The id takes pp1 and m1 for the session's single model, matching the single ModelToTrain
        // passed above.
        FullModelId ensemble = FullModelId.forAnalysis(loc, sessionId, "pp1", "m1");
        PreTrainPredictionModelingParams modeling = new PreTrainPredictionModelingParams();
        modeling.algorithm = "ENSEMBLE";
        modeling.ensemble_params = new EnsembleParams();
        modeling.ensemble_params.method = method;
        // Written after the session starts, into the ensemble model's folder, recording the method
        // and the source model ids as strings.
        models.forEach(m -> modeling.ensemble_params.modelIds.add(m.toString()));
        MLBaseService.writeFile(ensemble.getModelFile("rmodeling_params.json"), modeling);
        return ensemble;
    }
}
