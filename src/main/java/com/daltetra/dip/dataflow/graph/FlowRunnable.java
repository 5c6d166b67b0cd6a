package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.util.AnyLoc;

/**
 * What builds computables in the flow: a recipe, an implicit recipe or a labeling task.
 */
public abstract class FlowRunnable extends GraphNode {
    protected FlowRunnable(AnyLoc loc) {
        super(loc);
    }

    public String getName() {
        return loc.localId;
    }
}
