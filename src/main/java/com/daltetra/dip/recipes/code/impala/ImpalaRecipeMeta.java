/*
 * Describes the "impala" type once, as META: a code payload with a single output.
 */
package com.daltetra.dip.recipes.code.impala;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Runs an Impala query.
 */
public class ImpalaRecipeMeta extends RecipeMeta {
    public static final ImpalaRecipeMeta META = new ImpalaRecipeMeta();

    private ImpalaRecipeMeta() {
        super("impala", PayloadKind.CODE, false);
    }
}
