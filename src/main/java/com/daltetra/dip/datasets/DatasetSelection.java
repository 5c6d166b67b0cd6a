/*
 * Mutable partition choice that starts at ALL; the id list only counts once the method is
 * SELECTED, as ElasticSearchIndex's query building shows.
 */
package com.daltetra.dip.datasets;

import java.util.ArrayList;
import java.util.List;

/**
 * Which part of a dataset to work on: all its partitions, or those selected (by id).
 */
public class DatasetSelection {
    public enum PartitionSelectionMethod { ALL, SELECTED }

    public PartitionSelectionMethod partitionSelectionMethod = PartitionSelectionMethod.ALL;
    public List<String> selectedPartitions = new ArrayList<>();
}
