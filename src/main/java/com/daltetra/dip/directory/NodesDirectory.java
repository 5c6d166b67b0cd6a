/*
 * Plain data holder for the node list an admin sets. It offers two lookups: whether the
 * event-server id matches a listed node, and this node's own entry.
 */
package com.daltetra.dip.directory;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of the platform (design, automation, deployer, API, Govern...) and how to reach them,
 * as set by an admin; stored in {@code config/nodes-directory.json}.
 */
public class NodesDirectory {
    public boolean enabled;
    public List<Node> nodes = new ArrayList<>();
    /** The node running the event server, if one does. */
    public String eventServerNodeId;
    /** The id of this node in the directory. */
    public String currentNodeId;

    public boolean hasEventServerNode() {
        // True only when the id is set and some listed node carries it; an id that names no listed
        // node gives false.
        return eventServerNodeId != null && nodes.stream().anyMatch(n -> eventServerNodeId.equals(n.nodeId));
    }

    /** This node's entry; one with only its id when the directory does not list it. */
    public Node getCurrentNode() {
        // Nodes with a null id are skipped. When nothing matches, a new Node holding only the
        // current id is returned, so callers never get null but may get null type, label and url.
        return nodes.stream().filter(n -> n.nodeId != null && n.nodeId.equals(currentNodeId)).findFirst().orElseGet(() -> {
            Node n = new Node();
            n.nodeId = currentNodeId;
            return n;
        });
    }

    public static class Node {
        public String nodeId;
        public String nodeType;
        public String label;
        /** Its HTTP address (e.g. http://host:port). */
        public String url;
    }
}
