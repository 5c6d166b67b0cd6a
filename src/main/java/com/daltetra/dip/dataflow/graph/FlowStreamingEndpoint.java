/*
 * A computable of kind STREAMING_ENDPOINT, located only by the project key and id it is given.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.util.AnyLoc;

/**
 * A streaming endpoint in the flow.
 */
public class FlowStreamingEndpoint extends FlowComputable<FlowRunnable, FlowRunnable> {
    public FlowStreamingEndpoint(AnyLoc loc) {
        super(loc);
    }

    @Override
    public FCType getType() {
        return FCType.STREAMING_ENDPOINT;
    }
}
