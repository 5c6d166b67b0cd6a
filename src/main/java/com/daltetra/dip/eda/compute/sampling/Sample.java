/*
 * Holds sampled rows as text; SamplesService appends rows, and ComputationRunner finds a column's
 * values by its index in columns.
 */
package com.daltetra.dip.eda.compute.sampling;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows taken from a dataset, in memory: the column names and the rows as text (null for no value).
 */
public class Sample {
    public final List<String> columns;
    public final List<String[]> rows = new ArrayList<>();

    public Sample(List<String> columns) {
        this.columns = columns;
    }
}
