/*
 * REST handlers under the project's flow zones path that create, list, read, update and delete
 * zones, move objects into zones, share or unshare objects with them, return one zone's part of
 * the flow graph and produce an AI-written zone description. Handlers that change zones open a
 * write transaction, check WRITE_CONF, delegate to FlowZonesService or ZonesDAO, and invalidate
 * the cached flow graph so later graph reads see the change. Read handlers check READ_CONF inside
 * a read transaction before touching the DAO. The nested types reuse the generic flow-graph
 * serializer and add a per-node flag telling whether the node lies in the requested zone.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.aiexplanations.ExplainStuffFrontendResponse;
import com.daltetra.dip.aiexplanations.flow.AIFlowExplanationService;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.FlowZone;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.pivot.frontend.color.Color;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/publicapi/projects/{projectKey}/flow/zones")
public class PublicAPIFlowZonesController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private FlowGraphService flowGraphService;

    /**
     * Every call to its methods ending in Unsafe, like enrichWithItemsUnsafe below, comes only
     * after projectsService.checkPerm has passed in the same transaction.
     */
    @Autowired
    private ZonesDAO zonesDAO;

    @Autowired
    private FlowZonesService flowZonesService;

    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    @Autowired
    private AIFlowExplanationService aiFlowExplanationService;

    @Autowired
    private FutureService futureService;

    /**
     * Serializes one FlowZone through the generic graph serializer, which calls get for each node
     * so that each node can carry its own zone membership flag.
     */
    public static class SerializedFlowZoneGraph extends PublicAPIFlowController.SerializedFlowGraph<FlowZoneSerializedFlowGraphNode, FlowZone> {

        SerializedFlowZoneGraph(){}
        public SerializedFlowZoneGraph(FlowZone graph, String projectKey) {
            super(graph, projectKey);
        }

        /**
         * A node belongs to the zone when its ref is in the zone's items, or when the zone is the
         * default zone and the ref is not in its shared list. For example, a dataset listed in no
         * zone's items shows belongsToZone true in the default zone graph, unless the default zone
         * shares it.
         */
        @Override
        public FlowZoneSerializedFlowGraphNode get(GraphNode graphNode, String projectKey,
                PublicAPIFlowController.SerializedFlowGraphNodeType type, FlowZone flowZone) {
            // The node's ref is rebuilt as a SmartObjectRef of the node type's taggable type, so
            // the contains checks below compare like with like against the zone's stored refs.
            SmartObjectRef ref = SmartObjectRef.fromSmartName(type.toTaggableType(), graphNode.getRef(projectKey));
            boolean belongsToZone =
                flowZone.getZone().getItems().contains(ref)
                || (Zone.DEFAULT_ZONE.getId().equals(flowZone.getZone().getId()) && !flowZone.getZone().getShared().contains(ref));
            return new FlowZoneSerializedFlowGraphNode(graphNode, projectKey, type, belongsToZone);
        }
    }

    /**
     * Graph node as sent to API clients, with the public belongsToZone flag filled in by
     * SerializedFlowZoneGraph.get.
     */
    public static class FlowZoneSerializedFlowGraphNode extends PublicAPIFlowController.SerializedFlowGraphNode {
        public boolean belongsToZone;

        FlowZoneSerializedFlowGraphNode(){}
        public FlowZoneSerializedFlowGraphNode(GraphNode internalNode, String contextProjectKey,
                PublicAPIFlowController.SerializedFlowGraphNodeType type, boolean belongsToZone) {
            super(internalNode, contextProjectKey, type);
            this.belongsToZone = belongsToZone;
        }
    }

    /**
     * Body of the update call: name and color, plus the inherited metadata fields (shortDesc,
     * tags, description, customFields) that updateZone copies onto the stored zone.
     */
    public class ZoneUpdate extends TaggableObjectsService.TaggableObjectMetadata {
        @Nullable String name;
        @Nullable String color;
    }
    @AuditedCall(value = { "msgType", "flow-zone-create", "projectKey", "${projectKey}" })
    @RequestMapping(value="", method=RequestMethod.POST)
    public @ResponseBody Zone createZone(HttpServletRequest req, @PathVariable String projectKey,
            @RequestBody Zone data) throws DKUSecurityException, IOException {
        // Body checks run before any transaction opens, so a bad request fails without touching
        // storage.
        require(StringUtils.isNotBlank(data.getColor()),
                "Required field 'color' is missing.");
        require(StringUtils.isNotBlank(data.getName()),
                "Required field 'name' is missing.");
        // Called only for its parse check on the HTML color string; the parsed result is
        // discarded.
        Color.fromHTML(data.getColor());

        // disable partial object forgery
        data.setId(null);
        // Membership cannot be set at creation: items and shared start empty, and projectKey is
        // taken from the path, not from the body.
        data.getShared().clear();
        data.getItems().clear();
        data.setProjectKey(projectKey);

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The permission check runs inside the write transaction, so a denied caller leaves
            // the transaction uncommitted when the try block exits.
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            flowZonesService.create(projectKey, data, authCtx);
            // Cache invalidation happens before commit here, so the next graph build sees the new
            // zone.
            flowGraphService.invalidateCache(projectKey);
            t.commit("Created zone");
        }

        // Returns the same object that was handed to create, so whatever the service set on it is
        // included in the response.
        return data;
    }

    @AuditedCall(value = { "msgType", "flow-zones-list", "projectKey", "${projectKey}" })
    @RequestMapping(value="", method=RequestMethod.GET)
    public @ResponseBody Collection<Zone> retrieveZones(HttpServletRequest req, @PathVariable String projectKey) throws DKUSecurityException, IOException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // Returns zones as stored; unlike retrieveZone, the item lists are not enriched here.
            return zonesDAO.listUnsafe(projectKey);
        }
    }

    @AuditedCall(value = { "msgType", "flow-zone-get", "projectKey", "${projectKey}", "zoneId", "${zoneId}" })
    @RequestMapping(value="/{zoneId}", method=RequestMethod.GET)
    public @ResponseBody Zone retrieveZone(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String zoneId) throws DKUSecurityException, IOException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
             Zone z = zonesDAO.getMandatory(projectKey, zoneId);
             // Fills the zone's items before returning, so a single-zone read shows its members
             // while the list call does not.
             flowZonesService.enrichWithItemsUnsafe(z);
             return z;
        }
    }

    @AuditedCall(value = { "msgType", "flow-zone-update", "projectKey", "${projectKey}", "zoneId", "${zoneId}" })
    @RequestMapping(value="/{zoneId}", method=RequestMethod.PUT)
    @ResponseStatus(value=HttpStatus.OK)
    public void updateZone(HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String zoneId, @RequestBody ZoneUpdate zoneUpdate) throws DKUSecurityException, IOException {
        // Both name and color are mandatory on update, even when the caller only wants to change
        // metadata.
        require(StringUtils.isNotBlank(zoneUpdate.name),
                "Required field 'name' is missing.");
        require(StringUtils.isNotBlank(zoneUpdate.color),
                "Required field 'color' is missing.");
        Color.fromHTML(zoneUpdate.color);

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // Loads the stored zone and overwrites fields on it, so items and shared lists stay as
            // they were.
            Zone zone = zonesDAO.getMandatory(projectKey, zoneId);
            zone.setColor(zoneUpdate.color);
            zone.setName(zoneUpdate.name);
            // Metadata fields are copied as sent, replacing the stored values rather than merging;
            // sending no tags replaces the zone's tags with whatever the body holds.
            zone.shortDesc = zoneUpdate.shortDesc;
            zone.tags = zoneUpdate.tags;
            zone.description = zoneUpdate.description;
            zone.customFields = zoneUpdate.customFields;
            flowZonesService.edit(projectKey, zone, authCtx);
            flowGraphService.invalidateCache(projectKey);
            t.commitV("Zone:%s updated", zone.getId());
        }
    }

    @AuditedCall(value = { "msgType", "flow-zone-delete", "projectKey", "${projectKey}", "zoneId", "${zoneId}" })
    @RequestMapping(value="/{zoneId}", method=RequestMethod.DELETE)
    @ResponseStatus(value=HttpStatus.OK)
    public void deleteZone(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String zoneId) throws DKUSecurityException, IOException {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // The service does the removal; this handler only gates it on WRITE_CONF and records
            // the commit message.
            flowZonesService.delete(projectKey, zoneId, authCtx);
            t.commitV("Zone:%s deleted", zoneId);
        }
        // Unlike create and update, the cache is invalidated after the transaction has closed and
        // committed.
        flowGraphService.invalidateCache(projectKey);
    }

    @AuditedCall(value = { "msgType", "flow-zone-items-list", "projectKey", "${projectKey}", "zoneId", "${zoneId}" })
    @RequestMapping(value="/{zoneId}/items", method=RequestMethod.GET)
    public @ResponseBody Collection<SmartObjectRef> retrieveZoneItems(HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String zoneId) throws DKUSecurityException, IOException {
        Zone zone;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // The zone is loaded and enriched inside the read transaction, and its item list is
            // returned after the transaction has closed.
            zone = zonesDAO.getMandatory(projectKey, zoneId);
            flowZonesService.enrichWithItemsUnsafe(zone);
        }
        return zone.getItems();
    }

    @AuditedCall(value = { "msgType", "flow-zone-item-add", "projectKey", "${projectKey}", "zoneId", "${zoneId}" })
    @RequestMapping(value="/{zoneId}/items", method=RequestMethod.POST)
    public @ResponseBody Zone addZoneItem(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String zoneId,
            @RequestBody SmartObjectRef data)
            throws DKUSecurityException, IOException {
        // Type is checked before resolving the ref, so only flow computables, recipes and labeling
        // tasks reach the zone service.
        require(this.isValidType(data.objectType),
                "Required field 'objectType' is not a flow computable, a recipe or a labeling task.");
        // The ref is resolved with the path project as context, so an item without its own
        // projectKey is taken to live in this project.
        SmartObjectRef item = SmartObjectRef.fromResolved(data.objectType, data.projectKey, data.objectId, projectKey);

        Zone zone;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // Loaded only to reject an unknown zone before the item lookup and the attach run.
            zonesDAO.getMandatory(projectKey, zoneId);
            if (!taggableObjectsReadService.exists(item.toTaggableObjectRef(projectKey))) {
                throw new NotFoundException(String.format("Item of type: %s with id: %s does not exist", item.objectType, item.getSmartName()));
            }

            // Attaching may move other objects with the item; the returned list holds those moved
            // refs and is used only for the commit message.
            List<TaggableObjectRef> impacts = flowZonesService.attachObjectToZoneWithImpacts(zoneId, projectKey, item, true);
            // Reloaded after the attach so the response shows the zone's updated membership.
            zone = zonesDAO.getMandatory(projectKey, zoneId);
            // The suffix is formatted first and appended to the format string. With 2 impacts the
            // message reads "Item:<name> added to the zone:<id> and 2 impacted items have been
            // moved also"; with none it has no suffix.
            t.commitV("Item:%s added to the zone:%s" + (impacts.isEmpty() ? "" : String.format(" and %d impacted items have been moved also", impacts.size())), item.getSmartName(), zone.getId());
        }
        // After the commit, the whole graph cache is invalidated, not just this project's, since
        // moved objects may be referenced elsewhere.
        flowGraphService.invalidateCache();
        return zone;
    }

    @AuditedCall(value = { "msgType", "flow-zone-add-items", "projectKey", "${projectKey}", "zoneId", "${zoneId}" })
    @RequestMapping(value="/{zoneId}/add-items", method=RequestMethod.POST)
    public @ResponseBody Zone addZoneItems(HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String zoneId, @RequestBody List<SmartObjectRef> itemsSerialised)
            throws DKUSecurityException, IOException {
        // Every element's type is checked before anything else, so one bad type rejects the whole
        // batch.
        itemsSerialised.forEach(i -> require(isValidType(i.objectType),
                "Required field 'objectType' is not a flow computable or a recipe."));
        List<SmartObjectRef> items = itemsSerialised.stream().map(i -> SmartObjectRef.fromResolved(i.objectType, i.projectKey, i.objectId, projectKey)).collect(Collectors.toList());
        Zone zone;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            zonesDAO.getMandatory(projectKey, zoneId);
            List<TaggableObjectRef> impacts = new ArrayList<>();

            // All existence checks finish before the first attach, so a missing item aborts the
            // request before any item has been attached.
            for (SmartObjectRef item : items) {
                if (!taggableObjectsReadService.exists(item.toTaggableObjectRef(projectKey))) {
                    throw new NotFoundException(String.format("Item of type: %s with id: %s does not exist", item.objectType, item.getSmartName()));
                }
            }

            for (SmartObjectRef item : items) {
                // Unlike the single-item call, the attach flag is false here; impacts from all
                // items are pooled for the commit message.
                impacts.addAll(flowZonesService.attachObjectToZoneWithImpacts(zoneId, projectKey, item, false));
            }

            flowGraphService.invalidateCache(projectKey);

            zone = zonesDAO.getMandatory(projectKey, zoneId);
            // Item names are joined with commas, e.g. items a and b give "Items:a,b added to the
            // zone:<id>". An empty list still commits, with an empty name list.
            t.commitV("Items:%s added to the zone:%s" + (impacts.isEmpty() ? "" : String.format(" and %d impacted items have been moved also", impacts.size())),
                    items.stream().map(SmartObjectRef::getSmartName).collect(Collectors.joining(",")), zone.getId());
        }
        flowGraphService.invalidateCache();
        return zone;
    }

    @AuditedCall(value = { "msgType", "flow-zone-shared-list", "projectKey", "${projectKey}", "zoneId", "${zoneId}" })
    @RequestMapping(value="/{zoneId}/shared", method=RequestMethod.GET)
    public @ResponseBody Collection<SmartObjectRef> retrieveZoneShared(HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String zoneId) throws DKUSecurityException, IOException {
        Zone zone;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // Shared refs are returned as stored on the zone, with no enrichment step.
            zone = zonesDAO.getMandatory(projectKey, zoneId);
        }
        return zone.getShared();
    }

    @AuditedCall(value = { "msgType", "flow-zone-shared-add", "projectKey", "${projectKey}", "zoneId", "${zoneId}" })
    @RequestMapping(value="/{zoneId}/shared", method=RequestMethod.POST)
    public @ResponseBody Zone addZoneShared(HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String zoneId, @RequestBody SmartObjectRef data)
            throws DKUSecurityException, IOException {
        require(this.isValidType(data.objectType),
                "Required field 'objectType' is not a flow computable, a recipe or a labeling task.");
        SmartObjectRef item = SmartObjectRef.fromResolved(data.objectType, data.projectKey, data.objectId, projectKey);

        Zone zone;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // Unlike addZoneItem, there is no zone lookup before sharing; the zone is read only
            // after shareObjectToZone has run.
            if (!taggableObjectsReadService.exists(item.toTaggableObjectRef(projectKey))) {
                throw new NotFoundException(String.format("Item of type:%s with id:%s does not exist", item.objectType, item.getSmartName()));
            }

            // Sharing adds the object to the zone's shared list, which SerializedFlowZoneGraph.get
            // reads when computing belongsToZone.
            flowZonesService.shareObjectToZone(zoneId, projectKey, item);
            flowGraphService.invalidateCache(projectKey);
            zone = zonesDAO.getMandatory(projectKey, zoneId);
            t.commitV("Item:%s shared to the zone:%s", item.getSmartName(), zone.getId());
        }
        flowGraphService.invalidateCache();
        return zone;
    }

    @AuditedCall(value = { "msgType", "flow-zone-shared-delete", "projectKey", "${projectKey}", "zoneId", "${zoneId}", "type", "${objectType}", "smartId", "${smartId}" })
    @RequestMapping(value="/{zoneId}/shared/{objectType}/{smartId:.+}", method=RequestMethod.DELETE)
    public @ResponseBody Zone deleteZoneShared(HttpServletRequest req,
            @PathVariable String projectKey, @PathVariable String zoneId, @PathVariable String objectType,
            @PathVariable String smartId) throws DKUSecurityException, IOException {
        // The path type is upper-cased to match TaggableType constant names, e.g. "dataset"
        // becomes DATASET; an unknown name makes valueOf throw IllegalArgumentException. The ":.+"
        // pattern keeps dots in smartId as part of the variable.
        SmartObjectRef smartRefCandidate = SmartObjectRef.fromSmartName(TaggableType.valueOf(objectType.toUpperCase()), smartId);
        // Re-resolved against the path project so the ref compares equal to refs stored on the
        // zone, which addZoneShared also resolves against the path project.
        SmartObjectRef ref = SmartObjectRef.fromResolved(smartRefCandidate.objectType, smartRefCandidate.projectKey, smartRefCandidate.objectId, projectKey);
        Zone zone;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            flowZonesService.unshareObjectFromZone(projectKey, zoneId, ref);

            flowGraphService.invalidateCache(projectKey);
            zone = zonesDAO.getMandatory(projectKey, zoneId);
            // The commit message uses the raw path objectType, not the upper-cased enum name.
            t.commitV("Removed shared:%s of type:%s from zone:%s", ref.getSmartName(), objectType, zoneId);
        }
        flowGraphService.invalidateCache();
        return zone;
    }

    @AuditedCall(value = { "msgType", "flow-zone-graph-get", "projectKey", "${projectKey}", "zoneId", "${zoneId}" })
    @RequestMapping(value="/{zoneId}/graph", method=RequestMethod.GET)
    public @ResponseBody SerializedFlowZoneGraph getZoneGraph(HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String zoneId) throws DKUSecurityException, IOException {
        ProjectFlowGraph graph;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            // The project graph is fetched inside the read transaction, while serialization of the
            // zone's part happens after it closes.
            graph = flowGraphService.getProjectGraph(projectKey, true);
        }
        // Only the requested zone's part of the project graph is serialized, each node carrying
        // its belongsToZone flag.
        return new SerializedFlowZoneGraph(graph.getFlowZone(zoneId), projectKey);
    }

    @AuditedCall(value = { "msgType", "generate-ai-description", "projectKey", "${projectKey}", "zoneId", "${zoneId}" })
    @RequestMapping(value="/{zoneId}/generate-ai-description", method=RequestMethod.POST)
    public void generateAiDescription(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String zoneId,
            @RequestParam(defaultValue="english") String language,
            @RequestParam(defaultValue="generic") String purpose,
            @RequestParam(defaultValue="medium") String length,
            @RequestParam(defaultValue="false") boolean saveDescription) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Saving the text needs WRITE_CONF; a read-only explanation only needs READ_CONF.
            projectsService.checkPerm(authCtx, projectKey, saveDescription ? ProjectLevelPrivilegeType.WRITE_CONF : ProjectLevelPrivilegeType.READ_CONF);
        }
        JsonObject explanationOptions = new JsonObject();
        // Options are normalized: language lower-cased, purpose and length upper-cased, with
        // length sent as verbosity. Defaults give
        // {"language":"english","purpose":"GENERIC","verbosity":"MEDIUM"}.
        explanationOptions.addProperty("language", language.toLowerCase());
        explanationOptions.addProperty("purpose", purpose.toUpperCase());
        explanationOptions.addProperty("verbosity", length.toUpperCase());
        FutureResponse<ExplainStuffFrontendResponse> fr = aiFlowExplanationService.startExplainingFlowZone(
                authCtx,
                projectKey,
                zoneId,
                explanationOptions.toString(),
                false
        );
        // Blocks the request thread until the explanation future reaches its final response.
        fr = futureService.waitForFinalResponse(fr);
        // A failed explanation becomes an ApplicativeException carrying the service's reason, and
        // nothing is saved.
        if (!fr.result.ok) {
            throw new ApplicativeException("Exception while getting AI explanation", fr.result.reason);
        }
        String aiExplanation = fr.result.explanation;

        if (saveDescription) {
            // The write transaction reuses the authCtx checked earlier; no permission check runs
            // inside it.
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                Zone zone = zonesDAO.getMandatory(projectKey, zoneId);
                // The generated text replaces the zone's description outright.
                zone.description = aiExplanation;
                flowZonesService.edit(projectKey, zone, authCtx);
                flowGraphService.invalidateCache(projectKey);
                t.commitV("Description of zone:%s updated", zone.getId());
            }
        }

        // The explanation text is written to the response as JSON whether or not it was saved.
        writeJSON(resp, aiExplanation);
    }

    /**
     * Accepts flow computables, recipes and labeling tasks; any other type fails the require
     * checks in the add handlers.
     */
    private boolean isValidType(TaggableType type) {
        return FCType.isFlowComputable(type)
                || TaggableType.RECIPE.equals(type)
                || TaggableType.LABELING_TASK.equals(type);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.api.projects.flow.zones");
}
