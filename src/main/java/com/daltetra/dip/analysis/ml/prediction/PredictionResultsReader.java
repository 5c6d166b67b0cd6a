package com.daltetra.dip.analysis.ml.prediction;

import java.io.File;
import java.io.IOException;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Reads what the training and the explanation computations wrote in a prediction model's folder:
 * {@code train_info.json}, {@code model.json} (the fitted model), {@code perf.json} (metrics), {@code task.json}
 * (the settings it was trained with), {@code user_meta.json}, {@code pdp.json}, {@code subpop.json} and
 * {@code global_explanations.json}.
 */
public class PredictionResultsReader {
    /** The details of a model: its training, settings, fitted model, metrics and user meta. */
    public static PredictionModelDetails makeModelDetails(FullModelId fmi) throws IOException {
        ClassicalPredictionModelDetails ret = new ClassicalPredictionModelDetails();
        ret.fullModelId = fmi.toString();
        ret.trainInfo = fmi.getTrainInfo();
        // Each of these four reads may give null when its file is absent, so callers must handle a
        // details object with only some parts filled.
        ret.userMeta = readIfExists(fmi.getModelFile("user_meta.json"));
        ret.task = readIfExists(fmi.getModelFile("task.json"));
        ret.model = readIfExists(fmi.getModelFile("model.json"));
        ret.perf = readIfExists(fmi.getModelFile("perf.json"));
        // API nodes score with the fitted model's own parameters (model.json), in Python; there is no Java scorer
        ret.pythonApiNodeScoreCompatibility = PredictionModelDetails.ScoreCompatibility.of(ret.model != null,
                "The model has no fitted parameters (model.json) to score with");
        // Both fields point to the same compatibility object, so API node scoring is exactly as
        // possible as Python scoring.
        ret.apiNodeScoreCompatibility = ret.pythonApiNodeScoreCompatibility;
        // Java scoring is always reported as unavailable, whatever files the model has.
        ret.javaScoreCompatibility = PredictionModelDetails.ScoreCompatibility.of(false, "Java scoring is not available");
        return ret;
    }

    /** The short form of the details, with the metrics of its perf. */
    public static PredictionModelSnippetData makeSnippet(PredictionModelDetails details) {
        PredictionModelSnippetData s = new PredictionModelSnippetData();
        s.fullModelId = details.fullModelId;
        JsonObject ti = details.trainInfo;
        // Keys are copied only when present, so absent ones leave the snippet's fields at their
        // defaults.
        if (ti.has("algorithm")) s.algorithm = ti.get("algorithm").getAsString();
        if (ti.has("state")) s.state = ti.get("state").getAsString();
        // The train info block is built only once an end time exists. A training with only a start
        // time therefore leaves s.trainInfo null rather than half filled.
        if (ti.has("endTime")) {
            s.trainInfo = new SMVersionHeader.TrainInfo();
            s.trainInfo.endTime = ti.get("endTime").getAsLong();
            if (ti.has("startTime")) s.trainInfo.startTime = ti.get("startTime").getAsLong();
        }
        // Gson's getAsJsonObject answers null for an absent key, so metrics is null both when
        // perf.json is missing and when it has no metrics entry.
        s.metrics = details.perf == null ? null : details.perf.getAsJsonObject("metrics");
        s.userMeta = details.userMeta;
        return s;
    }

    private static JsonObject readIfExists(File f) throws IOException {
        // isFile is false for a missing path and for a directory, and both cases give null.
        return f.isFile() ? JSON.parseFile(f, JsonObject.class) : null;
    }

    /** The short form of a model that lists show: algorithm, state, main metric and name. */
    public static JsonObject makeSnippet(FullModelId fmi, String mainMetric) throws IOException {
        JsonObject ti = fmi.getTrainInfo();
        JsonObject ret = new JsonObject();
        ret.addProperty("fullModelId", fmi.toString());
        // Values are copied as raw JSON elements, keeping their stored types; keys absent from the
        // train info are skipped.
        for (String k : new String[] {"sessionId", "algorithm", "state", "failure", "startTime", "endTime"}) {
            if (ti.has(k)) ret.add(k, ti.get(k));
        }
        // Gson stores a null string as JSON null, so mainMetric is always present in the result
        // even when no metric was asked for.
        ret.addProperty("mainMetric", mainMetric);
        File perf = fmi.getModelFile("perf.json");
        if (perf.isFile() && mainMetric != null) {
            JsonObject metrics = JSON.parseFile(perf, JsonObject.class).getAsJsonObject("metrics");
            // The lookup lower-cases the metric name. For example, a main metric of AUC reads the
            // key auc from perf's metrics.
            if (metrics != null && metrics.has(mainMetric.toLowerCase())) ret.add("mainMetricValue", metrics.get(mainMetric.toLowerCase()));
        }
        File meta = fmi.getModelFile("user_meta.json");
        if (meta.isFile()) ret.add("userMeta", JSON.parseFile(meta, JsonObject.class));
        return ret;
    }

    /**
     * Subpopulation analyses of the model, or an empty subpopulationAnalyses list when none were
     * computed.
     */
    public static JsonObject makeSubpopulationResults(FullModelId fmi) throws IOException {
        return readOrEmpty(fmi.getModelFile("subpop.json"), "subpopulationAnalyses");
    }

    /**
     * Takes a folder rather than a model id, so it also serves folders that callers resolve
     * themselves.
     */
    public static JsonObject makePartialDependenceResults(File modelFolder) throws IOException {
        return readOrEmpty(new File(modelFolder, "pdp.json"), "partialDependencies");
    }

    public static JsonObject makeGlobalExplanationsResults(FullModelId fmi) throws IOException {
        return readOrEmpty(fmi.getModelFile("global_explanations.json"), "importances");
    }

    /** The file's object, or one with an empty list under that key when nothing was computed yet. */
    private static JsonObject readOrEmpty(File f, String key) throws IOException {
        // A present file is returned as parsed; whether it holds the expected key is not checked.
        if (f.isFile()) return JSON.parseFile(f, JsonObject.class);
        JsonObject ret = new JsonObject();
        ret.add(key, new JsonArray());
        return ret;
    }

    /**
     * Adds the parsed file under key and leaves o unchanged when the file is absent.
     */
    static void addIfExists(JsonObject o, String key, File f) throws IOException {
        if (f.isFile()) o.add(key, JSON.parseFile(f, JsonObject.class));
    }
}
