/*
 * A computable of kind RETRIEVABLE_KNOWLEDGE, located only by the project key and id it is given.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.util.AnyLoc;

/**
 * A knowledge bank in the flow.
 */
public class FlowRetrievableKnowledge extends FlowComputable<FlowRunnable, FlowRunnable> {
    public FlowRetrievableKnowledge(AnyLoc loc) {
        super(loc);
    }

    @Override
    public FCType getType() {
        return FCType.RETRIEVABLE_KNOWLEDGE;
    }
}
