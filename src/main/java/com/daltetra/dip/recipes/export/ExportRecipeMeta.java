/*
 * A single shared descriptor of the "export" recipe type with no payload; its private constructor
 * allows only META.
 */
package com.daltetra.dip.recipes.export;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Exports a dataset to files of a managed folder.
 */
public class ExportRecipeMeta extends RecipeMeta {
    public static final ExportRecipeMeta META = new ExportRecipeMeta();

    private ExportRecipeMeta() {
        super("export", PayloadKind.NONE, false);
    }
}
