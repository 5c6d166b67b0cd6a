package com.daltetra.dip.dataflow;

/**
 * The flow of one project, as the project sees it.
 */
public class ProjectFlowGraph extends FlowGraph {
    public ProjectFlowGraph(String projectKey) {
        super(projectKey);
    }
}
