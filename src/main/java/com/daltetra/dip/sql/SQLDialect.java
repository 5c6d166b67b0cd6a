/*
 * Base class of the SQL dialects. Its methods write standard SQL, and a subclass overrides those
 * its database writes otherwise; getId, getLabel and castType each subclass must give.
 * SQLGenerationService calls these methods as it writes each node of an expression tree, passing
 * children already written as SQL strings.
 */
package com.daltetra.dip.sql;

import java.util.List;

import com.daltetra.dip.sql.queries.QueryAst;

/**
 * How a database writes SQL: quoting of names and strings, the types of casts, and the functions
 * and operators of expressions where it differs from standard SQL (the defaults here).
 */
public abstract class SQLDialect {
    /** The dialect's id, as {@code dialect=} of the SQL generation API takes it. */
    public abstract String getId();

    /**
     * The human-readable name that the dialect listing shows next to the id.
     */
    public abstract String getLabel();

    /**
     * Doubles each double quote inside the name and wraps it, so a"b becomes "a""b".
     */
    public String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    public String quoteString(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /** The SQL type a cast to the type writes; null when the database has none. */
    public abstract String castType(QueryAst.CastType type);

    /**
     * Joins the parts with the standard || operator in parentheses, so [a, b] becomes (a || b).
     */
    public String concat(List<String> args) {
        return "(" + String.join(" || ", args) + ")";
    }

    /** The call of the function on the arguments, already written in SQL. */
    public String function(QueryAst.Function f, List<String> args) {
        switch (f) {
            case COUNT_DISTINCT:
                return "COUNT(DISTINCT " + args.get(0) + ")";
            case SUBSTRING:
                // The third argument, the length, is optional: [s, 2] gives SUBSTRING(s FROM 2)
                // and [s, 2, 3] gives SUBSTRING(s FROM 2 FOR 3).
                return "SUBSTRING(" + args.get(0) + " FROM " + args.get(1) + (args.size() > 2 ? " FOR " + args.get(2) : "") + ")";
            case YEAR: case MONTH: case DAY:
                return "EXTRACT(" + f.name() + " FROM " + args.get(0) + ")";
            case NOW:
                return "CURRENT_TIMESTAMP";
            default:
                return f.name() + "(" + String.join(", ", args) + ")";
        }
    }
}
