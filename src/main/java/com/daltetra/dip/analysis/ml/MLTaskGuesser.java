/*
 * Static helpers that fill an MLTask from column samples held in a MemScriptRunner.MemTable.
 * guessFeatures runs guessFeature over every column and decides each column's type, role and
 * handling from value counts and from whether the values parse as numbers. setTarget then marks
 * one column as the target, and guessPredictionType and guessModeling pick the prediction type,
 * the metric and the enabled algorithms. guessFeature never assigns the TARGET role, so setTarget
 * has to be called again after guessFeatures whenever the features are re-guessed. Nothing is kept
 * between calls: every method writes straight into the task it is given.
 */
package com.daltetra.dip.analysis.ml;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.daltetra.dip.analysis.ml.clustering.guess.ClusteringGuessPolicy;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Type;
import com.daltetra.dip.shaker.server.MemScriptRunner;

/**
 * Guesses the settings of an ML task from the analysis's data: the type and handling of each column, the prediction
 * type of a target, the metric models are ranked by, and the algorithms the guess policy enables.
 */
public class MLTaskGuesser {
    /** Above this many distinct values, a numeric target is guessed as a regression target. */
    public static final int MAX_CLASSES = 10;
    /** Above this many distinct values, a non-numeric column is free text rather than a category. */
    public static final int MAX_CATEGORIES = 100;

    /**
     * Order matters here and in the next list: guessModeling picks enabled algorithms by index
     * range into these lists, so subList(2, 3) is DECISION_TREE in both. Reordering or inserting
     * entries changes what each policy enables.
     */
    static final List<String> REGRESSION_ALGORITHMS = List.of("LINEAR_REGRESSION", "RANDOM_FOREST", "DECISION_TREE", "XGBOOST");
    static final List<String> CLASSIFICATION_ALGORITHMS = List.of("LOGISTIC_REGRESSION", "RANDOM_FOREST", "DECISION_TREE", "XGBOOST");
    /**
     * Index 0 is the only algorithm enabled by SIMPLE_FORMULA for time series, and every other
     * policy enables indexes 0 and 1.
     */
    static final List<String> TIMESERIES_ALGORITHMS = List.of("TRIVIAL_IDENTITY_TIMESERIES", "SEASONAL_NAIVE", "AUTO_ARIMA");
    /**
     * The first entry is the single algorithm of the KMEANS policy, and MIXED enables both.
     */
    static final List<String> CLUSTERING_ALGORITHMS = List.of("KMEANS", "GAUSSIAN_MIXTURE");

    /** Guesses the handling of every column; with {@code keepUserModified}, features a user changed are kept. */
    public static void guessFeatures(MLTask task, MemScriptRunner.MemTable table, boolean keepUserModified) {
        // The previous per-feature settings, consulted only to keep entries the user modified.
        Map<String, FeaturePreprocessingParams> old = task.preprocessing.per_feature;
        Map<String, FeaturePreprocessingParams> ret = new LinkedHashMap<>();
        // Iterates the table's columns, so the result follows their order and drops the settings
        // of columns no longer present.
        for (Map.Entry<String, List<String>> e : table.columns.entrySet()) {
            FeaturePreprocessingParams o = old.get(e.getKey());
            // A kept entry is the same object as before, so its role and handling stay exactly as
            // the user left them.
            if (keepUserModified && o != null && o.state != null && o.state.userModified) {
                ret.put(e.getKey(), o);
            } else {
                ret.put(e.getKey(), guessFeature(e.getKey(), e.getValue()));
            }
        }
        // Replaced as a whole, only after every column is guessed. Entries without userModified
        // state are rebuilt from scratch and lose any role such as TARGET.
        task.preprocessing.per_feature = ret;
    }

