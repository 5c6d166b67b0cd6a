package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * The recipe types of clustering models in the flow.
 */
public class ClusteringRecipesMeta {
    /** Trains a saved model (its output) on a dataset, with the ML task settings of its payload. */
    public static final RecipeMeta TRAINING_META = new RecipeMeta("clustering_training", RecipeMeta.PayloadKind.JSON, false);
}
