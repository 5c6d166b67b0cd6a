/*
 * virtualInputs gives each stacked input its own pre-filter, and postFilter applies to the stacked
 * rows. Unlike the join inputs, an InputDesc here carries no computed columns.
 */
package com.daltetra.dip.dataflow.exec.vstack;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;

/**
 * The JSON payload of a vstack recipe; a payload that does not parse into it is refused.
 */
public class VStackRecipePayloadParams {
    public List<InputDesc> virtualInputs = new ArrayList<>();
    public FilterDesc postFilter;

    /** One stacked input, filtered before stacking. */
    public static class InputDesc {
        public FilterDesc preFilter;
    }
}
