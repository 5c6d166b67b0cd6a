/*
 * Carries the pivot recipe's pre-filter and computed columns. computedColumns starts as an empty
 * list rather than null, so a new instance can be iterated at once.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;

/**
 * The JSON payload of a pivot recipe; a payload that does not parse into it is refused.
 */
public class PivotRecipePayloadParams {
    public FilterDesc preFilter;
    public List<ComputedColumn> computedColumns = new ArrayList<>();
}
