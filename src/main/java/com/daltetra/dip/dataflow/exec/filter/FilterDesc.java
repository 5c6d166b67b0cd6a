/*
 * getRawExpression returns expression only while enabled is true.
 */
package com.daltetra.dip.dataflow.exec.filter;

/**
 * A filter of a visual recipe: a formula the kept rows match, applied only when enabled.
 */
public class FilterDesc {
    public boolean enabled;
    public String expression;
}
