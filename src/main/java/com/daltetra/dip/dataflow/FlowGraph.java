package com.daltetra.dip.dataflow;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.coremodel.SerializedDataset;

/**
 * The flow of one project: its datasets, and the datasets of other projects shared to it.
 */
public class FlowGraph {
    public final String projectKey;
    public final List<SerializedDataset> localDatasets = new ArrayList<>();
    public final List<SerializedDataset> foreignDatasets = new ArrayList<>();

    public FlowGraph(String projectKey) {
        this.projectKey = projectKey;
    }
}
