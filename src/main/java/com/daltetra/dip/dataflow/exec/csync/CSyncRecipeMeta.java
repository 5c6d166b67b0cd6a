/*
 * Registers the "csync" recipe type with payload kind NONE, passing four constructor arguments
 * where most metas here pass three. META is the only instance.
 */
package com.daltetra.dip.dataflow.exec.csync;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Continuous sync: appends the messages of a streaming endpoint to a dataset as they come.
 */
public class CSyncRecipeMeta extends RecipeMeta {
    public static final CSyncRecipeMeta META = new CSyncRecipeMeta();

    private CSyncRecipeMeta() {
        super("csync", PayloadKind.NONE, false, true);
    }
}
