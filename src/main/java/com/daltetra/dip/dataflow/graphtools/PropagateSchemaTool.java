/*
 * Keeps a state for each node downstream of one source dataset, driven step by step by a user.
 * init records the source. Each update future checks every unchecked recipe whose producing
 * recipes are all OK, then returns a snapshot of the states. The user then applies updates and
 * calls the mark methods, which unblock the next update. All of this state lives in one map
 * guarded by the tool's lock, so marks and updates never interleave.
 */
package com.daltetra.dip.dataflow.graphtools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.recipes.RecipeSchemaService.RecipeSchemaCheckResult;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * Walks the flow downstream of a dataset whose schema changed, checking each recipe once the recipes
 * before it are OK: a recipe whose outputs' schemas are right is OK, else it needs an update, which the
 * user applies (then marks the recipe OK); recipes whose outputs are not computed wait for the user.
 */
public class PropagateSchemaTool extends AbstractFlowTool.FlowTool {
    public static final String TYPE = "PROPAGATE_SCHEMA";

    /**
     * On its check, a recipe goes from UNCHECKED to OK, NEEDS_UPDATE, UNCHECKABLE or FAILED. The
     * outputs of a recipe marked OK after an update become NEEDS_REBUILD, and then BEING_REBUILT
     * once marked so.
     */
    public static final String SOURCE = "SOURCE";
    public static final String UNCHECKED = "UNCHECKED";
    public static final String OK = "OK";
    public static final String NEEDS_UPDATE = "NEEDS_UPDATE";
    public static final String UNCHECKABLE = "UNCHECKABLE";
    public static final String FAILED = "FAILED";
    public static final String NEEDS_REBUILD = "NEEDS_REBUILD";
    public static final String BEING_REBUILT = "BEING_REBUILT";

    @Autowired private FlowGraphService flowGraphService;
    @Autowired private TransactionService transactionService;
    @Autowired private RecipeSchemaService recipeSchemaService;
    @Autowired private FutureService futureService;

    private String datasetName;
    private JsonObject recipeUpdateOptions;
    /**
     * Keyed by node reference as written from projectKey. The insertion order is the order in
     * which nodes were first reached, and getFlowState keeps it.
     */
    private final Map<String, NodeState> states = new LinkedHashMap<>();

    /** Options: {@code datasetName}, the source, and optional {@code recipeUpdateOptions}. */
    @Override
    public void init(AuthCtx authCtx, JsonObject options) {
        if (!options.has("datasetName")) throw new IllegalArgumentException("Missing 'datasetName', the source of the propagation");
        datasetName = options.get("datasetName").getAsString();
        recipeUpdateOptions = options.has("recipeUpdateOptions") ? options.getAsJsonObject("recipeUpdateOptions") : new JsonObject();
        try (Transaction t = transactionService.beginRead()) {
            if (flowGraphService.getProjectGraphUnsafe(projectKey).getDataset(projectKey, datasetName) == null) {
                throw new NotFoundException("Dataset does not exist: " + projectKey + "." + datasetName);
            }
        }
        states.put(datasetName, new NodeState(SOURCE));
    }

    @Override
    public FutureResponse<FlowState> getUpdateFuture(AuthCtx authCtx, JsonObject options) throws Exception {
        // The update and then the snapshot both run on the future thread.
        return futureService.runFuture(new SimpleFutureThread<FlowState>(authCtx) {
            @Override
            protected FlowState compute() throws Exception {
                update(authCtx);
                return getFlowState(options);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("propagateSchemaTool", "Check schemas downstream of " + projectKey + "." + datasetName);
            }
        }, 0, new TypeToken<FutureResponse<FlowState>>() {});
    }

