/*
 * Registers the "vstack" recipe type with a JSON payload, with META as the only instance.
 */
package com.daltetra.dip.dataflow.exec.vstack;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Stacks the rows of several datasets.
 */
public class VStackRecipeMeta extends RecipeMeta {
    public static final VStackRecipeMeta META = new VStackRecipeMeta();

    private VStackRecipeMeta() {
        super("vstack", PayloadKind.JSON, false);
    }
}
