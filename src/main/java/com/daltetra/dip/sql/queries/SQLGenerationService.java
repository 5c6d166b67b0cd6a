/*
 * Turns a QueryAst expression into one SQL string for a dialect. getDialect resolves the dialect
 * from an explicit id or from an SQL connection, and generateSQL runs toSQL on the tree and
 * records the dialect used. toSQL recurses through the children, rejecting null nodes, unknown
 * names and wrong argument counts with IllegalArgumentException-style errors. It hands quoting,
 * casts, concatenation and function syntax to the dialect.
 */
package com.daltetra.dip.sql.queries;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLDialectsRegistry;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonPrimitive;

/**
 * Writes an expression tree ({@link QueryAst}) as SQL for a dialect.
 */
@Service
public class SQLGenerationService {
    @Autowired
    private ConnectionsDAO connectionsDAO;

    public static class Dialects {
        public List<SQLDialectsRegistry.DialectDesc> dialects;

        public Dialects(List<SQLDialectsRegistry.DialectDesc> dialects) {
            this.dialects = dialects;
        }
    }

    /**
     * Holds the SQL text and the id of the dialect that wrote it, which tells the caller which one
     * was chosen when only a connection was given.
     */
    public static class SQLTranslationResult {
        public String sql;
        public String dialect;
    }

    /** The dialect of the id, else the one of the named SQL connection (in the thread's transaction). */
    public SQLDialect getDialect(String dialect, String connection) {
        // An explicit dialect id wins; the connection is then ignored, even when it is not blank.
        if (StringUtils.isNotBlank(dialect)) return SQLDialectsRegistry.getMandatory(dialect);
        if (StringUtils.isBlank(connection)) throw ErrorContext.iae("One of 'dialect' or 'connection' is required");
        // Looks the connection up without an auth context.
        DSSConnection c = connectionsDAO.getConnectionUnsafeUnexpanded(null, connection);
        if (c == null) throw new NotFoundException("Connection does not exist: " + connection);
        // Only an AbstractSQLConnection can supply a dialect, so a connection of any other type is
        // rejected.
        if (!(c instanceof AbstractSQLConnection sql)) throw ErrorContext.iaef("Connection %s of type %s is not an SQL connection", connection, c.getType());
        return sql.getDialect();
    }

    public SQLTranslationResult generateSQL(QueryAst.Expr expr, SQLDialect dialect) {
        SQLTranslationResult ret = new SQLTranslationResult();
        // The whole tree is written before ret.dialect is set, so a failure anywhere in the tree
        // leaves no partial result.
        ret.sql = toSQL(expr, dialect);
        ret.dialect = dialect.getId();
        return ret;
    }

    /**
     * Every written node either quotes its names or wraps its parts in parentheses, so nesting
     * never depends on operator precedence. A null node anywhere in the tree fails with "Missing
     * expression".
     */
    private static String toSQL(QueryAst.Expr e, SQLDialect d) {
        if (e == null) throw ErrorContext.iae("Missing expression");
        if (e instanceof QueryAst.ColumnExpr c) {
            if (StringUtils.isBlank(c.name)) throw ErrorContext.iae("Missing column name");
            // With the default quoting, table t and column c give "t"."c"; a blank table gives
            // just "c".
            return (StringUtils.isBlank(c.table) ? "" : d.quoteIdentifier(c.table) + ".") + d.quoteIdentifier(c.name);
        }
        if (e instanceof QueryAst.ConstantExpr c) return constant(c, d);
        if (e instanceof QueryAst.OperatorExpr o) return operator(o, d);
        if (e instanceof QueryAst.FunctionExpr f) {
            if (f.name == null) throw ErrorContext.iaef("Unknown function, expected one of %s", List.of(QueryAst.Function.values()));
            // The count runs on the raw argument list, with null counting as zero, before any
            // argument is written. For example, SUBSTRING with four arguments fails against the
            // bounds {2, 3}.
            int[] arity = arity(f.name);
            int n = args(f.args).size();
            if (n < arity[0] || n > arity[1]) throw ErrorContext.iaef("Wrong number of arguments (%d) for function %s", n, f.name);
            return d.function(f.name, all(f.args, d));
        }
        if (e instanceof QueryAst.CaseExpr c) {
            // A null or empty whens list is rejected, because CASE END with no branch is not valid
            // SQL.
            if (args(c.whens).isEmpty()) throw ErrorContext.iae("A CASE needs at least one 'whens' item");
            StringBuilder sb = new StringBuilder("CASE");
            // A when or then that is missing fails through the null check at the top of toSQL.
            for (QueryAst.CaseExpr.When w : c.whens) sb.append(" WHEN ").append(toSQL(w.when, d)).append(" THEN ").append(toSQL(w.then, d));
            if (c.elseValue != null) sb.append(" ELSE ").append(toSQL(c.elseValue, d));
            return sb.append(" END").toString();
        }
        QueryAst.CastExpr c = (QueryAst.CastExpr) e;
        if (c.to == null) throw ErrorContext.iaef("Unknown cast type, expected one of %s", List.of(QueryAst.CastType.values()));
        String type = d.castType(c.to);
        // A null from the dialect means the database has no such type, and that becomes an error
        // naming the dialect.
        if (type == null) throw ErrorContext.iaef("Cast to %s is not supported in the %s dialect", c.to, d.getId());
        return "CAST(" + toSQL(c.expr, d) + " AS " + type + ")";
    }

