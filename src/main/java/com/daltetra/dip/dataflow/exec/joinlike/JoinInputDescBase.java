/*
 * The element type of both the join and the geojoin payloads' virtualInputs. computedColumns
 * starts as an empty list, never null, on a new instance.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;

/**
 * One input of a join-like recipe, as its payload gives it: filtered and extended before the join.
 */
public class JoinInputDescBase {
    public FilterDesc preFilter;
    public List<ComputedColumn> computedColumns = new ArrayList<>();
}
