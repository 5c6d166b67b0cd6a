/*
 * Carries one pre-filter and the computed columns, plus one FilterSplitDesc per output. Each
 * output's filter picks the rows it receives. Both lists start empty rather than null on a new
 * instance.
 */
package com.daltetra.dip.dataflow.exec.split;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;

/**
 * The JSON payload of a split recipe; a payload that does not parse into it is refused.
 */
public class SplitRecipePayloadParams {
    public FilterDesc preFilter;
    public List<ComputedColumn> computedColumns = new ArrayList<>();
    public List<FilterSplitDesc> filterSplits = new ArrayList<>();

    /** An output of the split: the rows matching its filter. */
    public static class FilterSplitDesc {
        public FilterDesc filter;
    }
}
