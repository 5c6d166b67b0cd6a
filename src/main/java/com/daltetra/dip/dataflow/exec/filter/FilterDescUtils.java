/*
 * A static helper that cannot be instantiated. getRawExpression treats a null filter and a
 * disabled one alike, so callers check a single null result.
 */
package com.daltetra.dip.dataflow.exec.filter;

/**
 * Reads filters of visual recipes.
 */
public class FilterDescUtils {
    private FilterDescUtils() {
    }

    /** The formula of the filter as written, or null when there is no filter or it is not enabled. */
    public static String getRawExpression(FilterDesc filterDesc) {
        if (filterDesc == null || !filterDesc.enabled) return null;
        return filterDesc.expression;
    }
}
