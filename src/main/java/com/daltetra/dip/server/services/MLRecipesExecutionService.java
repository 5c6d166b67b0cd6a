/*
 * Runs two kinds of ML recipe for the jobs. train reads the first rows of the input dataset and
 * has the ML kernel train the first enabled algorithm into a new saved model version; on success
 * it makes that version active in a write transaction. evaluate first checks, in a read
 * transaction, that the model has an active version and that the store exists. It then sends the
 * input rows to the kernel and saves a new evaluation with its metrics and a gzipped scored
 * sample. Both read their rows through read, which also sets the dataset name the logs print.
 */
package com.daltetra.dip.server.services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLKernel;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datasets.fs.CSVFiles;
import com.daltetra.dip.eda.compute.sampling.DataSpec;
import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.eda.compute.sampling.SamplesService;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.ModelEvaluationService;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils.SamplingParam;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Runs the ML recipes of jobs through the ML kernel. A training recipe trains the algorithm its payload (the ML task
 * settings) enables on its input dataset, as the lab does, into a new active version of its saved model. An
 * {@code evaluation} recipe scores its input dataset with the active version of its saved model (or takes the rows'
 * logged {@code prediction}), and writes a new evaluation into its store: the metrics against the target when the
 * rows hold it, and the scored sample.
 */
@Service
public class MLRecipesExecutionService {
    /**
     * The recipe type that evaluate runs; builtType maps it to a model evaluation store.
     */
    public static final String EVALUATION = "evaluation";
    /**
     * Its presence as an input column makes evaluate use the rows' own predictions; it is also the
     * header given to the kernel's predictions in the scored sample.
     */
    static final String LOGGED_PREDICTION = "prediction";

    @Autowired private TransactionService transactionService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private SamplesService samplesService;
    @Autowired private ModelEvaluationStoresCRUDService mesCRUDService;
    @Autowired private ModelEvaluationService modelEvaluationService;
    @Autowired private MetricsComputationService metricsComputationService;

    /**
     * True for the training recipe type of either prediction or clustering; both go to train.
     */
    public static boolean isTraining(String recipeType) {
        return PredictionRecipesMeta.TRAINING_META.getType().equals(recipeType) || ClusteringRecipesMeta.TRAINING_META.getType().equals(recipeType);
    }

    /** What the recipe type builds, as the jobs database names it; null for a type not run here. */
    public static String builtType(String recipeType) {
        // Evaluation is tested first; a prediction or clustering training type gives SAVED_MODEL,
        // and any other type gives null.
        return EVALUATION.equals(recipeType) ? "MODEL_EVALUATION_STORE" : isTraining(recipeType) ? "SAVED_MODEL" : null;
    }

