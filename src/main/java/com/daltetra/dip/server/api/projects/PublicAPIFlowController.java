/*
 * Exposes a project's flow over a public REST API: it starts, drives and stops interactive flow
 * tools, runs automatic schema propagation, returns a serialized view of the flow graph, and
 * generates and downloads flow documentation. Every endpoint follows the same order: open a read
 * transaction, resolve the caller's AuthCtx from the request, check a project-level privilege,
 * close the transaction, then do the work outside it. Tool endpoints share state through
 * FlowToolsService, where a session is created by startTool and later found by toolId. Graph
 * serialization turns each GraphNode into a typed node keyed by its ref, with predecessor and
 * successor refs.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRetrievableKnowledge;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowState;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowTool;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.UserSessionsInProject;
import com.daltetra.dip.dataflow.graphtools.AutoSchemaPropagation;
import com.daltetra.dip.dataflow.graphtools.PropagateSchemaTool;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.graphicsexport.FlowDocumentGenerationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.FlowToolsService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring controller whose paths all sit under the project's flow prefix; projectKey comes from
 * that prefix and is passed into every permission check and service call.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/flow/")
public class PublicAPIFlowController extends PublicAPIControllerBase {

    /**
     * Turns the incoming request into the AuthCtx that every endpoint uses for permission checks
     * and service calls.
     */
    @Autowired
    private MetaAuthService authService;

    /**
     * Used here only for checkPerm, with READ_CONF on most endpoints and WRITE_CONF on the two
     * schema propagation endpoints.
     */
    @Autowired
    private ProjectsService projectsService;

    /**
     * Provides the read transactions that wrap only the authentication and permission steps of
     * each endpoint.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Holds the tool sessions: startTool creates one, getHandler finds it again by toolId, and
     * stopTool ends it.
     */
    @Autowired
    private FlowToolsService flowToolsService;

    /**
     * Source of the project flow graph that getGraph serializes.
     */
    @Autowired
    private FlowGraphService flowGraphService;

    /**
     * Supplies the templates, builds the flow documents and finds generated files by export id.
     */
    @Autowired
    private FlowDocumentGenerationService flowDocumentGenerationService;

    /**
     * Starts a flow tool of the given type, configured by the JSON body, and returns only the
     * currentId of the UserSessionsInProject result rather than the whole object.
     */
    @AuditedCall(value={"msgType", "project-flow-tool-start"})
    @RequestMapping(value = "/tools/", method = RequestMethod.POST)
    public @ResponseBody String startTool(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @RequestParam String type,
            @RequestBody JsonObject obj) throws Exception {
        // authCtx is declared outside the try block so it is still in scope after the transaction
        // closes; the same pattern repeats in the other endpoints.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // This call runs after the read transaction has closed, so the tool start is not inside
        // it.
        UserSessionsInProject ret = flowToolsService.startTool(authCtx, projectKey, type, obj);
        return ret.currentId;
    }

    /**
     * Asks an existing tool to update with the given options and returns a FutureResponse instead
     * of waiting for the new FlowState.
     */
    @AuditedCall(value={"msgType", "project-flow-tool-update"})
    @RequestMapping(value = "/tools/{toolId}/update", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<FlowState> updateTool(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String toolId,
            @RequestBody JsonObject options) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // Class.cast throws ClassCastException when the handler found for toolId is not a
        // FlowTool, so this endpoint only works for tools of that kind.
        FlowTool th = FlowTool.class.cast(flowToolsService.getHandler(authCtx, projectKey, toolId));
        return th.getUpdateFuture(authCtx, options);
    }

    /**
     * Returns the current FlowState of a tool session, computed by the handler from the options in
     * the body.
     */
    @AuditedCall(value={"msgType", "project-flow-tool-get"})
    @RequestMapping(value = "/tools/{toolId}/state", method = RequestMethod.GET)
    public @ResponseBody FlowState getToolState(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String toolId,
            @RequestBody JsonObject options) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // Any AbstractFlowTool works here, unlike updateTool, which needs a FlowTool.
        AbstractFlowTool th = flowToolsService.getHandler(authCtx, projectKey, toolId);
        return th.getFlowState(options);
    }

    /**
     * Ends the tool session for toolId and answers with the fixed string "stopped" once stopTool
     * returns.
     */
    @AuditedCall(value={"msgType", "project-flow-tool-stop"})
    @RequestMapping(value = "/tools/{toolId}/stop", method = RequestMethod.POST)
    public @ResponseBody String stopTool(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String toolId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // The permission check is READ_CONF, the same level as starting a tool.
        flowToolsService.stopTool(authCtx, projectKey, toolId);
        return "stopped";
    }

    /**
     * Actions doAction accepts for a PropagateSchemaTool; each constant maps to one tool method in
     * the switch there.
     */
    public static enum PropagateSchemaToolActionType {
        MARK_RECIPE_AS_OK, MARK_DATASET_AS_REBUILT
    }

    /**
     * Body of a doAction request, parsed from JSON; for example
     * {"type":"MARK_DATASET_AS_REBUILT","name":"orders"} leads to
     * markDatasetAsBeingRebuilt("orders").
     */
    public static class PropagateSchemaToolAction {
        /**
         * Left null when the JSON has no type, a case doAction rejects before its switch.
         */
        public PropagateSchemaToolActionType type;
        public String name;
        /**
         * Read only for MARK_RECIPE_AS_OK, where it picks between the after-update marking and the
         * forced marking.
         */
        public boolean updated;
    }

    /**
     * Applies one action to a running tool and returns the tool's fresh state; only
     * PropagateSchemaTool sessions accept actions.
     */
    @AuditedCall(value={"msgType", "project-flow-tool-action"})
    @RequestMapping(value = "/tools/{toolId}/action", method = RequestMethod.PUT)
    public @ResponseBody FlowState doAction(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String toolId,
            @RequestBody JsonObject actionObj) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        AbstractFlowTool th = flowToolsService.getHandler(authCtx, projectKey, toolId);

        // Any other tool type falls through to the IllegalArgumentException at the end.
        if (th instanceof PropagateSchemaTool) {
            PropagateSchemaTool tool = (PropagateSchemaTool) th;
            // The raw JsonObject is converted here, after the tool type is known, because its
            // shape depends on the tool.
            PropagateSchemaToolAction action = JSON.parse(actionObj, PropagateSchemaToolAction.class);
            // A switch on a null enum throws NullPointerException, so a missing type is turned
            // into a clearer IllegalArgumentException first.
            if (action.type == null) {
                throw new IllegalArgumentException("Propagate schema action type not specified");
            }
            // There is no default branch; every constant of PropagateSchemaToolActionType is
            // handled.
            switch(action.type) {
                case MARK_RECIPE_AS_OK:
                    // updated=true calls markRecipeAsOKAfterUpdate(name); updated=false calls
                    // forceMarkRecipeOK(name, false).
                    if (action.updated) {
                        tool.markRecipeAsOKAfterUpdate(action.name);
                    }
                    else {
                        tool.forceMarkRecipeOK(action.name, false);
                    }
                    break;
                case MARK_DATASET_AS_REBUILT:
                    tool.markDatasetAsBeingRebuilt(action.name);
                    break;
            }
            // The state is rebuilt with empty options so the caller sees the effect of the action
            // in the same response.
            return th.getFlowState(new JsonObject());
        }

        // The message names the handler's simple class name, so the caller can see which tool
        // refused the action.
        throw new IllegalArgumentException("No action possible on tool of type " + th.getClass().getSimpleName());
    }

    /**
     * Options shared by both propagate-schema endpoints; each collection starts empty and
     * autoRebuild starts false, which are the values used when the body does not set them.
     */
    public static class PropagateSchemaAutomaticallyOptions {
        // Options for the update of the recipes
        public JsonObject recipeUpdateOptions = new JsonObject();
        // A map of dimension name to default value
        public Map<String, String> defaultPartitionValuesByDimension = new HashMap<>();
        // A map of computable to partition spec
        public Map<String, String> partitionsByComputable = new HashMap<>();
        // Recipe names that will be excluded from the propagation
        public Set<String> excludedRecipes = Sets.newHashSet();
        // Recipes that should be marked as OK
        public Set<String> markAsOkRecipes = Sets.newHashSet();
        // Whether to automatically rebuild
        public boolean autoRebuild;
    }
    /**
     * Body of the multi-source propagate endpoint: the starting points of the propagation plus the
     * options that apply to all of them.
     */
    public static class PropagateSchemaAutomaticallyPayload {
        public PropagateSchemaAutomaticallyOptions options;
        /**
         * Each AnyLoc is one starting point; the list is passed to AutoSchemaPropagation as is.
         */
        public List<AnyLoc> sources = new ArrayList<>();
    }

    /**
     * Propagates the schema of one dataset downstream and returns a future of InfoMessages; it
     * needs WRITE_CONF, unlike the tool endpoints.
     */
    @AuditedCall(value={"msgType", "project-flow-tool-propagate-schema"})
    @RequestMapping(value = "/tools/propagate-schema/{datasetName}", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<InfoMessages> propagateAutomaticallyFromDataset(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String datasetName,
            @RequestBody PropagateSchemaAutomaticallyOptions options) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // The single dataset is wrapped into a one-element list so the same AutoSchemaPropagation
        // constructor serves both propagate endpoints.
        AnyLoc loc = new AnyLoc(projectKey, datasetName);
        AutoSchemaPropagation propagation = new AutoSchemaPropagation(authCtx, projectKey,
                Lists.newArrayList(loc), options.recipeUpdateOptions, options.excludedRecipes, options.defaultPartitionValuesByDimension,
                options.partitionsByComputable, options.markAsOkRecipes);
        // autoRebuild is passed to propagateAsync rather than to the constructor, together with
        // the other options.
        return propagation.propagateAsync(options.autoRebuild);
    }

    /**
     * Same as the single-dataset endpoint, but the sources come from the payload, so several
     * datasets or other items can start the same propagation.
     */
    @AuditedCall(value={"msgType", "project-flow-tool-propagate-schema"})
    @RequestMapping(value = "/tools/propagate-schema/", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<InfoMessages> propagateAutomatically(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @RequestBody PropagateSchemaAutomaticallyPayload payload) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // All option fields are read from payload.options, so the body must carry an options
        // object as well as sources.
        AutoSchemaPropagation propagation = new AutoSchemaPropagation(authCtx, projectKey,
                payload.sources, payload.options.recipeUpdateOptions, payload.options.excludedRecipes, payload.options.defaultPartitionValuesByDimension,
                payload.options.partitionsByComputable, payload.options.markAsOkRecipes);
        return propagation.propagateAsync(payload.options.autoRebuild);
    }

    /**
     * Node kinds in the serialized graph; RUNNABLE_ values are recipes and tasks, COMPUTABLE_
     * values are items they read or produce.
     */
    public static enum SerializedFlowGraphNodeType {
        RUNNABLE_RECIPE, RUNNABLE_LABELING_TASK, RUNNABLE_IMPLICIT_RECIPE, COMPUTABLE_DATASET, COMPUTABLE_SAVED_MODEL, COMPUTABLE_MODEL_EVALUATION_STORE, COMPUTABLE_RETRIEVABLE_KNOWLEDGE, COMPUTABLE_FOLDER, COMPUTABLE_STREAMING_ENDPOINT;

        /**
         * Maps a node kind to its tagging type; both recipe kinds map to RECIPE, so a tag lookup
         * cannot tell a recipe from an implicit recipe.
         */
        public TaggableType toTaggableType() {
            switch(this) {
                case COMPUTABLE_DATASET:
                    return TaggableType.DATASET;
                case COMPUTABLE_FOLDER:
                    return TaggableType.MANAGED_FOLDER;
                case COMPUTABLE_RETRIEVABLE_KNOWLEDGE:
                    return TaggableType.RETRIEVABLE_KNOWLEDGE;
                case COMPUTABLE_SAVED_MODEL:
                    return TaggableType.SAVED_MODEL;
                case COMPUTABLE_MODEL_EVALUATION_STORE:
                    return TaggableType.MODEL_EVALUATION_STORE;
                case RUNNABLE_RECIPE:
                case RUNNABLE_IMPLICIT_RECIPE:
                    return TaggableType.RECIPE;
                case RUNNABLE_LABELING_TASK:
                    return TaggableType.LABELING_TASK;
                case COMPUTABLE_STREAMING_ENDPOINT:
                    return TaggableType.STREAMING_ENDPOINT;
                // Every current constant has its own case, so null comes back only for a constant
                // added without a matching case.
                default:
                    return null;
            }
        }
    }

    /**
     * Serializable view of a FlowGraph: one set of refs per node kind, plus a map from ref to
     * node; T and FG let a subclass use its own node and graph types.
     */
    public static class SerializedFlowGraph<T extends SerializedFlowGraphNode, FG extends FlowGraph> {
        public Set<String> recipes = new HashSet<>();
        public Set<String> labelingTasks = new HashSet<>();
        public Set<String> knowledgeBanks = new HashSet<>();
        public Set<String> implicitRecipes = new HashSet<>();
        public Map<String, T> nodes = new HashMap<>();
        public Set<String> datasets = new HashSet<>();
        public Set<String> folders = new HashSet<>();
        public Set<String> models = new HashSet<>();
        public Set<String> stores = new HashSet<>();
        public Set<String> evaluationStores = new HashSet<>();
        public Set<String> streamingEndpoints = new HashSet<>();

        SerializedFlowGraph() {
        }

        /**
         * Walks each collection of the graph in a fixed order, adding each ref to its kind's set
         * and the node built by get to nodes. Since nodes is keyed by ref, if two items share a
         * ref, the one put later replaces the earlier one.
         */
        public SerializedFlowGraph(FG graph, String projectKey) {
            // Recipes are the only kind whose node also gets a subType, taken from the recipe
            // model's type.
            for (FlowRecipe recipe : graph.recipes) {
                recipes.add(recipe.getRef(projectKey));
                T recipeNode = get(recipe, projectKey, SerializedFlowGraphNodeType.RUNNABLE_RECIPE, graph);
                // Set after get returns, so get does not need to know about recipe models; other
                // node kinds keep subType null.
                recipeNode.subType = recipe.getModel().type;
                nodes.put(recipe.getRef(projectKey), recipeNode);
            }
            for (FlowLabelingTask labelingTask : graph.labelingTasks) {
                labelingTasks.add(labelingTask.getRef(projectKey));
                nodes.put(labelingTask.getRef(projectKey), get(labelingTask, projectKey, SerializedFlowGraphNodeType.RUNNABLE_LABELING_TASK, graph));
            }
            for (FlowRetrievableKnowledge kb : graph.retrievableKnowledges.values()) {
                knowledgeBanks.add(kb.getRef(projectKey));
                nodes.put(kb.getRef(projectKey), get(kb, projectKey, SerializedFlowGraphNodeType.COMPUTABLE_RETRIEVABLE_KNOWLEDGE, graph));
            }
            for (FlowImplicitRecipe irecipe : graph.implicitRecipes) {
                implicitRecipes.add(irecipe.getRef(projectKey));
                nodes.put(irecipe.getRef(projectKey), get(irecipe, projectKey, SerializedFlowGraphNodeType.RUNNABLE_IMPLICIT_RECIPE, graph));
            }
            for (FlowDataset computable : graph.datasets.values()) {
                datasets.add(computable.getRef(projectKey));
                nodes.put(computable.getRef(projectKey), get(computable, projectKey, SerializedFlowGraphNodeType.COMPUTABLE_DATASET, graph));
            }
            for (FlowSavedModel computable : graph.models.values()) {
                models.add(computable.getRef(projectKey));
                nodes.put(computable.getRef(projectKey), get(computable, projectKey, SerializedFlowGraphNodeType.COMPUTABLE_SAVED_MODEL, graph));
            }
            // Evaluation store refs go into both stores and evaluationStores, so the two sets
            // always hold the same refs.
            for (FlowModelEvaluationStore computable : graph.evaluationStores.values()) {
                stores.add(computable.getRef(projectKey));
                evaluationStores.add(computable.getRef(projectKey));
                nodes.put(computable.getRef(projectKey), get(computable, projectKey, SerializedFlowGraphNodeType.COMPUTABLE_MODEL_EVALUATION_STORE, graph));
            }
            for (FlowManagedFolder computable : graph.folders.values()) {
                folders.add(computable.getRef(projectKey));
                nodes.put(computable.getRef(projectKey), get(computable, projectKey, SerializedFlowGraphNodeType.COMPUTABLE_FOLDER, graph));
            }

            for (FlowStreamingEndpoint computable : graph.streamingEndpoints.values()) {
                streamingEndpoints.add(computable.getRef(projectKey));
                nodes.put(computable.getRef(projectKey), get(computable, projectKey, SerializedFlowGraphNodeType.COMPUTABLE_STREAMING_ENDPOINT, graph));
            }
        }

        /**
         * Factory hook for nodes; this version ignores graph and builds a plain
         * SerializedFlowGraphNode, and a subclass can override it to build another node type from
         * the graph.
         */
        public T get(GraphNode graphNode, String projectKey, SerializedFlowGraphNodeType type, FG graph) {
            return (T) new SerializedFlowGraphNode(graphNode, projectKey, type);
        }
    }

    /**
     * One graph node in JSON form: kind, optional subType, a display ref, the full id, and the
     * refs of its neighbours.
     */
    public static class SerializedFlowGraphNode {
        public SerializedFlowGraphNodeType type;
        public String subType;
        public String ref;
        public String fullId;

        SerializedFlowGraphNode() {
        }

        /**
         * Field initializers run before a constructor body whatever their place in the class, so
         * predecessors and successors are already empty lists when the loops below add to them.
         */
        SerializedFlowGraphNode(GraphNode internalNode, String contextProjectKey, SerializedFlowGraphNodeType type) {
            // The full id is resolved to an AnyLoc, and getSmartName presents it relative to
            // contextProjectKey.
            ref = AnyLoc.resolveFull(internalNode.getFullId()).getSmartName(contextProjectKey);
            fullId = internalNode.getFullId();
            this.type = type;
            // Neighbours are stored as refs relative to contextProjectKey, in the order the node
            // returns them.
            for (GraphNode snode : internalNode.getSuccessors())
                successors.add(snode.getRef(contextProjectKey));
            for (GraphNode snode : internalNode.getPredecessors())
                predecessors.add(snode.getRef(contextProjectKey));
        }

        /**
         * Protected rather than public, unlike the other fields of this class.
         */
        protected List<String> predecessors = new ArrayList<>();
        protected List<String> successors = new ArrayList<>();
    }

    /**
     * Returns the whole project flow as a SerializedFlowGraph; only READ_CONF is needed.
     */
    @AuditedCall(value={"msgType", "project-flow-get-graph"})
    @RequestMapping(value = "/graph", method = RequestMethod.GET)
    public @ResponseBody SerializedFlowGraph getGraph(
            HttpServletRequest req,
            @PathVariable String projectKey
    ) throws Exception {
        FlowGraph graph;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // The graph is fetched inside the read transaction, together with the permission
            // check.
            graph = flowGraphService.getProjectGraphUnsafe(projectKey);
        }
        // Serialization happens after the transaction closes and uses the graph object fetched
        // inside it.
        return new SerializedFlowGraph(graph, projectKey);
    }

    /**
     * Generates flow documentation from the default template and writes the generateDocument
     * result to the response as JSON.
     */
    @AuditedCall(value={"msgType", "flow-document-generation", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/documentation/generate", method = RequestMethod.POST)
    public void generateDocumentation(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey
    ) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService
                    .getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // The default template is a file; its path is opened as an input stream for
        // generateDocument.
        java.io.File template = flowDocumentGenerationService.getDefaultTemplate();
        writeJSON(resp, flowDocumentGenerationService.generateDocument(authCtx, projectKey, Files.newInputStream(template.toPath())));
    }

    /**
     * Same generation, but the template is the uploaded multipart file named "file", streamed
     * without being saved first.
     */
    @AuditedCall(value = {"msgType", "flow-document-generation", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/documentation/generate-with-template", method = RequestMethod.POST)
    public void generateDocumentation(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @RequestParam("file") MultipartFile customTemplate) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService
                    .getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // The cast to DSSAuthCtx above throws ClassCastException if the request resolves to
        // another AuthCtx type; the same holds in the other two generation endpoints.
        writeJSON(resp, flowDocumentGenerationService.generateDocument(authCtx, projectKey, customTemplate.getInputStream()));
    }

    /**
     * Same generation, with the template read from a project folder at the given path through
     * getTemplate.
     */
    @AuditedCall(value = {"msgType", "flow-document-generation", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/documentation/generate-with-template-in-folder", method = RequestMethod.POST)
    public void generateDocumentation(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @RequestParam String folderId,
            @RequestParam String path) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService
                    .getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // getTemplate also receives authCtx, and its first argument is false here.
        java.io.File template = flowDocumentGenerationService.getTemplate(false, projectKey, folderId, path, authCtx);
        writeJSON(resp, flowDocumentGenerationService.generateDocument(authCtx, projectKey, Files.newInputStream(template.toPath())));
    }

    /**
     * Streams a generated document back as a DOCX download, found by the exportId a generation
     * call produced.
     */
    @AuditedCall(value = {"msgType", "flow-document-download", "projectKey", "${projectKey}", "exportId", "${exportId}"})
    @RequestMapping(value = "/documentation/generated/{exportId}", method = RequestMethod.GET)
    public void downloadDocumentation(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String exportId
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService
                    .getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        java.io.File flowDocumentation = flowDocumentGenerationService.getFdgFile(exportId);
        // A null from getFdgFile becomes a NotFoundException naming the exportId, so nothing is
        // written to the response.
        if (flowDocumentation == null) {
            throw new NotFoundException("Flow Documentation with id '" + exportId + "' doesn't exist or hasn't finished exporting");
        }
        // The file is handed to MDGFileUtil, which writes it to the response as a DOCX download.
        MDGFileUtil.sendDocxDownload(flowDocumentation, resp);
    }

    /**
     * Static logger for this controller, created under the "dku.api.projects.flow" category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.api.projects.flow");

}