    /**
     * Builds fresh settings from one column's raw values. Null and empty strings count as missing
     * and are ignored by every test.
     */
    static FeaturePreprocessingParams guessFeature(String name, List<String> values) {
        FeaturePreprocessingParams f = new FeaturePreprocessingParams();
        f.name = name;
        f.state = new FeaturePreprocessingParams.FeatureState();
        Set<String> distinct = new HashSet<>();
        int present = 0;
        boolean numeric = true;
        boolean integers = true;
        for (String v : values) {
            if (v == null || v.isEmpty()) continue;
            present++;
            distinct.add(v);
            // A single unparseable value makes the whole column non-numeric, and so do NaN and
            // Infinity, which parse rejects. 3.0 still counts as an integer because it equals its
            // rint.
            Double d = parse(v);
            if (d == null) numeric = false;
            else if (d != Math.rint(d)) integers = false;
        }
        // Needs at least 10 present values, so a column of 9 unique ids is never flagged. Example:
        // 12 non-empty values that are all different give true.
        boolean allDistinct = present >= 10 && distinct.size() == present;
        // Checked first, because with no present values numeric would still be true and the column
        // would otherwise reach the numeric branch.
        if (present == 0) {
            reject(f, Type.NUMERIC, "REJECT_ALL_MISSING");
        } else if (numeric) {
            f.type = Type.NUMERIC;
            // Numeric identifiers must also be whole numbers and be named id, or end in _id or "
            // id", case ignored. user_id holding 1 to 12 is rejected, while paid, or any column
            // with a fractional value, stays a feature.
            if (integers && allDistinct && name.toLowerCase().matches("(.*[_ ])?id")) {
                reject(f, Type.NUMERIC, "REJECT_IDENTIFIER");
            } else {
                f.missing_handling = "IMPUTE";
                f.missing_impute_with = "MEAN";
                f.rescaling = "AVGSTD";
                f.autoReason = "NUMERIC";
            }
        } else if (allDistinct) {
            // Reached only for non-numeric columns: when all values differ, the column is an
            // identifier whatever its name.
            reject(f, Type.CATEGORY, "REJECT_IDENTIFIER");
        } else if (distinct.size() > MAX_CATEGORIES) {
            // Tested after allDistinct, so a free-text column whose values are all unique is
            // reported as an identifier rather than as text. 101 distinct values spread over
            // repeated rows give REJECT_TEXT.
            reject(f, Type.TEXT, "REJECT_TEXT");
        } else {
            f.type = Type.CATEGORY;
            f.missing_handling = "NONE";
            f.category_handling = "DUMMIFY";
            f.autoReason = "CATEGORY";
        }
        return f;
    }

    /**
     * Sets only type, role and reason; the handling fields keep whatever a new
     * FeaturePreprocessingParams starts with.
     */
    private static void reject(FeaturePreprocessingParams f, Type type, String reason) {
        f.type = type;
        f.role = Role.REJECT;
        f.autoReason = reason;
    }

