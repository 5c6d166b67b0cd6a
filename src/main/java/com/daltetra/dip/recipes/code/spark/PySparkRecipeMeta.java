/*
 * Describes the "pyspark" type once, as META: a code payload with several outputs allowed.
 */
package com.daltetra.dip.recipes.code.spark;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Runs PySpark code.
 */
public class PySparkRecipeMeta extends RecipeMeta {
    public static final PySparkRecipeMeta META = new PySparkRecipeMeta();

    private PySparkRecipeMeta() {
        super("pyspark", PayloadKind.CODE, true);
    }
}
