/*
 * Keeps a project's stored zones in step with its flow graph. Zones are read and saved through the
 * zones DAO, while what a zone holds and what a recipe builds come from the project graph of the
 * flow graph service. The default zone is never deleted and is never saved with listed items, so
 * an object that no other zone lists falls back to it. A move rewrites every other non-default
 * zone that listed a moved object, and the graph cache is dropped only when the caller asks.
 */
package com.daltetra.dip.server.services;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.utils.DKULogger;

/**
 * The flow zones of projects, changed in the thread's write transaction. A recipe and what it builds
 * stay in one zone: moving one of them moves the others too.
 */
@Service
public class FlowZonesService {
    static DKULogger logger = DKULogger.getLogger("dku.flow.zones");

    @Autowired private ZonesDAO zonesDAO;
    @Autowired private FlowGraphService flowGraphService;

    /** Saves the new zone under a new id, which it sets. */
    public void create(String projectKey, Zone zone, AuthCtx authCtx) {
        String id;
        // Draws seven-character ids until one is free in the project, with no bound on retries.
        do {
            id = RandomStringUtils.randomAlphanumeric(7);
        } while (zonesDAO.exists(projectKey, id));
        zone.setId(id);
        zone.setProjectKey(projectKey);
        zonesDAO.save(zone);
    }

    public void edit(String projectKey, Zone zone, AuthCtx authCtx) {
        zone.setProjectKey(projectKey);
        // The default zone is saved with no items listed, as it holds whatever the other zones do
        // not list.
        if (zone.isDefault()) zone.getItems().clear();
        zonesDAO.save(zone);
    }

    /** Deletes the zone; its items go back to the default zone. */
    public void delete(String projectKey, String zoneId, AuthCtx authCtx) {
        Zone zone = zonesDAO.getMandatory(projectKey, zoneId);
        if (zone.isDefault()) throw new IllegalArgumentException("The default zone cannot be deleted");
        zonesDAO.delete(projectKey, zoneId);
    }

    /** Fills the zone's items with the objects of the flow that are in it. */
    public void enrichWithItemsUnsafe(Zone zone) {
        ProjectFlowGraph graph = flowGraphService.getProjectGraph(zone.getProjectKey(), true);
        zone.getItems().clear();
        zone.getItems().addAll(graph.getZone(zone.getId()).getItems());
    }

    /**
     * Moves the object to the zone, with the recipe that builds it and all that recipe builds, or, for
     * a recipe, with all it builds; returns the other objects moved.
     */
    public List<TaggableObjectRef> attachObjectToZoneWithImpacts(String zoneId, String projectKey, SmartObjectRef item, boolean invalidateCache) {
        Zone target = zonesDAO.getMandatory(projectKey, zoneId);
        ProjectFlowGraph graph = flowGraphService.getProjectGraph(projectKey, false);
        Set<SmartObjectRef> moved = new LinkedHashSet<>();
        moved.add(item);
        // A linear search over every graph node; if the item is not in the graph, node stays null
        // and only the item itself moves.
        GraphNode node = graph.getNodes().stream().filter(n -> graph.getRef(n).equals(item)).findFirst().orElse(null);
        // A recipe moves with its outputs; any other object moves with each recipe building it and
        // all that recipe's outputs. For example, moving dataset D built by recipe R, which also
        // builds E, gives moved {D, R, E} and impacts [R, E].
        if (node instanceof FlowRunnable) {
            node.getSuccessors().forEach(s -> moved.add(graph.getRef(s)));
        } else if (node != null) {
            for (GraphNode p : node.getPredecessors()) {
                if (!(p instanceof FlowRunnable)) continue;
                moved.add(graph.getRef(p));
                p.getSuccessors().forEach(s -> moved.add(graph.getRef(s)));
            }
        }
        for (Zone z : zonesDAO.listUnsafe(projectKey)) {
            // Every zone except the target and the default loses any moved object it listed, and
            // only changed zones are saved.
            if (z.getId().equals(target.getId()) || z.isDefault()) continue;
            if (z.getItems().removeAll(moved)) zonesDAO.save(z);
        }
        // A moved object is now in the target, so it can no longer be shared to it.
        target.getShared().removeAll(moved);
        if (!target.isDefault()) {
            // Removing first keeps each moved object listed once. Nothing is added to the default
            // zone, since leaving the other zones already puts the objects there.
            target.getItems().removeAll(moved);
            target.getItems().addAll(moved);
        }
        zonesDAO.save(target);
        // When false, the caller is left to invalidate the project's graph cache.
        if (invalidateCache) flowGraphService.invalidateCache(projectKey);

        List<TaggableObjectRef> impacts = new ArrayList<>();
        // The impacts are every moved object except the item, in the order they were added.
        moved.stream().filter(r -> !r.equals(item)).forEach(r -> impacts.add(r.toTaggableObjectRef(projectKey)));
        logger.info("Moved " + item + " to zone " + projectKey + "." + zoneId + " with " + impacts.size() + " impacted objects");
        return impacts;
    }

    /** Shows the object in the zone, which it is not in. */
    public void shareObjectToZone(String zoneId, String projectKey, SmartObjectRef item) {
        Zone zone = zonesDAO.getMandatory(projectKey, zoneId);
        ProjectFlowGraph graph = flowGraphService.getProjectGraph(projectKey, true);
        // The check uses the graph's zone contents rather than the stored items, so it also covers
        // the default zone, whose items are not stored.
        if (graph.getZone(zoneId).getItems().contains(item)) {
            throw new IllegalArgumentException(item.getSmartName() + " is in zone " + zoneId + ", it cannot be shared to it");
        }
        // Sharing twice leaves a single entry, but the zone is saved either way.
        if (!zone.getShared().contains(item)) zone.getShared().add(item);
        zonesDAO.save(zone);
    }

    public void unshareObjectFromZone(String projectKey, String zoneId, SmartObjectRef ref) {
        Zone zone = zonesDAO.getMandatory(projectKey, zoneId);
        // Unsharing an object that was not shared fails rather than doing nothing.
        if (!zone.getShared().remove(ref)) {
            throw new NotFoundException(ref.getSmartName() + " is not shared to zone " + zoneId);
        }
        zonesDAO.save(zone);
    }
}
