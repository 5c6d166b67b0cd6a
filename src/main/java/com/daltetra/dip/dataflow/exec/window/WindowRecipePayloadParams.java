/*
 * Carries the window recipe's filters before and after the window step, its computed columns, and
 * the window values whose customExpr holds a formula. Both lists start empty rather than null.
 */
package com.daltetra.dip.dataflow.exec.window;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;

/**
 * The JSON payload of a window recipe; a payload that does not parse into it is refused.
 */
public class WindowRecipePayloadParams {
    public FilterDesc preFilter;
    public FilterDesc postFilter;
    public List<ComputedColumn> computedColumns = new ArrayList<>();
    public List<WindowValue> values = new ArrayList<>();

    /** A value computed over the window; a custom one by its formula. */
    public static class WindowValue {
        public String customExpr;
    }
}
