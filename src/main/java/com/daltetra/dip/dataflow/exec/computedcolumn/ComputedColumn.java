/*
 * Holds the formula that computes the column's values.
 */
package com.daltetra.dip.dataflow.exec.computedcolumn;

/**
 * A column a visual recipe computes from a formula before (or after) its main step.
 */
public class ComputedColumn {
    public String expr;
}
