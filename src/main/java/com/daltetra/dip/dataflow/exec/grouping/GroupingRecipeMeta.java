/*
 * Registers the "grouping" recipe type with a JSON payload. The private constructor makes META the
 * single shared instance.
 */
package com.daltetra.dip.dataflow.exec.grouping;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Groups the rows of a dataset by keys and aggregates the other columns.
 */
public class GroupingRecipeMeta extends RecipeMeta {
    public static final GroupingRecipeMeta META = new GroupingRecipeMeta();

    private GroupingRecipeMeta() {
        super("grouping", PayloadKind.JSON, false);
    }
}
