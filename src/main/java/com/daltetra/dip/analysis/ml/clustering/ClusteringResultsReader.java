/*
 * makeDetails gathers a model folder's JSON files into one object keyed by name, and makeSnippet
 * cuts that object down for listings. The snippet must therefore be built from makeDetails output,
 * which carries the fullModelId and trainInfo keys it reads.
 */
package com.daltetra.dip.analysis.ml.clustering;

import java.io.File;
import java.io.IOException;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * Reads what the training wrote in a clustering model's folder: training info, the fitted clusters (sizes and
 * centroids in {@code model.json}), the metrics and the user meta (with cluster names).
 */
public class ClusteringResultsReader {
    public static JsonObject makeDetails(FullModelId fmi) throws IOException {
        JsonObject ret = new JsonObject();
        ret.addProperty("fullModelId", fmi.toString());
        ret.add("trainInfo", fmi.getTrainInfo());
        // Each optional file maps to a key, for example user_meta.json to userMeta and perf.json
        // to perf. A missing file just leaves its key out, unlike trainInfo, which is always read.
        for (String[] kf : new String[][] {{"userMeta", "user_meta.json"}, {"task", "task.json"}, {"model", "model.json"}, {"perf", "perf.json"}}) {
            File f = fmi.getModelFile(kf[1]);
            if (f.isFile()) ret.add(kf[0], JSON.parseFile(f, JsonObject.class));
        }
        return ret;
    }

    /** The short form of the details: algorithm, state, end of training, metrics and user meta. */
    public static JsonObject makeSnippet(JsonObject details) {
        JsonObject ret = new JsonObject();
        ret.add("fullModelId", details.get("fullModelId"));
        JsonObject ti = details.getAsJsonObject("trainInfo");
        // Copies only the train info keys that are present, so a train info without endTime gives
        // a snippet without it.
        for (String k : new String[] {"algorithm", "state", "endTime"}) {
            if (ti.has(k)) ret.add(k, ti.get(k));
        }
        // Only the metrics object of perf.json is kept, under the name metrics.
        if (details.has("perf")) ret.add("metrics", details.getAsJsonObject("perf").get("metrics"));
        if (details.has("userMeta")) ret.add("userMeta", details.get("userMeta"));
        return ret;
    }
}
