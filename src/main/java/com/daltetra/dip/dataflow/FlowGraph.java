/*
 * Holds a flow as plain collections. Runnables are kept in lists, and computables in one
 * insertion-ordered map per kind, keyed by "KEY.id". FlowGraphService fills it: it puts the
 * computables first, then the recipes, linking each recipe to the computables it reads and writes.
 * The typed getters, getComputable and getNodes read the same maps. addNode routes a node to the
 * collection of its kind.
 */
package com.daltetra.dip.dataflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.graph.FlowComputable;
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

/**
 * A flow: its recipes and the computables they read and write, computables keyed by full id
 * ({@code KEY.id}); the datasets of the project, and the datasets of other projects shared to it.
 */
public class FlowGraph {
    public final String projectKey;
    /**
     * Holds the serialized records of the project's datasets, next to their graph nodes in
     * datasets.
     */
    public final List<SerializedDataset> localDatasets = new ArrayList<>();
    /**
     * Holds the datasets of other projects shared to this one. They have no graph nodes here.
     */
    public final List<SerializedDataset> foreignDatasets = new ArrayList<>();

    public final List<FlowRecipe> recipes = new ArrayList<>();
    public final List<FlowLabelingTask> labelingTasks = new ArrayList<>();
    public final List<FlowImplicitRecipe> implicitRecipes = new ArrayList<>();
    /**
     * LinkedHashMap keeps the order in which nodes were added, and getNodes returns them in that
     * order.
     */
    public final Map<String, FlowDataset> datasets = new LinkedHashMap<>();
    public final Map<String, FlowSavedModel> models = new LinkedHashMap<>();
    public final Map<String, FlowModelEvaluationStore> evaluationStores = new LinkedHashMap<>();
    public final Map<String, FlowManagedFolder> folders = new LinkedHashMap<>();
    public final Map<String, FlowStreamingEndpoint> streamingEndpoints = new LinkedHashMap<>();
    public final Map<String, FlowRetrievableKnowledge> retrievableKnowledges = new LinkedHashMap<>();

    public FlowGraph(String projectKey) {
        this.projectKey = projectKey;
    }

    public FlowDataset getDataset(String projectKey, String name) {
        // The key is built as project key, a dot, then the name. For example, ("P", "orders")
        // looks up "P.orders".
        return datasets.get(projectKey + "." + name);
    }

    public FlowSavedModel getModel(String projectKey, String id) {
        return models.get(projectKey + "." + id);
    }

    public FlowModelEvaluationStore getEvaluationStore(String projectKey, String id) {
        return evaluationStores.get(projectKey + "." + id);
    }

    public FlowManagedFolder getFolder(String projectKey, String id) {
        return folders.get(projectKey + "." + id);
    }

    public FlowStreamingEndpoint getStreamingEndpoint(String projectKey, String id) {
        return streamingEndpoints.get(projectKey + "." + id);
    }

    public FlowRecipe getRecipe(String projectKey, String name) {
        // Scans the recipes in order and returns the first one with both the project key and the
        // name, or null.
        return recipes.stream().filter(r -> r.getProjectKey().equals(projectKey) && r.getName().equals(name)).findFirst().orElse(null);
    }

    /** All the nodes: runnables, then computables. */
    public List<GraphNode> getNodes() {
        // The list is a new one on each call, so changes to it do not touch the graph.
        List<GraphNode> ret = new ArrayList<>(recipes);
        ret.addAll(labelingTasks);
        ret.addAll(implicitRecipes);
        for (Map<String, ? extends FlowComputable> m : List.of(datasets, models, evaluationStores, folders, streamingEndpoints, retrievableKnowledges)) {
            ret.addAll(m.values());
        }
        return ret;
    }

    /** Adds a node of another graph to this one, in the collection of its kind. */
    protected void addNode(GraphNode n) {
        // Runnables are appended to lists, so adding one twice gives a duplicate. Computables
        // replace any node with the same full id. A node of any other type is ignored.
        if (n instanceof FlowRecipe r) recipes.add(r);
        else if (n instanceof FlowLabelingTask lt) labelingTasks.add(lt);
        else if (n instanceof FlowImplicitRecipe ir) implicitRecipes.add(ir);
        else if (n instanceof FlowDataset d) datasets.put(d.getFullId(), d);
        else if (n instanceof FlowSavedModel sm) models.put(sm.getFullId(), sm);
        else if (n instanceof FlowModelEvaluationStore mes) evaluationStores.put(mes.getFullId(), mes);
        else if (n instanceof FlowManagedFolder mf) folders.put(mf.getFullId(), mf);
        else if (n instanceof FlowStreamingEndpoint se) streamingEndpoints.put(se.getFullId(), se);
        else if (n instanceof FlowRetrievableKnowledge rk) retrievableKnowledges.put(rk.getFullId(), rk);
    }

    /** Any computable, by its full id; null when the flow has none. */
    public FlowComputable getComputable(String fullId) {
        // The maps are searched in a fixed order, datasets first, and the first hit wins.
        for (Map<String, ? extends FlowComputable> m : List.of(datasets, models, evaluationStores, folders, streamingEndpoints, retrievableKnowledges)) {
            FlowComputable c = m.get(fullId);
            if (c != null) return c;
        }
        return null;
    }
}
