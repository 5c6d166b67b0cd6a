/*
 * Edits imported MLflow model metadata and evaluates proxy model versions. setSignatureAndFormats
 * merges the given fields into mlflow_model_info.json. evaluate needs the version's
 * proxy_model_version.json and finds the target column from the train info or the saved model's
 * prediction task. It reads up to a sample cap of dataset rows, sends them all in one POST, and
 * passes actual values and predictions to metrics. The result goes to perf.json with the dataset
 * reference and row count. The only shared state is the injected DAOs and one HttpClient reused
 * across calls.
 */
package com.daltetra.dip.externalml.mlflow;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Operations on external models (imported MLflow models and proxy models): their stored metadata, and their
 * evaluation on a dataset against the target column of the version (or of the saved model's task), which writes the
 * version's {@code perf.json}. A proxy model scores by POSTing
 * {@code {"instances": [{column: value}, ...]}} to its endpoint, which answers {@code {"predictions": [...]}}.
 */
@Service
public class MLflowModelOperationsService {
    static DKULogger logger = DKULogger.getLogger("dku.externalml");

    @Autowired private TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;

    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * Each non-null field of newInfo replaces the stored one, and the whole info is rewritten. A
     * newInfo from the no-arg constructor has a non-null empty Signature, so its signature
     * replaces the stored one unless set to null.
     */
    public void setSignatureAndFormats(AuthCtx authCtx, FullModelId fmi, MLFlowModelVersionInfo newInfo, ContainerExecSelection containerExecSelection)
            throws Exception {
        MLFlowModelVersionInfo info = fmi.getMLflowImportedModelMetadata();
        if (newInfo.signature != null) info.signature = newInfo.signature;
        if (newInfo.inputFormat != null) info.inputFormat = newInfo.inputFormat;
        if (newInfo.outputFormat != null) info.outputFormat = newInfo.outputFormat;
        if (newInfo.classLabels != null) info.classLabels = newInfo.classLabels;
        if (newInfo.targetColumnName != null) info.targetColumnName = newInfo.targetColumnName;
        Files.writeString(fmi.getModelFile("mlflow_model_info.json").toPath(), JSON.pretty(info));
    }

    public void evaluate(AuthCtx authCtx, FullModelId fmi, String datasetRef, ContainerExecSelection containerExecSelection, SamplingParam samplingParam,
            boolean useOptimalThreshold, boolean skipExpensiveReports) throws Exception {
        JsonObject ti = fmi.getTrainInfo();
        File proxyFile = fmi.getModelFile("proxy_model_version.json");
        // Only versions with a proxy configuration can be scored; others fail here before any
        // dataset is read.
        if (!proxyFile.isFile()) {
            throw new IllegalArgumentException("Model " + fmi + " cannot be scored here: the MLflow flavours " + fmi.getMLflowImportedModelMetadata().flavors
                    + " need an MLflow Python runtime");
        }
        ProxyModelVersionConfiguration conf = JSON.parseFile(proxyFile, ProxyModelVersionConfiguration.class);
        AnyLoc loc = AnyLoc.resolveSmart(fmi.getProjectKey(), datasetRef);
        Dataset ds;
        // The train info's targetVariable wins; the saved model's prediction task is only the
        // fallback, read below.
        String target = ti.has("targetVariable") ? ti.get("targetVariable").getAsString() : null;
        // The read transaction covers only the DAO lookups; the rows are read after it closes.
        try (Transaction t = transactionService.beginRead()) {
            ds = datasetsDAO.getMandatoryUnsafe(loc.projectKey, loc.localId);
            SavedModel sm = savedModelsDAO.getMandatory(fmi.getProjectKey(), fmi.getSavedModelID());
            if (target == null && sm.miniTask instanceof PredictionMLTask pt) target = pt.targetVariable;
        }
        if (target == null) throw new IllegalArgumentException("Model " + fmi + " names no target column to evaluate against");
        // A null sampling or a maxRecords of 0 or less means 10000 rows; e.g. maxRecords 500 sends
        // at most 500.
        long max = samplingParam == null || samplingParam.maxRecords <= 0 ? 10000 : samplingParam.maxRecords;
        JsonArray instances = new JsonArray();
        List<String> actual = new ArrayList<>();
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, ds); DatasetHandler.RowReader reader = dh.read(null)) {
            List<String> cols = reader.columns();
            int ti2 = cols.indexOf(target);
            if (ti2 < 0) throw new IllegalArgumentException("Dataset " + datasetRef + " has no column " + target);
            String[] row;
            // All sampled rows are held in memory and sent in a single request.
            while (instances.size() < max && (row = reader.next()) != null) {
                JsonObject inst = new JsonObject();
                for (int i = 0; i < cols.size(); i++) {
                    // Each instance holds every column but the target, as strings keyed by column
                    // name. The target's text goes to actual at the same index, keeping both lists
                    // aligned with the predictions.
                    if (i != ti2) inst.addProperty(cols.get(i), row[i]);
                }
                instances.add(inst);
                actual.add(row[ti2]);
            }
        }
        JsonObject body = new JsonObject();
        body.add("instances", instances);
        HttpResponse<String> resp = client.send(HttpRequest.newBuilder(URI.create(conf.resolveUrl())).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.json(body))).build(), HttpResponse.BodyHandlers.ofString());
        // Any status but 200 fails, with the endpoint's answer in the message.
        if (resp.statusCode() != 200) throw new IllegalStateException("Endpoint " + conf.resolveUrl() + " answered " + resp.statusCode() + ": " + resp.body());
        JsonArray predictions = JSON.parse(resp.body(), JsonObject.class).getAsJsonArray("predictions");
        // Predictions are matched to rows by position, so their count must equal the row count.
        if (predictions == null || predictions.size() != actual.size()) {
            throw new IllegalStateException("Endpoint " + conf.resolveUrl() + " did not answer one prediction per row");
        }
        JsonObject perf = new JsonObject();
        // Without predictionType in the train info, the model is scored as a regression.
        perf.add("metrics", metrics(ti.has("predictionType") ? ti.get("predictionType").getAsString() : "REGRESSION", actual, predictions));
        perf.addProperty("evaluatedOn", datasetRef);
        perf.addProperty("rows", actual.size());
        // perf.json is overwritten on each evaluation.
        Files.writeString(fmi.getModelFile("perf.json").toPath(), JSON.pretty(perf));
        logger.info("Evaluated " + fmi + " on " + actual.size() + " rows of " + datasetRef);
    }

    /** Accuracy for classifications; r2, rmse and mae for regressions. */
    static JsonObject metrics(String predictionType, List<String> actual, JsonArray predictions) {
        JsonObject m = new JsonObject();
        int n = actual.size();
        if (!"REGRESSION".equals(predictionType)) {
            int ok = 0;
            for (int i = 0; i < n; i++) {
                // Classification compares the prediction's string form with the actual text
                // exactly, so a prediction 1.0 does not match an actual "1".
                if (predictions.get(i).getAsString().equals(actual.get(i))) ok++;
            }
            // No rows give an accuracy of 0.
            m.addProperty("accuracy", n == 0 ? 0 : (double) ok / n);
            return m;
        }
        // The mean covers only non-blank actuals, the same rows the loop below uses; a non-numeric
        // actual makes parseDouble throw.
        double mean = actual.stream().filter(a -> a != null && !a.isBlank()).mapToDouble(Double::parseDouble).average().orElse(0);
        double sse = 0, sst = 0, sae = 0;
        int used = 0;
        for (int i = 0; i < n; i++) {
            // Rows with a null or blank actual are skipped together with their prediction.
            if (actual.get(i) == null || actual.get(i).isBlank()) continue;
            double y = Double.parseDouble(actual.get(i));
            double e = y - predictions.get(i).getAsDouble();
            sse += e * e;
            sae += Math.abs(e);
            sst += (y - mean) * (y - mean);
            used++;
        }
        // E.g. actuals 1 and 3 with predictions 2 and 2: mean 2, errors -1 and 1, so sse 2 and sst
        // 2, giving r2 0, rmse 1 and mae 1. r2 is 0 when the used actuals are all equal or absent.
        m.addProperty("r2", sst == 0 ? 0 : 1 - sse / sst);
        m.addProperty("rmse", used == 0 ? 0 : Math.sqrt(sse / used));
        m.addProperty("mae", used == 0 ? 0 : sae / used);
        return m;
    }
}
