package com.daltetra.dip.dataflow.graph;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.util.AnyLoc;

/**
 * A node of a flow graph: a computable (what is built) or a runnable (what builds it), linked to what
 * it reads (predecessors) and what reads it (successors).
 */
public abstract class GraphNode {
    protected final AnyLoc loc;
    private final Set<GraphNode> predecessors = new LinkedHashSet<>();
    private final Set<GraphNode> successors = new LinkedHashSet<>();

    protected GraphNode(AnyLoc loc) {
        this.loc = loc;
    }

    public String getProjectKey() {
        return loc.projectKey;
    }

    public String getId() {
        return loc.localId;
    }

    public AnyLoc getLoc() {
        return loc;
    }

    /** {@code KEY.id}. */
    public String getFullId() {
        return loc.getFullName();
    }

    /** The node's reference as the context project writes it. */
    public String getRef(String contextProjectKey) {
        return loc.getSmartName(contextProjectKey);
    }

    public Collection<GraphNode> getPredecessors() {
        return predecessors;
    }

    public Collection<GraphNode> getSuccessors() {
        return successors;
    }

    /** The type of the object, as zones and tags refer to it. */
    public abstract TaggableType getTaggableType();

    /** Makes {@code to} a successor of {@code from}. */
    public static void link(GraphNode from, GraphNode to) {
        from.successors.add(to);
        to.predecessors.add(from);
    }
}
