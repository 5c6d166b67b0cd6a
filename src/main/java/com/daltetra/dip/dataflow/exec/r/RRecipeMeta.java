/*
 * Registers the "r" recipe type, whose payload is code. META is the only instance.
 */
package com.daltetra.dip.dataflow.exec.r;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Runs R code.
 */
public class RRecipeMeta extends RecipeMeta {
    public static final RRecipeMeta META = new RRecipeMeta();

    private RRecipeMeta() {
        super("r", PayloadKind.CODE, true);
    }
}