    private static String constant(QueryAst.ConstantExpr c, SQLDialect d) {
        // Both a missing value field and a JSON null write the SQL literal NULL.
        if (c.value == null || c.value.isJsonNull()) return "NULL";
        if (!c.value.isJsonPrimitive()) throw ErrorContext.iae("A constant is a string, a number, a boolean or null");
        JsonPrimitive p = c.value.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean() ? "TRUE" : "FALSE";
        // Reparsing through BigDecimal writes only a plain number, keeping the scale, so "1.50"
        // stays 1.50 and "1e3" becomes 1E+3.
        if (p.isNumber()) return new BigDecimal(p.getAsString()).toString();
        // Strings go through the dialect's quoting, so it's becomes 'it''s' by default.
        return d.quoteString(p.getAsString());
    }

    private static String operator(QueryAst.OperatorExpr o, SQLDialect d) {
        if (o.op == null) throw ErrorContext.iaef("Unknown operator, expected one of %s", List.of(QueryAst.Operator.values()));
        // Every argument is written before the count is checked, so an error inside a child is
        // reported before a wrong argument count.
        List<String> a = all(o.args, d);
        switch (o.op) {
            case AND: case OR:
                arity(o, a, 2, Integer.MAX_VALUE);
                // Three arguments a, b and c give (a AND b AND c).
                return "(" + String.join(" " + o.op.name() + " ", a) + ")";
            case CONCAT:
                arity(o, a, 2, Integer.MAX_VALUE);
                return d.concat(a);
            case NOT:
                arity(o, a, 1, 1);
                return "(NOT " + a.get(0) + ")";
            case NEG:
                arity(o, a, 1, 1);
                return "(- " + a.get(0) + ")";
            case IS_NULL: case IS_NOT_NULL:
                arity(o, a, 1, 1);
                return "(" + a.get(0) + (o.op == QueryAst.Operator.IS_NULL ? " IS NULL)" : " IS NOT NULL)");
            case IN: case NOT_IN:
                arity(o, a, 2, Integer.MAX_VALUE);
                // The first argument is the tested value and the rest are candidates, so [x, 1, 2]
                // gives (x IN (1, 2)).
                return "(" + a.get(0) + (o.op == QueryAst.Operator.IN ? " IN (" : " NOT IN (") + String.join(", ", a.subList(1, a.size())) + "))";
            case BETWEEN:
                arity(o, a, 3, 3);
                return "(" + a.get(0) + " BETWEEN " + a.get(1) + " AND " + a.get(2) + ")";
            default:
                // The remaining operators, the comparisons, the arithmetic operators and LIKE, all
                // take exactly two arguments.
                arity(o, a, 2, 2);
                return "(" + a.get(0) + " " + binary(o.op) + " " + a.get(1) + ")";
        }
    }

    private static String binary(QueryAst.Operator op) {
        switch (op) {
            case EQ: return "=";
            case NE: return "<>";
            case LT: return "<";
            case LE: return "<=";
            case GT: return ">";
            case GE: return ">=";
            case PLUS: return "+";
            case MINUS: return "-";
            case TIMES: return "*";
            case DIV: return "/";
            case MOD: return "%";
            // Only LIKE reaches this branch, since every other operator is handled by a case above
            // or in operator.
            default: return "LIKE";
        }
    }

    /** The least and most arguments of the function. */
    private static int[] arity(QueryAst.Function f) {
        switch (f) {
            case NOW: return new int[] {0, 0};
            case SUBSTRING: return new int[] {2, 3};
            case ROUND: return new int[] {1, 2};
            case POWER: case NULLIF: return new int[] {2, 2};
            case COALESCE: case GREATEST: case LEAST: return new int[] {1, Integer.MAX_VALUE};
            default: return new int[] {1, 1};
        }
    }

    private static void arity(QueryAst.OperatorExpr o, List<String> a, int min, int max) {
        // Checks the written argument list, whose size equals the number of child expressions.
        if (a.size() < min || a.size() > max) throw ErrorContext.iaef("Wrong number of arguments (%d) for operator %s", a.size(), o.op);
    }

    private static <T> List<T> args(List<T> l) {
        // Makes a null list from JSON behave as an empty one.
        return l == null ? List.of() : l;
    }

    private static List<String> all(List<QueryAst.Expr> exprs, SQLDialect d) {
        List<String> ret = new ArrayList<>();
        for (QueryAst.Expr e : args(exprs)) ret.add(toSQL(e, d));
        return ret;
    }
}