    /** Checks each recipe downstream whose turn came, until none is left to check. */
    private synchronized void update(AuthCtx authCtx) throws Exception {
        boolean changed = true;
        // Each round reads the graph afresh and checks only what is ready. Another round runs only
        // when some recipe turned OK, because only OK producers let later recipes through.
        // Example: for source, R1, ds1, R2, round one checks R1. If R1 is OK, round two checks R2.
        // If R1 needs an update, the loop ends and R2 stays UNCHECKED.
        while (changed) {
            changed = false;
            List<FlowRecipe> checkable = new ArrayList<>();
            try (Transaction t = transactionService.beginRead()) {
                FlowGraph graph = flowGraphService.getProjectGraphUnsafe(projectKey);
                for (GraphNode n : downstream(graph)) {
                    // New nodes, datasets and recipes alike, start as UNCHECKED, and nodes already
                    // known keep their state.
                    if (!states.containsKey(n.getRef(projectKey))) states.put(n.getRef(projectKey), new NodeState(UNCHECKED));
                    if (n instanceof FlowRecipe r && UNCHECKED.equals(state(r)) && inputsSettled(r)) checkable.add(r);
                }
            }
            // Checks run after the read transaction has closed.
            for (FlowRecipe r : checkable) {
                RecipeSchemaCheckResult result = recipeSchemaService.checkRecipe(authCtx, projectKey, r.getName(), false, recipeUpdateOptions);
                // A fatal message gives FAILED even when the schemas were computed. Otherwise,
                // uncomputed schemas give UNCHECKABLE before any difference is considered.
                NodeState s = new NodeState(result.messages.anyFatal() ? FAILED : !result.computed ? UNCHECKABLE : result.anyDifferent() ? NEEDS_UPDATE : OK);
                // Only the message texts are kept, and the new state replaces the old one along
                // with its messages.
                result.messages.messages.forEach(m -> s.messages.add(m.message));
                states.put(r.getRef(projectKey), s);
                changed |= OK.equals(s.state);
            }
        }
    }

    /** The nodes reached from the source, in the order they are reached. */
    private List<GraphNode> downstream(FlowGraph graph) {
        List<GraphNode> ret = new ArrayList<>();
        FlowDataset source = graph.getDataset(projectKey, datasetName);
        // A source that is no longer in the flow gives an empty list, so update records nothing
        // new.
        if (source != null) ret.addAll(source.getSuccessors());
        // ret grows as it is scanned, which gives breadth-first order. The contains check and the
        // source check keep each node once and keep the source out, and that ends the scan.
        for (int i = 0; i < ret.size(); i++) {
            for (GraphNode s : ret.get(i).getSuccessors()) {
                if (!ret.contains(s) && s != source) ret.add(s);
            }
        }
        return ret;
    }

    /** A recipe's inputs are settled when none comes from a recipe downstream that is not OK yet. */
    private boolean inputsSettled(FlowRecipe r) {
        // Producers with no state are outside the walk and never block. A known producer in any
        // state other than OK, NEEDS_UPDATE included, holds the recipe back.
        for (GraphNode in : r.getPredecessors()) {
            for (GraphNode producer : in.getPredecessors()) {
                if (state(producer) != null && !OK.equals(state(producer))) return false;
            }
        }
        return true;
    }

    private String state(GraphNode n) {
        NodeState s = states.get(n.getRef(projectKey));
        return s == null ? null : s.state;
    }

    @Override
    public synchronized FlowState getFlowState(JsonObject options) {
        FlowState ret = new FlowState();
        ret.toolType = TYPE;
        // A new map holding the current entries; the NodeState objects in it are shared with the
        // tool, not copied.
        ret.nodes.putAll(states);
        return ret;
    }

    /** The user updated the recipe's outputs as it asked: the recipe is OK and its outputs need building. */
    public synchronized void markRecipeAsOKAfterUpdate(String recipeName) {
        // The lock is reentrant, so calling the other synchronized method keeps holding it
        // throughout.
        forceMarkRecipeOK(recipeName, true);
    }

    /** Marks the recipe OK as it is; with {@code outputsNeedRebuild}, its output datasets need building. */
    public synchronized void forceMarkRecipeOK(String recipeName, boolean outputsNeedRebuild) {
        // Looked up by the name as given, so only a recipe that an update has already reached can
        // be marked.
        NodeState s = states.get(recipeName);
        if (s == null) throw new NotFoundException("Recipe " + recipeName + " is not downstream of " + datasetName);
        // Replaces any earlier state and messages, so the next update lets the recipes that read
        // its outputs be checked.
        states.put(recipeName, new NodeState(OK));
        if (!outputsNeedRebuild) return;
        try (Transaction t = transactionService.beginRead()) {
            FlowRecipe r = flowGraphService.getProjectGraphUnsafe(projectKey).getRecipe(projectKey, recipeName);
            // Every output gets NEEDS_REBUILD, overwriting its state or adding one. A recipe that
            // is no longer in the flow leaves only its own OK state.
            if (r != null) r.getSuccessors().forEach(o -> states.put(o.getRef(projectKey), new NodeState(NEEDS_REBUILD)));
        }
    }

    public synchronized void markDatasetAsBeingRebuilt(String datasetName) {
        // Only a node that is already in the states map can be marked.
        if (!states.containsKey(datasetName)) throw new NotFoundException("Dataset " + datasetName + " is not downstream of " + this.datasetName);
        states.put(datasetName, new NodeState(BEING_REBUILT));
    }
}
