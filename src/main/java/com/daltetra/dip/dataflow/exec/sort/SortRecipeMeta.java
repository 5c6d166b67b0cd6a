/*
 * Registers the "sort" recipe type with a JSON payload, with META as the only instance.
 */
package com.daltetra.dip.dataflow.exec.sort;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Sorts the rows of a dataset, with its columns.
 */
public class SortRecipeMeta extends RecipeMeta {
    public static final SortRecipeMeta META = new SortRecipeMeta();

    private SortRecipeMeta() {
        super("sort", PayloadKind.JSON, false);
    }
}
