/*
 * Makes saved models and versions that are not trained here. createExternalSavedModel stores a
 * model in a write transaction. createMLflowSavedModelVersion_NT and
 * createProxySavedModelVersion_NT write a version's files into a fresh folder from
 * newVersionFolder, and every train_info.json starts from baseTrainInfo. Those two methods open no
 * transaction around their file work, apart from a read when copying from a managed folder.
 * deployMLflowModelInFuture chains the MLflow import, extra metadata, optional activation and
 * optional evaluation in a background future. Parsing the MLmodel file is split across
 * findMLmodel, readMLmodel and columns.
 */
package com.daltetra.dip.savedmodels;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.yaml.snakeyaml.Yaml;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.prediction.MLflowOrigin;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.externalml.mlflow.MLflowModelDeployResult;
import com.daltetra.dip.externalml.mlflow.MLflowModelOperationsService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.savedmodels.proxymodels.ProxyModelConfiguration;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * Saved models made outside the ML lab: imported MLflow models and proxies of endpoints of cloud services. A
 * version's files are in its folder ({@link FullModelId#getModelFolder()}): {@code train_info.json}, and the
 * MLflow model under {@code mlflow_model/} with {@code mlflow_model_info.json}, or the endpoint in
 * {@code proxy_model_version.json}.
 */
@Service
public class SavedModelsService {
    static DKULogger logger = DKULogger.getLogger("dku.savedmodels");

    @Autowired private TransactionService transactionService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private ManagedFoldersService managedFoldersService;
    @Autowired private FutureService futureService;
    @Autowired private PredictionSMMgmtService psmmService;
    @Autowired private MLflowModelOperationsService mlflowModelOperationsService;

