/*
 * Describes the "hive" type once, as META: a code payload with several outputs allowed.
 */
package com.daltetra.dip.recipes.code.hive;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Runs a Hive query.
 */
public class HiveRecipeMeta extends RecipeMeta {
    public static final HiveRecipeMeta META = new HiveRecipeMeta();

    private HiveRecipeMeta() {
        super("hive", PayloadKind.CODE, true);
    }
}
