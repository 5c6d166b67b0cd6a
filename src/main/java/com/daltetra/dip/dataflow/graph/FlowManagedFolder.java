/*
 * A computable of kind MANAGED_FOLDER, located only by the project key and id it is given.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.util.AnyLoc;

/**
 * A managed folder in the flow.
 */
public class FlowManagedFolder extends FlowComputable<FlowRunnable, FlowRunnable> {
    public FlowManagedFolder(AnyLoc loc) {
        super(loc);
    }

    @Override
    public FCType getType() {
        return FCType.MANAGED_FOLDER;
    }
}
