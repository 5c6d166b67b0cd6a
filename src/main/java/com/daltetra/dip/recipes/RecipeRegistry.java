/*
 * Keeps one static map from type name to RecipeMeta, filled once when the class loads and only
 * read afterwards. Most entries are the shared META instances of their types' classes; "shaker"
 * and "embed_dataset" are built inline. Lookups by name either test for a type with hasMeta or
 * fetch it with getMeta, which fails on an unknown name.
 */
package com.daltetra.dip.recipes;

import java.util.LinkedHashMap;
import java.util.Map;

import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipeMeta;
import com.daltetra.dip.dataflow.exec.csync.CSyncRecipeMeta;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipeMeta;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeMeta;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.pig.PigRecipeMeta;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeMeta;
import com.daltetra.dip.dataflow.exec.r.RRecipeMeta;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.dataflow.exec.sort.SortRecipeMeta;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLScriptRecipeMeta;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeMeta;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipeMeta;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeMeta;
import com.daltetra.dip.dataflow.exec.window.WindowRecipeMeta;
import com.daltetra.dip.recipes.RecipeMeta.PayloadKind;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeMeta;
import com.daltetra.dip.recipes.code.python.PythonRecipeMeta;
import com.daltetra.dip.recipes.code.spark.PySparkRecipeMeta;
import com.daltetra.dip.recipes.code.spark.SparkRRecipeMeta;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.recipes.export.ExportRecipeMeta;
import com.daltetra.dip.utils.ErrorContext;

/**
 * The recipe types the program knows, by type name.
 */
public class RecipeRegistry {
    /**
     * A LinkedHashMap keeps the registration order for any iteration over the map.
     */
    private static final Map<String, RecipeMeta> metas = new LinkedHashMap<>();

    static {
        // The order of this array is the map's order. If two entries shared a type name, the later
        // one would replace the earlier.
        for (RecipeMeta meta : new RecipeMeta[] {
                SyncRecipeMeta.META, SortRecipeMeta.META, SamplingRecipeMeta.META, SplitRecipeMeta.META,
                TopNRecipeMeta.META, DistinctRecipeMeta.META, GroupingRecipeMeta.META, WindowRecipeMeta.META,
                JoinRecipeMeta.META, PivotRecipeMeta.META, VStackRecipeMeta.META, AutoFeatureGenerationRecipeMeta.META,
                ExportRecipeMeta.META, new RecipeMeta("shaker", PayloadKind.JSON, false), new RecipeMeta("embed_dataset", PayloadKind.NONE, false),
                SQLQueryRecipeMeta.META, SQLScriptRecipeMeta.META, PythonRecipeMeta.META, RRecipeMeta.META,
                PySparkRecipeMeta.META, SparkRRecipeMeta.META, SparkSQLQueryRecipeMeta.META, HiveRecipeMeta.META,
                ImpalaRecipeMeta.META, PigRecipeMeta.META, CSyncRecipeMeta.META,
                PredictionRecipesMeta.TRAINING_META, ClusteringRecipesMeta.TRAINING_META}) {
            metas.put(meta.getType(), meta);
        }
    }

    public static boolean hasMeta(SerializedRecipe recipe) {
        // Never throws: a null or unregistered type simply gives false.
        return recipe.type != null && metas.containsKey(recipe.type);
    }

    public static RecipeMeta getMeta(String type) {
        // Both null and an unknown name end in the same error, e.g. "foo" gives "Unknown recipe
        // type: foo".
        RecipeMeta meta = type == null ? null : metas.get(type);
        if (meta == null) throw ErrorContext.iaef("Unknown recipe type: %s", type);
        return meta;
    }

    public static RecipeMeta getMeta(SerializedRecipe recipe) {
        return getMeta(recipe.type);
    }
}
