/*
 * Holds the parameter class of the formula-based filter-and-flag processor, which carries only the
 * formula text.
 */
package com.daltetra.dip.shaker.processors.expr;

/**
 * The shaker processor that filters or flags the rows by the result of a formula.
 */
public class FilterAndFlagOnCustomFormulaResult {
    public static class Parameter {
        public String expression;
    }
}
