/*
 * Each entry of virtualInputs carries one input's pre-filter and computed columns. postFilter and
 * computedColumns belong to the join as a whole. Both lists start empty rather than null.
 */
package com.daltetra.dip.dataflow.exec.join;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;

/**
 * The JSON payload of a join recipe; a payload that does not parse into it is refused.
 */
public class JoinRecipePayloadParams {
    public List<JoinInputDescBase> virtualInputs = new ArrayList<>();
    public FilterDesc postFilter;
    public List<ComputedColumn> computedColumns = new ArrayList<>();
}
