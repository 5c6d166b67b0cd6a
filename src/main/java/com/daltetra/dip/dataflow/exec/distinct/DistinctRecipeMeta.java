/*
 * Registers the "distinct" recipe type with a JSON payload. The private constructor makes META its
 * only instance.
 */
package com.daltetra.dip.dataflow.exec.distinct;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Keeps the distinct rows of a dataset.
 */
public class DistinctRecipeMeta extends RecipeMeta {
    public static final DistinctRecipeMeta META = new DistinctRecipeMeta();

    private DistinctRecipeMeta() {
        super("distinct", PayloadKind.JSON, false);
    }
}
