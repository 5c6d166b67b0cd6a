/*
 * Adds the project's zone list to its flow graph. setZones rebuilds every zone's items from the
 * graph's nodes, getZone finds a zone by id, and getFlowZone cuts out the nodes of one zone.
 * setZones must run before getZone or getFlowZone, since both read the zones list, and hasZones
 * tells whether it has run. Every node ref is built by getRef, so refs put into items match the
 * refs looked up later.
 */
package com.daltetra.dip.dataflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.server.controllers.NotFoundException;

/**
 * The flow of one project, as the project sees it; with its zones once they are read.
 */
public class ProjectFlowGraph extends FlowGraph {
    private List<Zone> zones;

    public ProjectFlowGraph(String projectKey) {
        super(projectKey);
    }

    public boolean hasZones() {
        return zones != null;
    }

    /** Sets the stored zones, and fills each zone's items with the flow's nodes that are in it (the default zone's: those in no other). */
    void setZones(List<Zone> stored) {
        Map<SmartObjectRef, Zone> placed = new HashMap<>();
        for (Zone z : stored) {
            // putIfAbsent makes the first non-default zone in list order keep a ref listed twice.
            // Each zone's items are read and then cleared. For example, zones A{x,y}, B{y,z} and
            // default{w} with nodes x, y, z, w and v end as A{x,y}, B{z} and default{w,v}, so refs
            // that are not graph nodes are dropped.
            if (!z.isDefault()) z.getItems().forEach(r -> placed.putIfAbsent(r, z));
            z.getItems().clear();
        }
        // zones is assigned before the default zone is looked up, because getZone reads it. If no
        // default zone is stored, getZone throws NotFoundException after the items have already
        // been cleared.
        zones = stored;
        Zone defaultZone = getZone(Zone.DEFAULT_ZONE.getId());
        for (GraphNode n : getNodes()) {
            SmartObjectRef ref = getRef(n);
            placed.getOrDefault(ref, defaultZone).getItems().add(ref);
        }
    }

    public SmartObjectRef getRef(GraphNode n) {
        return SmartObjectRef.fromResolved(n.getTaggableType(), n.getProjectKey(), n.getId(), projectKey);
    }

    public Zone getZone(String zoneId) {
        // This is a linear scan, so the first zone with a matching id wins. A missing id throws
        // NotFoundException naming projectKey.zoneId.
        return zones.stream().filter(z -> z.getId().equals(zoneId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Zone does not exist: " + projectKey + "." + zoneId));
    }

    public FlowZone getFlowZone(String zoneId) {
        Zone zone = getZone(zoneId);
        FlowZone fz = new FlowZone(projectKey, zone);
        for (GraphNode n : getNodes()) {
            SmartObjectRef ref = getRef(n);
            // Each node is tested once, so a node that is both an item and shared is added a
            // single time.
            if (zone.getItems().contains(ref) || zone.getShared().contains(ref)) fz.addNode(n);
        }
        return fz;
    }
}
