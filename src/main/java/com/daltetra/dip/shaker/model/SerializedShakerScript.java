/*
 * Describes a dataset exploration request: where it comes from, its project context, the sample
 * selection and the ordered steps. RefreshTableService still checks explorationSampling and its
 * selection for null.
 */
package com.daltetra.dip.shaker.model;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.datasets.DatasetSelectionToMemTable;

/**
 * How a dataset is explored: from where (its origin), in which project, on which sample, with which steps.
 */
public class SerializedShakerScript {
    public enum ShakerOrigin { DATASET_EXPLORE }

    public static class ExplorationSampling {
        public DatasetSelectionToMemTable selection = new DatasetSelectionToMemTable();
    }

    public ShakerOrigin origin;
    public String contextProjectKey;
    public ExplorationSampling explorationSampling = new ExplorationSampling();
    public List<ScriptStep> steps = new ArrayList<>();
}
