/*
 * Carries the grouping recipe's formula-bearing settings: filters before and after grouping,
 * computed columns, and the aggregated values whose customExpr holds a formula. Both lists start
 * empty rather than null, so a fresh instance can be iterated at once.
 */
package com.daltetra.dip.dataflow.exec.grouping;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;

/**
 * The JSON payload of a grouping recipe; a payload that does not parse into it is refused.
 */
public class GroupingRecipePayloadParams {
    public FilterDesc preFilter;
    public FilterDesc postFilter;
    public List<ComputedColumn> computedColumns = new ArrayList<>();
    public List<GroupingValue> values = new ArrayList<>();

    /** An aggregated value; a custom one is computed by its formula. */
    public static class GroupingValue {
        public String customExpr;
    }
}
