package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * The recipe types of prediction models in the flow.
 */
public class PredictionRecipesMeta {
    /** Trains a saved model (its output) on a dataset, with the ML task settings of its payload. */
    public static final RecipeMeta TRAINING_META = new RecipeMeta("prediction_training", RecipeMeta.PayloadKind.JSON, false);
}
