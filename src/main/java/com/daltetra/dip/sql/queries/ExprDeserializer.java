/*
 * Registers, once when the class is loaded, which QueryAst expression class the JSON parser builds
 * for each value of an expression's type field.
 */
package com.daltetra.dip.sql.queries;

import java.util.Map;

import com.daltetra.dip.utils.JSON;

/**
 * Teaches {@link JSON} the expression nodes of {@link QueryAst}, by their {@code type}; done when the
 * class initializes.
 */
public class ExprDeserializer {
    static {
        // The map keys are the type values the JSON carries, each tied to the node class built for
        // it; the last argument supplies the exception factory.
        JSON.registerPolymorphic(QueryAst.Expr.class, Map.of(
                "COLUMN", QueryAst.ColumnExpr.class,
                "CONSTANT", QueryAst.ConstantExpr.class,
                "OPERATOR", QueryAst.OperatorExpr.class,
                "FUNCTION", QueryAst.FunctionExpr.class,
                "CASE", QueryAst.CaseExpr.class,
                "CAST", QueryAst.CastExpr.class), IllegalArgumentException::new);
    }
}
