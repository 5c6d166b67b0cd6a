/*
 * A runnable that, unlike the other runnables, reports itself to tagging as a labeling task
 * instead of a recipe.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.util.AnyLoc;

/**
 * A labeling task in the flow.
 */
public class FlowLabelingTask extends FlowRunnable {
    public FlowLabelingTask(AnyLoc loc) {
        super(loc);
    }

    @Override
    public TaggableType getTaggableType() {
        return TaggableType.LABELING_TASK;
    }
}
