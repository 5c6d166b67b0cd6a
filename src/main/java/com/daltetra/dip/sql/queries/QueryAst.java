/*
 * The expression tree that SQLGenerationService writes as SQL. Each node is a plain class with
 * public fields filled from JSON, and each child is itself an Expr. Operators, functions and cast
 * types are closed enums.
 */
package com.daltetra.dip.sql.queries;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;

/**
 * The tree of an SQL expression, as JSON gives it: each node has a {@code type} (see
 * {@link ExprDeserializer}) and its own fields.
 */
public class QueryAst {
    /**
     * The generator dispatches on the Java class of a node, not on this field.
     */
    public abstract static class Expr {
        public String type;
    }

    /** {@code {"type":"COLUMN","name":"c","table":"t"}}; the table is optional. */
    public static class ColumnExpr extends Expr {
        public String name;
        public String table;
    }

    /** {@code {"type":"CONSTANT","value":...}}: a string, number, boolean or null. */
    public static class ConstantExpr extends Expr {
        public JsonElement value;
    }

    /** {@code {"type":"OPERATOR","op":"EQ","args":[...]}}. */
    public static class OperatorExpr extends Expr {
        public Operator op;
        /**
         * Defaults to an empty list; a JSON null here still counts as no arguments in the
         * generator.
         */
        public List<Expr> args = new ArrayList<>();
    }

    /** {@code {"type":"FUNCTION","name":"LOWER","args":[...]}}. */
    public static class FunctionExpr extends Expr {
        /**
         * A null name, such as one the JSON could not match to a Function, is rejected by the
         * generator as an unknown function.
         */
        public Function name;
        public List<Expr> args = new ArrayList<>();
    }

    /** {@code {"type":"CASE","whens":[{"when":...,"then":...}],"elseValue":...}}; elseValue is optional. */
    public static class CaseExpr extends Expr {
        public static class When {
            public Expr when;
            public Expr then;
        }

        public List<When> whens = new ArrayList<>();
        /**
         * When null, the written CASE has no ELSE branch.
         */
        public Expr elseValue;
    }

    /** {@code {"type":"CAST","expr":...,"to":"INT"}}. */
    public static class CastExpr extends Expr {
        public Expr expr;
        /**
         * A null target, such as one the JSON could not match to a CastType, is rejected by the
         * generator as an unknown cast type.
         */
        public CastType to;
    }

    public enum Operator {
        /**
         * LIKE and the comparison and arithmetic operators take exactly two arguments; AND, OR and
         * CONCAT take two or more, and IN and NOT_IN take a value and at least one candidate.
         */
        EQ, NE, LT, LE, GT, GE, AND, OR, NOT, PLUS, MINUS, TIMES, DIV, MOD, NEG, IS_NULL, IS_NOT_NULL, LIKE, IN, NOT_IN, BETWEEN, CONCAT
    }

    public enum Function {
        /**
         * The argument counts each function allows are set in SQLGenerationService.arity.
         */
        LOWER, UPPER, LENGTH, TRIM, SUBSTRING, ABS, ROUND, FLOOR, CEIL, SQRT, POWER, COALESCE, NULLIF, GREATEST, LEAST,
        NOW, YEAR, MONTH, DAY, COUNT, COUNT_DISTINCT, SUM, AVG, MIN, MAX
    }

    public enum CastType { STRING, INT, BIGINT, DOUBLE, BOOLEAN, DATE }
}
