/*
 * Base of the tools that are opened on a flow. Once id and projectKey are set, init reads the
 * options, and getFlowState then reports a state and messages for each node reference. A FlowTool
 * computes that state in the background through the future it returns. The sessions holder keeps a
 * user's open tools in the order they were added, along with the id of the current tool.
 */
package com.daltetra.dip.dataflow.graphtools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

/**
 * A tool a user opens on a project's flow: it keeps a state for the flow's nodes while it is open.
 */
public abstract class AbstractFlowTool {
    public String id;
    public String projectKey;

    /** What the tool shows on the flow: a state per node ref. */
    public static class FlowState {
        public String toolType;
        /**
         * A LinkedHashMap, so nodes come out in the order in which their state was first recorded.
         */
        public Map<String, NodeState> nodes = new LinkedHashMap<>();
    }

    public static class NodeState {
        public String state;
        public List<String> messages = new ArrayList<>();

        public NodeState(String state) {
            this.state = state;
        }
    }

    /** The tools a user has open on a project, and the one last started. */
    public static class UserSessionsInProject {
        public String currentId;
        public final Map<String, AbstractFlowTool> tools = new LinkedHashMap<>();
    }

    /** A tool whose state is computed in the background. */
    public abstract static class FlowTool extends AbstractFlowTool {
        public abstract FutureResponse<FlowState> getUpdateFuture(AuthCtx authCtx, JsonObject options) throws Exception;
    }

    /** Reads the options it was started with; throws IllegalArgumentException when they are wrong. */
    public abstract void init(AuthCtx authCtx, JsonObject options);

    public abstract FlowState getFlowState(JsonObject options);
}
