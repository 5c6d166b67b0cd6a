/*
 * Describes the "sparkr" type once, as META: a code payload with several outputs allowed.
 */
package com.daltetra.dip.recipes.code.spark;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Runs SparkR code.
 */
public class SparkRRecipeMeta extends RecipeMeta {
    public static final SparkRRecipeMeta META = new SparkRRecipeMeta();

    private SparkRRecipeMeta() {
        super("sparkr", PayloadKind.CODE, true);
    }
}
