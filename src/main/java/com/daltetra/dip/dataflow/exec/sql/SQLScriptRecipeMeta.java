/*
 * Registers the "sql_script" recipe type, whose payload is code. Like pig and r, it passes true as
 * the third argument.
 */
package com.daltetra.dip.dataflow.exec.sql;

import com.daltetra.dip.recipes.RecipeMeta;

/**
 * Runs SQL statements that write their outputs themselves.
 */
public class SQLScriptRecipeMeta extends RecipeMeta {
    public static final SQLScriptRecipeMeta META = new SQLScriptRecipeMeta();

    private SQLScriptRecipeMeta() {
        super("sql_script", PayloadKind.CODE, true);
    }
}
