/*
 * Renders SQL text in the HiveQL style. One class serves Hive, Impala and Spark SQL, which differ
 * only in the id and label given to the protected constructor. Each method turns one part of a
 * query AST into text, and functions not handled here fall back to the SQLDialect base.
 */
package com.daltetra.dip.sql;

import java.util.List;

import com.daltetra.dip.sql.queries.QueryAst;

/**
 * HiveQL: names in backquotes, backslash escapes in strings, {@code CONCAT()}; Impala and Spark SQL
 * write alike, but for the id and label.
 */
public class HiveSQLDialect extends SQLDialect {
    private final String id;
    private final String label;

    public HiveSQLDialect() {
        this("Hive", "Hive");
    }

    protected HiveSQLDialect(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public static HiveSQLDialect impala() {
        return new HiveSQLDialect("Impala", "Impala");
    }

    public static HiveSQLDialect sparkSQL() {
        return new HiveSQLDialect("SparkSQL", "Spark SQL");
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String quoteIdentifier(String identifier) {
        // A backquote inside a name is doubled, e.g. a`b becomes `a``b`.
        return "`" + identifier.replace("`", "``") + "`";
    }

    @Override
    public String quoteString(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: it's becomes 'it\'s'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    @Override
    public String castType(QueryAst.CastType type) {
        // Other cast types use their enum name as is, such as INT or STRING.
        return type == QueryAst.CastType.DATE ? "TIMESTAMP" : type.name();
    }

    @Override
    public String concat(List<String> args) {
        return "CONCAT(" + String.join(", ", args) + ")";
    }

    @Override
    public String function(QueryAst.Function f, List<String> args) {
        switch (f) {
            case SUBSTRING: return "SUBSTR(" + String.join(", ", args) + ")";
            // These use only the first argument.
            case YEAR: case MONTH: case DAY: return f.name() + "(" + args.get(0) + ")";
            default: return super.function(f, args);
        }
    }
}
