/*
 * Registers the "sampling" recipe type with payload kind NONE. The private constructor keeps META
 * as the only instance.
 */
package com.daltetra.dip.dataflow.exec.sampling;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Keeps a sample of the rows of a dataset, with its columns.
 */
public class SamplingRecipeMeta extends RecipeMeta {
    public static final SamplingRecipeMeta META = new SamplingRecipeMeta();

    private SamplingRecipeMeta() {
        super("sampling", PayloadKind.NONE, false);
    }
}
