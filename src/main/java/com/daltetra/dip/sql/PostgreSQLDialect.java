/*
 * Renders SQL for PostgreSQL. It keeps the SQLDialect base's quoting and concatenation and
 * overrides only the cast type names and NOW.
 */
package com.daltetra.dip.sql;

import java.util.List;

import com.daltetra.dip.sql.queries.QueryAst;

/**
 * PostgreSQL: standard quoting ({@code "name"}, {@code 'text'}, strings standard-conforming), {@code ||} to concatenate.
 */
public class PostgreSQLDialect extends SQLDialect {
    @Override
    public String getId() {
        return "PostgreSQL";
    }

    @Override
    public String getLabel() {
        return "PostgreSQL";
    }

    @Override
    public String castType(QueryAst.CastType type) {
        switch (type) {
            case STRING: return "text";
            case INT: return "integer";
            case BIGINT: return "bigint";
            case DOUBLE: return "double precision";
            case BOOLEAN: return "boolean";
            // Every type not listed, DATE included, becomes timestamp.
            default: return "timestamp";
        }
    }

    @Override
    public String function(QueryAst.Function f, List<String> args) {
        if (f == QueryAst.Function.NOW) return "NOW()";
        return super.function(f, args);
    }
}
