/*
 * Describes the "spark_sql_query" type once, as META: a code payload with a single output.
 */
package com.daltetra.dip.recipes.code.sparksql;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Runs a Spark SQL query.
 */
public class SparkSQLQueryRecipeMeta extends RecipeMeta {
    public static final SparkSQLQueryRecipeMeta META = new SparkSQLQueryRecipeMeta();

    private SparkSQLQueryRecipeMeta() {
        super("spark_sql_query", PayloadKind.CODE, false);
    }
}
