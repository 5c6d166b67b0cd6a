/*
 * Base of the nodes that read and build computables. Its links point only at computables, and
 * every runnable reports itself to tagging as a recipe unless it overrides that.
 */
package com.daltetra.dip.dataflow.graph;

import java.util.List;

import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.util.AnyLoc;

/**
 * What builds computables in the flow: a recipe, an implicit recipe or a labeling task.
 */
public abstract class FlowRunnable extends GraphNode<FlowComputable<?, ?>, FlowComputable<?, ?>> {
    protected FlowRunnable(AnyLoc loc) {
        super(loc);
    }

    @Override
    public TaggableType getTaggableType() {
        return TaggableType.RECIPE;
    }

    public String getName() {
        return loc.localId;
    }

    /** The computables this runnable reads. */
    public List<FlowComputable<?, ?>> getSources() {
        // Casts the node's own predecessor list, so what it returns is the list the graph keeps,
        // not a copy.
        return getTypedPredecessors();
    }

    /** The computables this runnable builds. */
    public List<FlowComputable<?, ?>> getTargets() {
        return getTypedSuccessors();
    }
}
