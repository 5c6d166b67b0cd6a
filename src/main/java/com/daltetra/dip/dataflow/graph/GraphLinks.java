/*
 * Holds a node's predecessor and successor lists, which GraphNode.link fills on both nodes at
 * once.
 */
package com.daltetra.dip.dataflow.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * The links of a flow graph node, kept out of {@link GraphNode}'s type parameters so that code holding
 * a raw GraphNode still reads them as lists of nodes.
 */
@SuppressWarnings("rawtypes")
public abstract class GraphLinks {
    /**
     * The lists are created once per node, and the getters return these same lists, so changing a
     * returned list changes the graph.
     */
    final List<GraphNode> predecessors = new ArrayList<>();
    final List<GraphNode> successors = new ArrayList<>();

    /** What this node reads, in link order, each once. */
    public List<GraphNode> getPredecessors() {
        return predecessors;
    }

    /** What reads this node, in link order, each once. */
    public List<GraphNode> getSuccessors() {
        return successors;
    }
}
