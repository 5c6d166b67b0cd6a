/*
 * A dataset node whose name is its local id, able to load the stored dataset from its own
 * location.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.util.AnyLoc;

/**
 * A dataset in the flow.
 */
public class FlowDataset extends FlowComputable<FlowRunnable, FlowRunnable> {
    public FlowDataset(AnyLoc loc) {
        super(loc);
    }

    @Override
    public FCType getType() {
        return FCType.DATASET;
    }

    public String getName() {
        return loc.localId;
    }

    public Dataset getMandatory(DatasetsDAO datasetsDAO) {
        // Looks the dataset up by the node's own project key and local id, not the caller's
        // project.
        return datasetsDAO.getMandatoryUnsafe(loc.projectKey, loc.localId);
    }
}
