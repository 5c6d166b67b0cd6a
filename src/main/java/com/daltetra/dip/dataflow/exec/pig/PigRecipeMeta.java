/*
 * Registers the "pig" recipe type, whose payload is code. META is the only instance.
 */
package com.daltetra.dip.dataflow.exec.pig;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Runs a Pig script.
 */
public class PigRecipeMeta extends RecipeMeta {
    public static final PigRecipeMeta META = new PigRecipeMeta();

    private PigRecipeMeta() {
        super("pig", PayloadKind.CODE, true);
    }
}
