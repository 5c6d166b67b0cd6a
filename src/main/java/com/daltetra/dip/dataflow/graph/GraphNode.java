/*
 * Gives every flow node its location, read back as a project key, an id, a full id or a reference
 * relative to a project. GraphNode.link updates both ends of a link, and the typed getters reuse
 * the shared lists as the node's predecessor and successor kinds without copying or checking them.
 */
package com.daltetra.dip.dataflow.graph;

import java.util.List;

import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.util.AnyLoc;

/**
 * A node of a flow graph: a computable (what is built) or a runnable (what builds it), linked to what
 * it reads (predecessors, of kind P) and what reads it (successors, of kind S).
 */
@SuppressWarnings("rawtypes")
public abstract class GraphNode<P extends GraphNode, S extends GraphNode> extends GraphLinks {
    protected final AnyLoc loc;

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

    /** The predecessors as their kind; links only ever join a computable and a runnable. */
    @SuppressWarnings("unchecked")
    protected List<P> getTypedPredecessors() {
        // The double cast through List<?> checks nothing, so an element of another kind only fails
        // at the point where it is used.
        return (List<P>) (List<?>) getPredecessors();
    }

    /** The successors as their kind. */
    @SuppressWarnings("unchecked")
    protected List<S> getTypedSuccessors() {
        return (List<S>) (List<?>) getSuccessors();
    }

    /** The type of the object, as zones and tags refer to it. */
    public abstract TaggableType getTaggableType();

    /** Makes {@code to} a successor of {@code from}. */
    public static void link(GraphNode from, GraphNode to) {
        // The contains checks keep both lists free of duplicates. Linking a recipe to a dataset
        // twice still leaves one entry on each side.
        if (!from.successors.contains(to)) from.successors.add(to);
        if (!to.predecessors.contains(from)) to.predecessors.add(from);
    }
}
