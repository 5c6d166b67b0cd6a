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

    public static class Node {
        public String nodeId;
        public String nodeType;
        public String label;
        /** Its HTTP address (e.g. http://host:port). */
        public String url;
    }
}