    /**
     * The guesser's shared number test: null or empty gives null, as does any string
     * Double.parseDouble refuses.
     */
    public static Double parse(String v) {
        if (v == null || v.isEmpty()) return null;
        try {
            double d = Double.parseDouble(v);
            // NaN and infinities become null, so columns holding the text NaN or Infinity are not
            // treated as numeric.
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Makes the column the target (it was guessed as a feature, or kept as the user set it). */
    public static void setTarget(PredictionMLTask task, MemScriptRunner.MemTable table, String target) {
        // The old target is re-guessed as an ordinary feature only when it changes and is still a
        // table column. This replaces even settings the user modified.
        if (task.targetVariable != null && !task.targetVariable.equals(target) && table.columns.containsKey(task.targetVariable)) {
            task.preprocessing.per_feature.put(task.targetVariable, guessFeature(task.targetVariable, table.columns.get(task.targetVariable)));
        }
        task.targetVariable = target;
        // If the new target has no per-feature entry, only targetVariable changes.
        FeaturePreprocessingParams f = task.preprocessing.per_feature.get(target);
        if (f != null) {
            f.role = Role.TARGET;
            f.autoReason = "TARGET";
        }
    }

    /** Regression for a numeric target of many values, else binary or multiclass classification. */
    public static PredictionMLTask.PredictionType guessPredictionType(List<String> targetValues) {
        Set<String> distinct = new HashSet<>();
        boolean numeric = true;
        for (String v : targetValues) {
            if (v == null || v.isEmpty()) continue;
            distinct.add(v);
            if (parse(v) == null) numeric = false;
        }
        // Worked cases: 11 distinct numbers give REGRESSION, 10 distinct numbers give MULTICLASS,
        // and 0 and 1 give BINARY_CLASSIFICATION. One non-numeric value such as yes makes even 50
        // distinct values MULTICLASS. No values at all give BINARY_CLASSIFICATION, and
        // TIMESERIES_FORECAST is never returned.
        if (numeric && distinct.size() > MAX_CLASSES) return PredictionMLTask.PredictionType.REGRESSION;
        return distinct.size() > 2 ? PredictionMLTask.PredictionType.MULTICLASS : PredictionMLTask.PredictionType.BINARY_CLASSIFICATION;
    }

    /** The metric and the algorithms of the prediction type and policy. */
    public static void guessModeling(PredictionMLTask task, PredictionGuessPolicy policy) {
        List<String> all;
        List<String> enabled;
        // Chooses the ranking metric and the full algorithm list. The default branch covers
        // binary, multiclass and any other type.
        switch (task.predictionType) {
        case REGRESSION:
            task.evaluationMetric = "R2";
            all = REGRESSION_ALGORITHMS;
            break;
        case TIMESERIES_FORECAST:
            task.evaluationMetric = "RMSE";
            all = TIMESERIES_ALGORITHMS;
            break;
        default:
            task.evaluationMetric = task.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION ? "AUC" : "ACCURACY";
            all = CLASSIFICATION_ALGORITHMS;
        }
        // Time series only tell SIMPLE_FORMULA, which gets TRIVIAL_IDENTITY_TIMESERIES alone, from
        // every other policy, which also gets SEASONAL_NAIVE. AUTO_ARIMA is listed but no guess
        // enables it.
        if (task.predictionType == PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            enabled = policy == PredictionGuessPolicy.SIMPLE_FORMULA ? all.subList(0, 1) : all.subList(0, 2);
        } else {
            // Index ranges into all: SIMPLE_FORMULA enables the linear or logistic model and
            // DECISION_TREE only DECISION_TREE. PERFORMANCE enables the three algorithms from
            // index 1 to 3, and any other policy the first two.
            enabled = switch (policy) {
            case SIMPLE_FORMULA -> all.subList(0, 1);
            case DECISION_TREE -> all.subList(2, 3);
            case PERFORMANCE -> all.subList(1, 4);
            default -> all.subList(0, 2);
            };
        }
        setModeling(task, all, enabled);
        task.guessPolicy = policy.name();
    }

    public static void guessModeling(ClusteringMLTask task, MemScriptRunner.MemTable table, ClusteringGuessPolicy policy) {
        task.evaluationMetric = "SILHOUETTE";
        setModeling(task, CLUSTERING_ALGORITHMS, policy == ClusteringGuessPolicy.MIXED ? CLUSTERING_ALGORITHMS : CLUSTERING_ALGORITHMS.subList(0, 1));
        // k is round(sqrt(nbRows / 2)) held within 2 to 5. 18 rows give 3, 8 rows give 2 and 0
        // rows give 2, while 1000 rows give round(22.4) = 22, capped to 5.
        int k = (int) Math.max(2, Math.min(5, Math.round(Math.sqrt(table.nbRows / 2.0))));
        // Written into every algorithm's params, disabled ones included, so GAUSSIAN_MIXTURE holds
        // the same k even when only KMEANS is enabled.
        for (MLTask.AlgorithmSettings a : task.modeling.values()) a.params.addProperty("k", k);
        task.guessPolicy = policy.name();
    }

    /**
     * Replaces the whole modeling map. Every algorithm of all gets fresh settings in list order,
     * enabled when it is in enabled, so earlier per-algorithm settings are lost.
     */
    private static void setModeling(MLTask task, List<String> all, List<String> enabled) {
        task.modeling = new LinkedHashMap<>();
        for (String a : all) task.modeling.put(a, new MLTask.AlgorithmSettings(enabled.contains(a)));
    }
}
