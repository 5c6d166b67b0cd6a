/*
 * Turns a trained analysis model into a saved model plus a training recipe, and feeds later models
 * into that saved model. deploy_NT checks the model and builds the SavedModel and SerializedRecipe
 * in memory. Inside one write transaction it then looks up the inputs, copies the model folder as
 * the first version and saves both objects; metrics are computed once the transaction is closed.
 * redeploy_NT copies a new version into the saved model named by the recipe's main output and
 * rewrites the recipe payload. It then scans the project's recipes to report whether any of them
 * reads that saved model. In both paths the recipe payload is the model's task settings with only
 * the trained algorithm enabled.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;

/**
 * Deploys a model of an analysis to the flow: a saved model whose first version is a copy of the model (with the data
 * it was trained on), and the training recipe that makes it from a dataset, its payload being the ML task settings
 * of the model. Redeploying updates the recipe's settings and adds the model as a new version of the saved model.
 */
@Service
public class PredictionRecipesService {
    static DKULogger logger = DKULogger.getLogger("dku.ml.flow");

    @Autowired private TransactionService transactionService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private MetricsComputationService metricsComputationService;

    /** How the training recipe retrains the model. */
    public static class TrainingRecipeCreationOptions {
        /**
         * Both flags are serialised into the recipe's params by JSON.toJsonObject when deploying
         * and redeploying, and both default to true.
         */
        public boolean redoOptimization = true;
        public boolean redoThresholdOptimization = true;
    }

    /** Creates the saved model and its training recipe; answers the recipe name and the saved model id. */
    public Pair<String, String> createTrainingRecipePrep_NT(AuthCtx authCtx, FullModelId fmi, DatasetLocUtils.DatasetLoc trainLoc,
                                                           DatasetLocUtils.DatasetLoc testLoc, TrainingRecipeCreationOptions options,
                                                           String modelName, AnyLoc managedFolderLoc) throws IOException {
        return deploy_NT(authCtx, fmi, PredictionRecipesMeta.TRAINING_META, trainLoc, testLoc, options, modelName, managedFolderLoc);
    }

    /**
     * Redeploys into an existing training recipe and answers whether any recipe of its project
     * reads the saved model.
     */
    public boolean updateTrainingRecipePrep_NT(AuthCtx authCtx, FullModelId fmi, SerializedRecipe recipe, boolean activate,
                                               TrainingRecipeCreationOptions options) throws IOException {
        return redeploy_NT(authCtx, fmi, PredictionRecipesMeta.TRAINING_META, recipe, activate, options);
    }

