/*
 * Registers the "pivot" recipe type with a JSON payload. The private constructor keeps META as the
 * only instance.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Turns the values of a column into columns.
 */
public class PivotRecipeMeta extends RecipeMeta {
    public static final PivotRecipeMeta META = new PivotRecipeMeta();

    private PivotRecipeMeta() {
        super("pivot", PayloadKind.JSON, false);
    }
}
