/*
 * Registers the "split" recipe type with a JSON payload. It passes true as the third argument,
 * where the other JSON recipes here pass false.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Dispatches the rows of a dataset into several datasets with its columns.
 */
public class SplitRecipeMeta extends RecipeMeta {
    public static final SplitRecipeMeta META = new SplitRecipeMeta();

    private SplitRecipeMeta() {
        super("split", PayloadKind.JSON, true);
    }
}
