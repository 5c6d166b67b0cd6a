/*
 * Pairs one Zone with a FlowGraph of the same project key. ProjectFlowGraph.getFlowZone builds it
 * and adds the nodes the zone holds or shares.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.coremodel.Zone;

/**
 * The part of a project's flow shown in one zone: the zone's own nodes (its items) and the nodes shared
 * to it; the nodes keep their links to the rest of the flow.
 */
public class FlowZone extends FlowGraph {
    private final Zone zone;

    public FlowZone(String projectKey, Zone zone) {
        super(projectKey);
        this.zone = zone;
    }

    public Zone getZone() {
        return zone;
    }
}
