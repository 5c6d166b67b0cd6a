/*
 * Registers the "sql_query" recipe type, whose payload is code. It overrides buildStatusComputer
 * so that a RecipeStatusComputer is built from the serialized recipe and its query text.
 */
package com.daltetra.dip.dataflow.exec.sql;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;

/**
 * Runs a SQL query (the payload) on the connection of its inputs and writes its result into one output
 * table; the query's columns are the output's schema, so its status is computed too.
 */
public class SQLQueryRecipeMeta extends RecipeMeta {
    public static final SQLQueryRecipeMeta META = new SQLQueryRecipeMeta();

    private SQLQueryRecipeMeta() {
        super("sql_query", PayloadKind.CODE, false);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new RecipeStatusComputer(recipe, payload);
    }
}
