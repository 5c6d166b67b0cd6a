/*
 * Defines the flow nodes that recipes build and read. Each kind is named by an FCType constant,
 * which also carries the type that tagging and zones use for that kind. Each concrete node returns
 * its constant from getType, and getTaggableType reads the tagging type through that constant.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.util.AnyLoc;

/**
 * What the flow builds and reads: a dataset, a managed folder, a model, an evaluation store, a streaming
 * endpoint or a knowledge bank.
 */
public abstract class FlowComputable<P extends FlowRunnable, S extends FlowRunnable> extends GraphNode<P, S> {
    public enum FCType {
        DATASET(TaggableType.DATASET),
        SAVED_MODEL(TaggableType.SAVED_MODEL),
        MANAGED_FOLDER(TaggableType.MANAGED_FOLDER),
        MODEL_EVALUATION_STORE(TaggableType.MODEL_EVALUATION_STORE),
        STREAMING_ENDPOINT(TaggableType.STREAMING_ENDPOINT),
        RETRIEVABLE_KNOWLEDGE(TaggableType.RETRIEVABLE_KNOWLEDGE);

        public final TaggableType taggableType;

        FCType(TaggableType taggableType) {
            this.taggableType = taggableType;
        }

        public static boolean isFlowComputable(TaggableType type) {
            // Scans the six constants in order. A null argument never matches, because a constant
            // whose tagging type is null is skipped.
            for (FCType t : values()) if (t.taggableType != null && t.taggableType == type) return true;
            return false;
        }
    }

    protected FlowComputable(AnyLoc loc) {
        super(loc);
    }

    public abstract FCType getType();

    @Override
    public TaggableType getTaggableType() {
        return getType().taggableType;
    }
}
