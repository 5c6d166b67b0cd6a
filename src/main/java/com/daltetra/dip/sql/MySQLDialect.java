/*
 * Renders SQL text for MySQL and MariaDB. It quotes like the Hive dialect and maps casts and some
 * functions to their MySQL spelling; other functions go to the SQLDialect base.
 */
package com.daltetra.dip.sql;

import java.util.List;

import com.daltetra.dip.sql.queries.QueryAst;

/**
 * MySQL and MariaDB: names in backquotes, backslash escapes in strings, {@code CONCAT()}.
 */
public class MySQLDialect extends SQLDialect {
    @Override
    public String getId() {
        return "MySQL";
    }

    @Override
    public String getLabel() {
        return "MySQL / MariaDB";
    }

    @Override
    public String quoteIdentifier(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }

    @Override
    public String quoteString(String s) {
        // Backslashes are doubled first, so a\b becomes 'a\\b', and a quote gets a single
        // backslash before it.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    @Override
    public String castType(QueryAst.CastType type) {
        // Both integer types become SIGNED. Any type not listed, such as BOOLEAN, gives null.
        switch (type) {
            case STRING: return "CHAR";
            case INT: case BIGINT: return "SIGNED";
            case DOUBLE: return "DOUBLE";
            case DATE: return "DATETIME";
            default: return null;
        }
    }

    @Override
    public String concat(List<String> args) {
        return "CONCAT(" + String.join(", ", args) + ")";
    }

    @Override
    public String function(QueryAst.Function f, List<String> args) {
        switch (f) {
            // CHAR_LENGTH counts characters rather than bytes.
            case LENGTH: return "CHAR_LENGTH(" + args.get(0) + ")";
            case SUBSTRING: return "SUBSTR(" + String.join(", ", args) + ")";
            case YEAR: case MONTH: case DAY: return f.name() + "(" + args.get(0) + ")";
            case NOW: return "NOW()";
            default: return super.function(f, args);
        }
    }
}
