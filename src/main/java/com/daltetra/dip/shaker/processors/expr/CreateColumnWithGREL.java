/*
 * Holds the parameter class of the column-creating processor, which carries only its formula text.
 */
package com.daltetra.dip.shaker.processors.expr;

/**
 * The shaker processor that creates a column from a formula.
 */
public class CreateColumnWithGREL {
    public static class Parameter {
        public String expression;
    }
}