    public SavedModel createExternalSavedModel(AuthCtx authCtx, String projectKey, SavedModelType savedModelType, PredictionType predictionType,
            String name, @Nullable ProxyModelConfiguration proxyModelConfiguration) {
        // Only these two types can be made here; any other type, including null, fails first.
        if (savedModelType != SavedModelType.MLFLOW_PYFUNC && savedModelType != SavedModelType.PROXY_MODEL) {
            throw new IllegalArgumentException("Cannot create a saved model of type " + savedModelType + ": only MLFLOW_PYFUNC and PROXY_MODEL");
        }
        if (StringUtils.isBlank(name)) throw new IllegalArgumentException("Required field 'name' is empty.");
        // A proxy model needs its configuration; an MLflow model's configuration, if one is given,
        // is still stored as is.
        if (savedModelType == SavedModelType.PROXY_MODEL && proxyModelConfiguration == null) {
            throw new IllegalArgumentException("A proxy model needs its 'proxyModelConfiguration'");
        }
        // The write transaction runs as the logged-in caller, and the id search, the save and the
        // commit all happen inside it.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SavedModel sm = new SavedModel();
            sm.projectKey = projectKey;
            // Draws eight random alphanumerics until the id is free in the project.
            do {
                sm.id = RandomStringUtils.randomAlphanumeric(8);
            } while (savedModelsDAO.exists(projectKey, sm.id));
            sm.name = name;
            sm.savedModelType = savedModelType;
            // The mini task holds the prediction type, which the version methods read back to put
            // predictionType in train_info.json.
            PredictionMLTask task = new PredictionMLTask();
            task.predictionType = predictionType;
            task.name = name;
            sm.miniTask = task;
            sm.proxyModelConfiguration = proxyModelConfiguration;
            // The model is tagged with the caller's identifier as its creator.
            sm.creationTag = new VersionTag(authCtx.getIdentifier());
            savedModelsDAO.save(sm);
            // Committed before returning; the model is saved with no version yet.
            t.commit("Created external saved model " + sm.id);
            return sm;
        }
    }

    /**
     * Imports an MLflow model as a version: from an uploaded zip of the model's folder, or from the folder at
     * {@code path} of the managed folder {@code folderRef}. Its {@code MLmodel} file must name at least one flavour.
     */
    public void createMLflowSavedModelVersion_NT(AuthCtx authCtx, SavedModel sm, String projectKey, String versionId, @Nullable MultipartFile filePart,
            @Nullable String folderRef, @Nullable String path, String codeEnvName, ContainerExecSelection containerExecSelection,
            @Nullable String label, double binaryClassificationThreshold, @Nullable String targetColumnName, @Nullable List<String> classLabels)
            throws Exception {
        // Made before the try: when the version already exists this throws without reaching the
        // cleanup, so an existing version folder is never deleted.
        File dir = newVersionFolder(sm, versionId);
        try {
            File modelDir = new File(dir, "mlflow_model");
            // A non-empty upload wins over folderRef; an empty upload part falls through to the
            // managed folder.
            if (filePart != null && !filePart.isEmpty()) {
                try (InputStream in = filePart.getInputStream()) {
                    unzip(in, modelDir);
                }
            } else if (StringUtils.isNotBlank(folderRef)) {
                // A null path becomes "" and is passed to the folder handler as is.
                copyFromManagedFolder(authCtx, projectKey, folderRef, StringUtils.defaultString(path), modelDir);
            } else {
                throw new IllegalArgumentException("Give the MLflow model as a zip file ('file') or as a managed folder and path ('folderRef', 'path')");
            }
            // Looked up after the copy, so the model may sit at the top of mlflow_model or in its
            // one subfolder.
            File mlmodel = findMLmodel(modelDir);
            MLFlowModelVersionInfo info = readMLmodel(mlmodel);
            // The prediction type comes from the saved model's PredictionMLTask; any other mini
            // task, or none, leaves it null.
            PredictionType predictionType = sm.miniTask instanceof PredictionMLTask pt ? pt.predictionType : null;
            info.predictionType = predictionType;
            info.targetColumnName = targetColumnName;
            // Each plain label becomes a ClassLabel with only label set, e.g. ["no","yes"] gives
            // two entries; null leaves the classes as readMLmodel left them.
            if (classLabels != null) {
                info.classLabels = new ArrayList<>();
                for (String c : classLabels) {
                    MLFlowModelVersionInfo.ClassLabel cl = new MLFlowModelVersionInfo.ClassLabel();
                    cl.label = c;
                    info.classLabels.add(cl);
                }
            }
            // Written before train_info.json; a failure after this point still removes both files
            // through the cleanup below.
            Files.writeString(new File(dir, "mlflow_model_info.json").toPath(), JSON.pretty(info));

            JsonObject ti = baseTrainInfo(SavedModelType.MLFLOW_PYFUNC, predictionType, binaryClassificationThreshold);
            ti.addProperty("importedOn", System.currentTimeMillis());
            ti.addProperty("codeEnvName", codeEnvName);
            // Stored as the enum name, e.g. INHERIT when called from deployMLflowModelInFuture.
            ti.addProperty("containerMode", containerExecSelection.containerMode.name());
            if (label != null) ti.addProperty("label", label);
            if (targetColumnName != null) ti.addProperty("targetVariable", targetColumnName);
            // Classes are stored here as the plain string list, unlike the ClassLabel objects in
            // mlflow_model_info.json.
            if (classLabels != null) ti.add("classes", JSON.gson().toJsonTree(classLabels));
            // The path from mlflow_model to the MLmodel's folder: "" when MLmodel is at the top,
            // or e.g. "model" for mlflow_model/model/MLmodel.
            ti.addProperty("mlmodelPath", modelDir.toPath().relativize(mlmodel.getParentFile().toPath()).toString());
            Files.writeString(new File(dir, "train_info.json").toPath(), JSON.pretty(ti));
            logger.info("Imported MLflow model (" + String.join(", ", info.flavors) + ") as version " + versionId + " of " + sm.getFullId());
        } catch (Exception e) {
            FileUtils.deleteQuietly(dir);
            throw e;
        }
    }

    /**
     * In the background, makes version {@code versionId} of the MLflow saved model from the model at
     * {@code path} of the managed folder {@code folderId} (the artifacts of an experiment run), with the
     * inference settings given; then makes it active and evaluates it on the dataset the settings name.
     */
    public FutureResponse<MLflowModelDeployResult> deployMLflowModelInFuture(AuthCtx authCtx, String projectKey, String smId, String folderId, String path,
            String versionId, MLFlowModelVersionInfo modelVersionInfo, MLflowOrigin origin, StreamableDatasetSelection selection, boolean activate,
            double binaryClassificationThreshold, boolean useOptimalThreshold, boolean skipExpensiveReports) throws InterruptedException {
        // The whole deployment runs in the future's thread; the caller gets back only the future's
        // response.
        return futureService.runFuture(new SimpleFutureThread<MLflowModelDeployResult>(authCtx) {
            @Override
            protected MLflowModelDeployResult compute() throws Exception {
                SavedModel sm;
                // A read transaction only to load the model; it is closed before the long file
                // work, and the model is loaded again for activation.
                try (Transaction t = transactionService.beginRead()) {
                    sm = savedModelsDAO.getMandatory(projectKey, smId);
                }
                if (sm.savedModelType != SavedModelType.MLFLOW_PYFUNC) {
                    throw new IllegalArgumentException("Saved model " + sm.getFullId() + " is not an MLflow saved model");
                }
                ContainerExecSelection containerExecSelection = new ContainerExecSelection();
                containerExecSelection.containerMode = ContainerExecSelection.ContainerExecMode.INHERIT;
                // Labels are reduced to their strings, from which the import rebuilds ClassLabel
                // objects.
                List<String> labels = modelVersionInfo.classLabels == null ? null
                        : modelVersionInfo.classLabels.stream().map(l -> l.label).collect(Collectors.toList());
                // No upload is passed, so the model always comes from folderId and path, and a
                // blank folderId fails the import; label is null.
                createMLflowSavedModelVersion_NT(authCtx, sm, projectKey, versionId, null, folderId, path, modelVersionInfo.pythonCodeEnvName,
                        containerExecSelection, null, binaryClassificationThreshold, modelVersionInfo.targetColumnName, labels);
                FullModelId fmi = FullModelId.forSavedModelVersion(projectKey, smId, versionId);
                // A prediction type in modelVersionInfo overrides the one the import took from the
                // saved model, by rewriting mlflow_model_info.json.
                if (modelVersionInfo.predictionType != null) {
                    MLFlowModelVersionInfo info = fmi.getMLflowImportedModelMetadata();
                    info.predictionType = modelVersionInfo.predictionType;
                    Files.writeString(fmi.getModelFile("mlflow_model_info.json").toPath(), JSON.pretty(info));
                }
                // train_info.json is read back and rewritten with mlflowOrigin added, keeping
                // everything the import wrote.
                JsonObject ti = fmi.getTrainInfo();
                ti.add("mlflowOrigin", JSON.toJsonObject(origin));
                Files.writeString(fmi.getModelFile("train_info.json").toPath(), JSON.pretty(ti));

                MLflowModelDeployResult ret = new MLflowModelDeployResult();
                ret.projectKey = projectKey;
                ret.savedModelId = smId;
                ret.versionId = versionId;
                ret.fullModelId = fmi.toString();
                if (activate) {
                    // Activation reloads the saved model inside its own write transaction, so it
                    // works on the stored state rather than the copy read above.
                    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                        psmmService.setActive(savedModelsDAO.getMandatory(projectKey, smId), versionId);
                        t.commit("Made version " + versionId + " of saved model " + smId + " active");
                    }
                    ret.activated = true;
                }
                // Evaluation runs only when a dataset name is given, with the same INHERIT
                // container selection and the selection's sampling.
                if (StringUtils.isNotBlank(modelVersionInfo.evaluationDatasetSmartName)) {
                    mlflowModelOperationsService.evaluate(authCtx, fmi, modelVersionInfo.evaluationDatasetSmartName, containerExecSelection,
                            selection.samplingParam, useOptimalThreshold, skipExpensiveReports);
                    ret.evaluated = true;
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload payload = FuturePayload.newSimple("deployMLflowModel", "Deploy MLflow model as version " + versionId + " of " + smId);
                // Names the saved model as the future's target.
                payload.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, smId, smId, "SAVED_MODEL"));
                return payload;
            }
        }, 0, new TypeToken<FutureResponse<MLflowModelDeployResult>>() {});
    }

    /** Makes a version that scores through the endpoint the configuration names. */
    public void createProxySavedModelVersion_NT(AuthCtx authCtx, SavedModel sm, String projectKey, String versionId, ProxyModelVersionConfiguration config,
            double binaryClassificationThreshold, @Nullable String targetColumnName, @Nullable List<String> classLabels) throws IOException {
        // Checked first, before resolveUrl runs or any folder exists.
        if (config == null) throw new IllegalArgumentException("A proxy model version needs its 'proxyModelVersionConfiguration'");
        // Runs before the folder is made, so if it throws, no version folder is left behind.
        config.resolveUrl();
        File dir = newVersionFolder(sm, versionId);
        PredictionType predictionType = sm.miniTask instanceof PredictionMLTask pt ? pt.predictionType : null;
        // The configuration is stored after resolveUrl, so the file holds whatever resolveUrl set
        // on it.
        Files.writeString(new File(dir, "proxy_model_version.json").toPath(), JSON.pretty(config));
        // No importedOn, code env or container fields, unlike the MLflow train info.
        JsonObject ti = baseTrainInfo(SavedModelType.PROXY_MODEL, predictionType, binaryClassificationThreshold);
        if (targetColumnName != null) ti.addProperty("targetVariable", targetColumnName);
        if (classLabels != null) ti.add("classes", JSON.gson().toJsonTree(classLabels));
        Files.writeString(new File(dir, "train_info.json").toPath(), JSON.pretty(ti));
    }

    private File newVersionFolder(SavedModel sm, String versionId) throws IOException {
        FullModelId fmi = FullModelId.forSavedModelVersion(sm.projectKey, sm.id, versionId);
        // The ids are validated against the model's project before any disk access.
        fmi.checkIdsValidity(sm.projectKey);
        File dir = fmi.getModelFolder();
        // An existing folder, even an empty one, counts as an existing version.
        if (dir.exists()) throw new IllegalArgumentException("Version " + versionId + " of " + sm.getFullId() + " already exists");
        // Creates any missing parent folders too.
        Files.createDirectories(dir.toPath());
        return dir;
    }

    private static JsonObject baseTrainInfo(SavedModelType type, PredictionType predictionType, double threshold) {
        // One timestamp is used for created, start and end, so the version shows a zero duration.
        long now = System.currentTimeMillis();
        JsonObject ti = new JsonObject();
        // Always DONE, since nothing runs to produce these versions.
        ti.addProperty("state", "DONE");
        ti.addProperty("savedModelType", type.name());
        if (predictionType != null) ti.addProperty("predictionType", predictionType.name());
        // Written for every prediction type, so a caller's 0.5 is stored even for a regression
        // model.
        ti.addProperty("binaryClassificationThreshold", threshold);
        ti.addProperty("timeCreated", now);
        ti.addProperty("startTime", now);
        ti.addProperty("endTime", now);
        return ti;
    }

    private void copyFromManagedFolder(AuthCtx authCtx, String projectKey, String folderRef, String path, File target) throws Exception {
        // folderRef is resolved with projectKey as the default project.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, folderRef);
        ManagedFolder mf;
        // A read transaction only to load the folder definition; the copy runs after it closes.
        try (Transaction t = transactionService.beginRead()) {
            mf = managedFoldersService.getMandatory(loc.getProjectKey(), loc.getLocalId());
        }
        // The handler is built for the caller and closed after the copy.
        try (ManagedFolderHandler h = mf.buildHandler(authCtx)) {
            File src = h.resolve(path);
            // The path must name a folder; a file or a missing path fails.
            if (!src.isDirectory()) throw new IllegalArgumentException("No folder '" + path + "' in managed folder " + folderRef);
            // Copies the folder's contents into target, creating target, so the model files land
            // directly under mlflow_model.
            FileUtils.copyDirectory(src, target);
        }
    }

    private static void unzip(InputStream in, File target) throws IOException {
        // Made absolute and normalized, so the prefix test below compares paths of the same form.
        Path root = target.toPath().toAbsolutePath().normalize();
        try (ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                // Each entry is resolved and normalized before the test: "../x" or "a/../../x"
                // ends outside root and fails the import, while "a/./b" stays inside.
                Path p = root.resolve(e.getName()).normalize();
                if (!p.startsWith(root)) throw new IllegalArgumentException("Zip entry leaves the model folder: " + e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    // Parent folders are made for file entries too, since a zip need not list its
                    // directory entries.
                    Files.createDirectories(p.getParent());
                    // Copies only the current entry, because the zip stream ends each read at the
                    // entry's end; a name repeated later overwrites the earlier file.
                    Files.copy(zis, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The {@code MLmodel} file at the top of the model or in its only subfolder. */
    private static File findMLmodel(File modelDir) {
        File f = new File(modelDir, "MLmodel");
        if (f.isFile()) return f;
        // Example: a mlflow_model holding only model/MLmodel is accepted, while two subfolders, or
        // MLmodel two levels down, fail; listFiles is null when modelDir is not a folder.
        File[] subs = modelDir.listFiles(File::isDirectory);
        if (subs != null && subs.length == 1 && new File(subs[0], "MLmodel").isFile()) return new File(subs[0], "MLmodel");
        throw new IllegalArgumentException("The MLflow model has no MLmodel file");
    }

    @SuppressWarnings("unchecked")
    static MLFlowModelVersionInfo readMLmodel(File mlmodel) throws IOException {
        Map<String, Object> y;
        try (InputStream in = Files.newInputStream(mlmodel.toPath())) {
            // SnakeYAML gives null for an empty file, which the test below rejects.
            y = new Yaml().load(in);
        }
        // flavors must be a non-empty mapping; "flavors: {}" or a list fails.
        if (y == null || !(y.get("flavors") instanceof Map) || ((Map<String, Object>) y.get("flavors")).isEmpty()) {
            throw new IllegalArgumentException("The MLmodel file names no flavour");
        }
        MLFlowModelVersionInfo info = new MLFlowModelVersionInfo();
        Map<String, Object> flavors = (Map<String, Object>) y.get("flavors");
        // Only the flavour names are kept, not their settings, apart from loader_module below.
        info.flavors.addAll(flavors.keySet());
        // loader_module is read only from the python_function flavour; without it, loaderModule is
        // left unset.
        if (flavors.get("python_function") instanceof Map<?, ?> pf && pf.get("loader_module") != null) {
            info.loaderModule = pf.get("loader_module").toString();
        }
        // Optional top-level fields, turned into strings when present and null otherwise.
        info.modelUuid = y.get("model_uuid") == null ? null : y.get("model_uuid").toString();
        info.mlflowVersion = y.get("mlflow_version") == null ? null : y.get("mlflow_version").toString();
        info.utcTimeCreated = y.get("utc_time_created") == null ? null : y.get("utc_time_created").toString();
        // A signature that is not a mapping is ignored; inside a mapping, a missing part gives
        // null.
        if (y.get("signature") instanceof Map<?, ?> sig) {
            info.signature.inputs = columns(sig.get("inputs"));
            info.signature.outputs = columns(sig.get("outputs"));
        }
        return info;
    }

    /** A signature part is a JSON list held in a YAML string. */
    private static JsonArray columns(Object o) {
        // Example: inputs given as the string '[{"name": "x", "type": "double"}]' gives a
        // one-element JsonArray, and a null part stays null.
        return o == null ? null : JSON.parse(o.toString(), JsonArray.class);
    }
}
