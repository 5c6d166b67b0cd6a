/*
 * Registers the "join" recipe type with a JSON payload, with META as the only instance.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Joins datasets on keys.
 */
public class JoinRecipeMeta extends RecipeMeta {
    public static final JoinRecipeMeta META = new JoinRecipeMeta();

    private JoinRecipeMeta() {
        super("join", PayloadKind.JSON, false);
    }
}