    /** Trains a new version of the recipe's saved model and makes it the active one. */
    public void train(AuthCtx authCtx, SerializedRecipe recipe, String payload, Consumer<String> log) throws Exception {
        MLTask task = JSON.parse(payload, MLTask.class);
        // Only the first enabled algorithm, in the iteration order of the modeling map, is trained
        // and any further enabled ones are ignored; with none enabled it fails before any data is
        // read.
        Map.Entry<String, MLTask.AlgorithmSettings> algo = task.modeling.entrySet().stream().filter(e -> e.getValue().enabled).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("The recipe " + recipe.name + " enables no algorithm"));
        String smId = recipe.getSingleOutput("main").ref;
        DataSpec spec = new DataSpec();
        // Training takes the first rows in order, capped at the split settings' maxRows, rather
        // than a random sample.
        spec.sampling.samplingMethod = SamplingParam.Method.HEAD_SEQUENTIAL;
        spec.sampling.maxRecords = task.splitParams.maxRows;
        Sample rows = read(authCtx, recipe, spec);
        JsonObject sample = new JsonObject();
        sample.add("columns", JSON.gson().toJsonTree(rows.columns));
        sample.add("rows", JSON.gson().toJsonTree(rows.rows));
        sample.add("split", JSON.toJsonObject(task.splitParams));
        // The version id is the current time in milliseconds, written as a string, so it grows
        // with each later training.
        String version = String.valueOf(System.currentTimeMillis());
        FullModelId fmi = FullModelId.forSavedModelVersion(recipe.projectKey, smId, version);
        log.accept("Training " + algo.getKey() + " on " + rows.rows.size() + " rows of " + spec.inputDatasetSmartName + " as version " + version + " of " + smId);
        // Records the version as PENDING before the kernel runs; trainModel then returns the final
        // train info, whose state decides what follows.
        MLBaseService.writeTrainInfo(fmi, task, algo.getKey(), "PENDING", null);
        JsonObject ti = MLBaseService.trainModel(task, sample, new MLBaseService.ModelToTrain(algo.getKey(), algo.getValue().params), fmi);
        // Any state other than DONE removes the whole version folder and throws, so the saved
        // model keeps its previous active version.
        if (!"DONE".equals(ti.get("state").getAsString())) {
            FileUtils.deleteDirectory(fmi.getModelFolder());
            throw new IllegalStateException("Training failed: " + ti.get("failure").getAsString());
        }
        // The training sample is stored with the model only once training has succeeded.
        MLBaseService.writeFile(fmi.getModelFile("sample.json"), sample);
        SavedModel sm;
        // Activation is the last step and the only write to the saved model's settings; the model
        // files are already complete when it commits.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            sm = savedModelsDAO.getMandatoryUnsafe(recipe.projectKey, smId);
            sm.activeVersion = version;
            savedModelsDAO.save(sm);
            t.commit("Trained version " + version + " of saved model " + smId + " by recipe " + recipe.name);
        }
        // Computed after the commit, so the metrics are saved for a version that is already
        // active.
        metricsComputationService.saveSavedModelVersionMetricsNoFail(authCtx, sm, version);
        // Reads the metrics back from the version's perf.json, only for the log line.
        log.accept("Version " + version + " is active, metrics " + fmi.parseModelFile("perf.json", JsonObject.class).get("metrics"));
    }

    /** Evaluates the active version of the recipe's saved model on its input dataset, into a new evaluation of its store. */
    public void evaluate(AuthCtx authCtx, SerializedRecipe recipe, Consumer<String> log) throws Exception {
        // The first item of the model input and the single evaluationStore output are resolved
        // against the recipe's project; their own projectKey, not the recipe's, is used below.
        AnyLoc smLoc = AnyLoc.resolveSmart(recipe.projectKey, recipe.inputs.get("model").items.get(0).ref);
        AnyLoc mesLoc = AnyLoc.resolveSmart(recipe.projectKey, recipe.getSingleOutput("evaluationStore").ref);
        FullModelId fmi;
        // Both existence checks share one read transaction, before any data is read: a saved model
        // with no active version, or a missing store, fails the recipe up front.
        try (Transaction t = transactionService.beginRead()) {
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(smLoc.projectKey, smLoc.localId);
            if (sm.activeVersion == null) throw new IllegalArgumentException("Saved model " + sm.getFullId() + " has no active version");
            fmi = FullModelId.forSavedModelVersion(sm.projectKey, sm.id, sm.activeVersion);
            mesCRUDService.getMandatoryUnsafe(mesLoc.projectKey, mesLoc.localId);
        }
        // The task and the model come from the active version's folder, so the evaluation uses the
        // settings that version was trained with.
        MLTask task = fmi.parseModelFile("task.json", MLTask.class);
        // An empty DataSpec keeps its default sampling, unlike the head sample that train uses.
        DataSpec spec = new DataSpec();
        Sample rows = read(authCtx, recipe, spec);
        // Example: input columns [age, income, prediction] set logged, so the kernel is told to
        // use that column and no predictions are added to the sample.
        boolean logged = rows.columns.contains(LOGGED_PREDICTION);
        JsonObject req = new JsonObject();
        req.addProperty("op", "evaluate");
        req.add("model", fmi.parseModelFile("model.json", JsonObject.class));
        req.add("task", MLBaseService.kernelTask(task));
        req.add("columns", JSON.gson().toJsonTree(rows.columns));
        req.add("rows", JSON.gson().toJsonTree(rows.rows));
        if (logged) req.addProperty("predictionColumn", LOGGED_PREDICTION);
        log.accept("Evaluating " + fmi + " on " + rows.rows.size() + " rows of " + spec.inputDatasetSmartName + (logged ? ", with their logged predictions" : ""));
        JsonObject ret = MLKernel.run(req);

        AbstractModelEvaluation me = new AbstractModelEvaluation();
        me.ref.projectKey = mesLoc.projectKey;
        me.ref.mesId = mesLoc.localId;
        me.ref.evaluationId = RandomStringUtils.randomAlphanumeric(8);
        me.name = "Evaluation of " + smLoc.localId + " on " + spec.inputDatasetSmartName;
        me.userMeta.name = me.name;
        me.created = System.currentTimeMillis();
        me.createdBy = authCtx.getIdentifier();
        me.modelRef = fmi.toString();
        // Only prediction tasks carry a prediction type; for any other task it stays unset.
        if (task instanceof PredictionMLTask pml) me.predictionType = pml.predictionType.name();
        // Every metric the kernel returns is stored under its upper-cased name and must be
        // numeric, as getAsDouble requires.
        ret.getAsJsonObject("metrics").entrySet().forEach(e -> me.metrics.put(e.getKey().toUpperCase(), e.getValue().getAsDouble()));
        // The folder is created and the sample written before save, so an evaluation is only saved
        // once its sample file exists.
        File folder = me.ref.toFullId().getMainFolder();
        Files.createDirectories(folder.toPath());
        // With logged predictions the rows already hold the prediction column, so null is passed
        // and the rows are written as they are.
        writeScoredSample(new File(folder, FullModelEvaluationId.SAMPLE_FILE), rows, logged ? null : ret.getAsJsonArray("predictions"));
        modelEvaluationService.save(me);
        log.accept("Wrote evaluation " + me.ref.evaluationId + " into " + mesLoc + ", metrics " + me.metrics);
    }

    private Sample read(AuthCtx authCtx, SerializedRecipe recipe, DataSpec spec) throws Exception {
        // Sets the input dataset's smart name on the spec as a side effect; callers print
        // spec.inputDatasetSmartName only after this call.
        spec.inputDatasetSmartName = recipe.inputs.get("main").items.get(0).ref;
        return samplesService.getOrRebuildCurrentSample_NT(authCtx, new TaggableObjectRef(recipe), spec);
    }

    /** The rows, with the kernel's predictions (unless null) after their columns, as a gzipped CSV file. */
    private static void writeScoredSample(File f, Sample rows, JsonArray predictions) throws IOException {
        // Closing the writer finishes the gzip stream, and the resource block closes it even when
        // a write fails.
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f)), StandardCharsets.UTF_8)) {
            List<String> header = new ArrayList<>(rows.columns);
            if (predictions != null) header.add(LOGGED_PREDICTION);
            CSVFiles.writeRecord(w, header.toArray(new String[0]));
            for (int i = 0; i < rows.rows.size(); i++) {
                // copyOf pads the row with null up to the header's width: with 3 columns plus
                // predictions, a row of 3 values becomes 4 values, with the last slot null until
                // it is filled.
                String[] row = Arrays.copyOf(rows.rows.get(i), header.size());
                // The kernel's predictions must match the rows in order and count; a JSON null
                // becomes a null value.
                if (predictions != null) row[header.size() - 1] = predictions.get(i).isJsonNull() ? null : predictions.get(i).getAsString();
                CSVFiles.writeRecord(w, row);
            }
        }
    }
}
