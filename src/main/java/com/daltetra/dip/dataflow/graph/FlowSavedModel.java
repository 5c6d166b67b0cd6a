/*
 * A computable of kind SAVED_MODEL, located only by the project key and id it is given.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.util.AnyLoc;

/**
 * A saved model in the flow.
 */
public class FlowSavedModel extends FlowComputable<FlowRunnable, FlowRunnable> {
    public FlowSavedModel(AnyLoc loc) {
        super(loc);
    }

    @Override
    public FCType getType() {
        return FCType.SAVED_MODEL;
    }
}
