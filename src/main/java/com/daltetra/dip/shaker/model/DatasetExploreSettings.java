/*
 * Holds the charts of a dataset's explore view, each wrapping one chart definition, in a list that
 * starts empty rather than null.
 */
package com.daltetra.dip.shaker.model;

import com.daltetra.dip.pivot.frontend.model.ChartDef;

import java.util.ArrayList;
import java.util.List;

/**
 * What a dataset's explore view keeps: its charts, stored as
 * {@code config/projects/<KEY>/explore/<dataset>.json}.
 */
public class DatasetExploreSettings {
    public List<DatasetChart> charts = new ArrayList<>();

    public static class DatasetChart {
        public ChartDef def;
    }
}
