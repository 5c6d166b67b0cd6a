/*
 * Registers the recipe type key "generate_features" with a JSON payload. The private constructor
 * keeps the shared META as the only instance.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Adds features computed from related datasets to a dataset.
 */
public class AutoFeatureGenerationRecipeMeta extends RecipeMeta {
    public static final AutoFeatureGenerationRecipeMeta META = new AutoFeatureGenerationRecipeMeta();

    private AutoFeatureGenerationRecipeMeta() {
        super("generate_features", PayloadKind.JSON, false);
    }
}
