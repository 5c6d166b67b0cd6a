/*
 * Registers the "sync" recipe type with payload kind NONE, with META as the only instance.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Copies a dataset into another, with its columns.
 */
public class SyncRecipeMeta extends RecipeMeta {
    public static final SyncRecipeMeta META = new SyncRecipeMeta();

    private SyncRecipeMeta() {
        super("sync", PayloadKind.NONE, false);
    }
}