    public Pair<String, String> deploy_NT(AuthCtx authCtx, FullModelId fmi, RecipeMeta meta, DatasetLocUtils.DatasetLoc trainLoc,
                                          DatasetLocUtils.DatasetLoc testLoc, TrainingRecipeCreationOptions options, String modelName,
                                          AnyLoc managedFolderLoc) throws IOException {
        // Saved model versions and other non-analysis ids are rejected before any file is read.
        if (!fmi.isAnalysisModel()) throw ErrorContext.iae("Only a model of an analysis can be deployed: " + fmi);
        // The training must be complete before task.json and the train info are read below.
        MLBaseService.requireTrained(fmi);
        MLTask task = fmi.parseModelFile("task.json", MLTask.class);
        String algorithm = fmi.getTrainInfo().get("algorithm").getAsString();
        String projectKey = fmi.getProjectKey();
        SavedModel sm = new SavedModel();
        sm.projectKey = projectKey;
        // The recipe name is built from this id, for example train_ followed by the eight
        // characters.
        sm.id = RandomStringUtils.randomAlphanumeric(8);
        String target = task instanceof PredictionMLTask pml ? pml.targetVariable : null;
        // A non-blank modelName wins. Otherwise a target of price with RANDOM_FOREST gives
        // "Predict price (RANDOM_FOREST)", and a task with no target, such as clustering with
        // KMEANS, gives "Clusters (KMEANS)".
        sm.name = StringUtils.defaultIfBlank(modelName, (target != null ? "Predict " + target : "Clusters") + " (" + algorithm + ")");
        sm.type = task.taskType.name();
        sm.miniTask = miniTask(task);
        SerializedRecipe r = new SerializedRecipe();
        r.projectKey = projectKey;
        r.name = "train_" + sm.id;
        r.type = meta.getType();
        // Inputs in the model's own project are referenced by bare name, and inputs elsewhere by
        // full name.
        addInput(r, "main", smart(projectKey, trainLoc));
        if (testLoc != null) addInput(r, "test", smart(projectKey, testLoc));
        if (managedFolderLoc != null) addInput(r, "managedFolder", managedFolderLoc.getSmartName(projectKey));
        SerializedRecipe.RecipeOutput out = new SerializedRecipe.RecipeOutput();
        out.ref = sm.id;
        // The saved model id sits as the single item of the main output role; redeploy_NT reads it
        // back through getSingleOutput("main").
        r.outputs.computeIfAbsent("main", k -> new SerializedRecipe.OutputRole()).items.add(out);
        // Without options the params are an empty object rather than the defaults of
        // TrainingRecipeCreationOptions.
        r.params = options == null ? new JsonObject() : JSON.toJsonObject(options);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Inputs are looked up before the version is copied, so a lookup that throws stops the
            // deploy before anything is written.
            datasetAccessService.getMandatoryUnsafe(trainLoc.getProjectKey(), trainLoc.getName());
            if (testLoc != null) datasetAccessService.getMandatoryUnsafe(testLoc.getProjectKey(), testLoc.getName());
            if (managedFolderLoc != null) managedFolderDAO.getMandatoryUnsafe(managedFolderLoc.projectKey, managedFolderLoc.localId);
            // The first copied version becomes the active one.
            sm.activeVersion = copyAsVersion(fmi, sm);
            savedModelsDAO.save(sm);
            // deployedTask changes the task in place, and the result is stored pretty-printed as
            // the recipe payload.
            recipesDAO.save(r, JSON.pretty(deployedTask(task, algorithm)));
            t.commit("Deployed model " + fmi + " to the flow as " + sm.id);
        }
        // Metrics are computed after the write transaction has closed, for the version just
        // activated.
        metricsComputationService.saveSavedModelVersionMetricsNoFail(authCtx, sm, sm.activeVersion);
        return new Pair<>(r.name, sm.id);
    }

    /** Updates the recipe with the model's settings and adds the model as a version; answers whether recipes use the saved model. */
    public boolean redeploy_NT(AuthCtx authCtx, FullModelId fmi, RecipeMeta meta, SerializedRecipe recipe, boolean activate,
                               TrainingRecipeCreationOptions options) throws IOException {
        // The recipe must be of the given type, so another kind of recipe cannot receive this
        // model.
        if (!meta.getType().equals(recipe.type)) throw ErrorContext.iae("Recipe " + recipe.name + " is not a " + meta.getType() + " recipe");
        MLBaseService.requireTrained(fmi);
        MLTask task = fmi.parseModelFile("task.json", MLTask.class);
        String algorithm = fmi.getTrainInfo().get("algorithm").getAsString();
        // The target saved model is the one the recipe already outputs; it is not chosen by the
        // caller.
        String smId = recipe.getSingleOutput("main").ref;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(recipe.projectKey, smId);
            // A model of a different task type, such as clustering into a prediction saved model,
            // is refused before any copy.
            if (!sm.type.equals(task.taskType.name())) throw ErrorContext.iae("Saved model " + smId + " is not a " + task.taskType + " model");
            String version = copyAsVersion(fmi, sm);
            // The new version becomes active when asked, or when the saved model has no active
            // version. Otherwise it is stored but stays inactive.
            if (activate || sm.activeVersion == null) sm.activeVersion = version;
            // The saved model's summary task follows the latest redeployed model, whether or not
            // that model was activated.
            sm.miniTask = miniTask(task);
            savedModelsDAO.save(sm);
            // Null options keep the recipe's existing params; given options replace them whole.
            if (options != null) recipe.params = JSON.toJsonObject(options);
            recipesDAO.save(recipe, JSON.pretty(deployedTask(task, algorithm)));
            t.commit("Redeployed model " + fmi + " to saved model " + smId);
            // Metrics are computed here after the commit but before the transaction is closed, for
            // the new version even when it was not activated.
            metricsComputationService.saveSavedModelVersionMetricsNoFail(authCtx, sm, version);
        }
        try (Transaction t = transactionService.beginRead()) {
            // Each input reference is resolved against the project of its own recipe and compared
            // with the saved model's location. Only recipes of the recipe's own project are
            // scanned.
            return recipesDAO.listUnsafe(recipe.projectKey).stream().anyMatch(sr -> sr.getFlatInputs().stream()
                    .anyMatch(i -> AnyLoc.resolveSmart(sr.projectKey, i.ref).equals(new AnyLoc(recipe.projectKey, smId))));
        }
    }

    /** Copies the model and its data into a new version folder of the saved model; answers the version id. */
    private static String copyAsVersion(FullModelId fmi, SavedModel sm) throws IOException {
        // The version id is the current time in milliseconds as a string, also used as the version
        // folder name.
        String version = String.valueOf(System.currentTimeMillis());
        FullModelId v = FullModelId.forSavedModelVersion(sm.projectKey, sm.id, version);
        File dir = v.getModelFolder();
        // The sample is taken from the source model before the copy, and written as sample.json
        // into the new version.
        JsonObject sample = MLBaseService.getModelSample(fmi);
        // The whole model folder is copied, then the version's own files are written into the
        // copy.
        FileUtils.copyDirectory(fmi.getModelFolder(), dir);
        MLBaseService.writeFile(new File(dir, "sample.json"), sample);
        JsonObject vm = new JsonObject();
        vm.addProperty("versionId", version);
        vm.addProperty("sourceFullModelId", fmi.toString());
        // createdOn comes from a second clock read, so it can differ slightly from the version id.
        vm.addProperty("createdOn", System.currentTimeMillis());
        MLBaseService.writeFile(new File(dir, "version_meta.json"), vm);
        return version;
    }

    /**
     * Keeps only the kind of task: task type, backend and, for predictions, the prediction type
     * and target. The target is stored under both target and targetVariable.
     */
    private static MLTask miniTask(MLTask task) {
        JsonObject o = new JsonObject();
        o.addProperty("taskType", task.taskType.name());
        o.addProperty("backendType", task.backendType.name());
        if (task instanceof PredictionMLTask pml) {
            o.addProperty("predictionType", pml.predictionType.name());
            o.addProperty("target", pml.targetVariable);
            o.addProperty("targetVariable", pml.targetVariable);
        }
        // The object goes back through JSON to an abstract MLTask, so MLTask's JSON reader must be
        // registered for this to pick the concrete class from taskType.
        return JSON.parse(o, MLTask.class);
    }

    /** The task settings with only the deployed algorithm enabled. */
    private static MLTask deployedTask(MLTask task, String algorithm) {
        // Every algorithm's enabled flag is overwritten. For example, modeling {RANDOM_FOREST,
        // LOGISTIC_REGRESSION} with RANDOM_FOREST leaves only RANDOM_FOREST enabled, and a name
        // not in the map leaves all disabled.
        for (Map.Entry<String, MLTask.AlgorithmSettings> e : task.modeling.entrySet()) e.getValue().enabled = e.getKey().equals(algorithm);
        return task;
    }

    /**
     * For a dataset sales in the same project the reference is sales; for any other project it is
     * the full name.
     */
    private static String smart(String projectKey, DatasetLocUtils.DatasetLoc loc) {
        return loc.getProjectKey().equals(projectKey) ? loc.getName() : loc.getFullName();
    }

    private static void addInput(SerializedRecipe r, String role, String ref) {
        SerializedRecipe.RecipeInput in = new SerializedRecipe.RecipeInput();
        in.ref = ref;
        // A role's item list is created on first use, and later inputs for that role are appended.
        r.inputs.computeIfAbsent(role, k -> new SerializedRecipe.InputRole()).items.add(in);
    }

    /** Whether recipes of its project read the saved model, in the thread's transaction. */
    public boolean hasDownstreamRecipe(SavedModel sm) {
        // Same check as the end of redeploy_NT, but it opens no transaction of its own.
        return recipesDAO.listUnsafe(sm.projectKey).stream().anyMatch(sr -> sr.getFlatInputs().stream()
                .anyMatch(i -> AnyLoc.resolveSmart(sr.projectKey, i.ref).equals(new AnyLoc(sm.projectKey, sm.id))));
    }
}
