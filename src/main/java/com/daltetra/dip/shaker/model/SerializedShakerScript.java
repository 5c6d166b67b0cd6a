package com.daltetra.dip.shaker.model;

import com.daltetra.dip.datasets.DatasetSelectionToMemTable;

/**
 * How a dataset is explored: from where (its origin), in which project, on which sample.
 */
public class SerializedShakerScript {
    public enum ShakerOrigin { DATASET_EXPLORE }

    public static class ExplorationSampling {
        public DatasetSelectionToMemTable selection = new DatasetSelectionToMemTable();
    }

    public ShakerOrigin origin;
    public String contextProjectKey;
    public ExplorationSampling explorationSampling = new ExplorationSampling();
}
