/*
 * Base settings shared by all ML tasks, plus the Gson hookup that reads a task as its concrete
 * class. registerJSON installs a factory for MLTask and PredictionMLTask targets. The factory
 * parses the JSON tree, picks the class from taskType and predictionType through classOf, and
 * hands the tree to Gson's ordinary adapter for that class. Writing uses the value's runtime
 * class, so subclass fields are kept. registerJSON must run before any parse to MLTask, because
 * Gson cannot build the abstract class on its own.
 */
package com.daltetra.dip.analysis.model;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.PreprocessingParams;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * The settings of an ML task of a visual analysis, stored as
 * {@code config/projects/<KEY>/analysis/<id>/ml/<mlTaskId>/params.json}. In JSON, {@code taskType}
 * (and {@code predictionType} for time series) tells the kind of task.
 */
public abstract class MLTask {
    /**
     * Only PREDICTION and CLUSTERING have a class in classOf, so reading a task of any of the LLM
     * types throws.
     */
    public enum MLTaskType { PREDICTION, CLUSTERING, LLM_CLASSIFICATION, LLM_GENERIC_PROMPTABLE_COMPLETION, LLM_GENERIC_RAW }

    public enum BackendType {
        PY_MEMORY, MLLIB, H2O, KERAS, DEEP_HUB, VERTICA;

        /**
         * Only MLLIB and H2O count as Spark based.
         */
        public boolean isSparkBased() {
            return this == MLLIB || this == H2O;
        }
    }

    /** One algorithm of the task: trained or not, and its settings. */
    public static class AlgorithmSettings {
        public boolean enabled;
        public JsonObject params = new JsonObject();

        public AlgorithmSettings() {
        }

        public AlgorithmSettings(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /** How the rows are taken and split between train and test. */
    public static class SplitParams {
        /**
         * By default at most 100000 rows are taken and 0.8 goes to training. For example, 100000
         * rows give 80000 train and 20000 test rows, and the fixed seed makes the split repeat.
         */
        public int maxRows = 100000;
        public double ratio = 0.8;
        public long seed = 1337;
    }

    public MLTaskType taskType;
    public BackendType backendType = BackendType.PY_MEMORY;
    public String name;
    public String guessPolicy;
    public MLSparkParams sparkParams;
    public SplitParams splitParams = new SplitParams();
    public PreprocessingParams preprocessing = new PreprocessingParams();
    /** The algorithms, by name (LINEAR_REGRESSION, LOGISTIC_REGRESSION, KMEANS, RANDOM_FOREST, ...). */
    public Map<String, AlgorithmSettings> modeling = new LinkedHashMap<>();

    public PreprocessingParams getPreprocessingParams() {
        return preprocessing;
    }

    /**
     * Guarded by the synchronized registerJSON, so the factory is registered at most once.
     */
    private static boolean registered;

    /** Teaches {@link JSON} to read a task as the class its kind names; done once, when the analyses store starts. */
    public static synchronized void registerJSON() {
        // Later calls return at once, so a duplicate factory is never added.
        if (registered) return;
        registered = true;
        JSON.registerFactory(new TypeAdapterFactory() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> token) {
                Class<? super T> raw = token.getRawType();
                // Returning null lets Gson use its other factories. Subclasses such as
                // ClusteringMLTask, asked for directly, are read by Gson's own adapters.
                if (raw != MLTask.class && raw != PredictionMLTask.class) return null;
                // The factory itself is passed to getDelegateAdapter so the lookup skips it;
                // otherwise the delegate would be this adapter again and recurse.
                TypeAdapterFactory self = this;
                return new TypeAdapter<T>() {
                    @Override
                    public void write(JsonWriter out, T value) throws IOException {
                        if (value == null) {
                            out.nullValue();
                        } else {
                            // The runtime class picks the adapter, so a PredictionMLTask held as
                            // MLTask is written with all its fields.
                            TypeAdapter<Object> a = (TypeAdapter<Object>) gson.getDelegateAdapter(self, TypeToken.get((Class<Object>) value.getClass()));
                            a.write(out, value);
                        }
                    }

                    @Override
                    public T read(JsonReader in) throws IOException {
                        // The whole element is parsed first so classOf can inspect its fields
                        // before the class is chosen.
                        JsonElement e = JsonParser.parseReader(in);
                        if (e.isJsonNull()) return null;
                        Class<?> clazz = classOf(e.getAsJsonObject());
                        // The chosen class must fit the requested one. For example, asking for a
                        // PredictionMLTask with taskType CLUSTERING gives ClusteringMLTask, which
                        // is rejected.
                        if (!raw.isAssignableFrom(clazz)) throw ErrorContext.iae("Not a " + raw.getSimpleName() + ": " + clazz.getSimpleName());
                        return (T) gson.getDelegateAdapter(self, TypeToken.get(clazz)).fromJsonTree(e);
                    }
                };
            }
        });
    }

    private static Class<?> classOf(JsonObject o) {
        // A missing or JSON-null taskType becomes null and ends in the exception below.
        String taskType = o.has("taskType") && !o.get("taskType").isJsonNull() ? o.get("taskType").getAsString() : null;
        if ("PREDICTION".equals(taskType)) {
            // Only a predictionType of TIMESERIES_FORECAST selects the time-series class; any
            // other or missing value gives PredictionMLTask.
            boolean ts = o.has("predictionType") && "TIMESERIES_FORECAST".equals(o.get("predictionType").getAsString());
            return ts ? PredictionMLTask.TimeseriesForecastingMLTask.class : PredictionMLTask.class;
        }
        if ("CLUSTERING".equals(taskType)) return ClusteringMLTask.class;
        throw ErrorContext.iae("Unknown or unsupported ML task type: " + taskType);
    }
}
