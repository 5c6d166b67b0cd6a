/*
 * Registers the "window" recipe type with a JSON payload, with META as the only instance.
 */
package com.daltetra.dip.dataflow.exec.window;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Computes aggregates over windows of rows.
 */
public class WindowRecipeMeta extends RecipeMeta {
    public static final WindowRecipeMeta META = new WindowRecipeMeta();

    private WindowRecipeMeta() {
        super("window", PayloadKind.JSON, false);
    }
}
