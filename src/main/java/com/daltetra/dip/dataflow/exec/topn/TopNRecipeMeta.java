/*
 * Registers the "topn" recipe type with a JSON payload, with META as the only instance.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Keeps the first rows of a dataset, by group, in an order.
 */
public class TopNRecipeMeta extends RecipeMeta {
    public static final TopNRecipeMeta META = new TopNRecipeMeta();

    private TopNRecipeMeta() {
        super("topn", PayloadKind.JSON, false);
    }
}
