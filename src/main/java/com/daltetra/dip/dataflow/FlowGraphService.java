/*
 * Builds flow graphs from the DAOs and caches them per transaction and project key. For a project,
 * build first adds its own computables. It then adds its recipes, linked to the computables they
 * read and write, creating nodes for objects of other projects as refs point to them. Last, it
 * collects the datasets that other projects expose to this one. The global graph is made fresh on
 * each call and spans every project. It adds all datasets first, then, when asked, the recipes.
 */
package com.daltetra.dip.dataflow;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRetrievableKnowledge;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

/**
 * Builds the flow graphs of projects in the thread's transaction. A graph is kept for the rest of
 * the transaction that built it (which sees one state of the config), until a change of flow objects
 * in that transaction drops it.
 */
@Service
public class FlowGraphService {
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private ProjectsService projectsService;
    @Autowired private ZonesDAO zonesDAO;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    /**
     * The WeakHashMap lets a transaction that is no longer referenced drop out together with its
     * graphs. It is not thread-safe alone, hence the synchronized wrapper. The inner
     * ConcurrentHashMap holds the graphs of one transaction by project key.
     */
    private final Map<Transaction, Map<String, ProjectFlowGraph>> cache = Collections.synchronizedMap(new WeakHashMap<>());

    public ProjectFlowGraph getProjectGraphUnsafe(String projectKey) {
        // A graph is built once per transaction and project. ConcurrentHashMap.computeIfAbsent
        // runs build at most once per key, and other callers for that key wait for its result.
        return cache.computeIfAbsent(TransactionContext.retrieve(), t -> new ConcurrentHashMap<>()).computeIfAbsent(projectKey, this::build);
    }

    /** The project's graph, with its zones when asked. */
    public ProjectFlowGraph getProjectGraph(String projectKey, boolean withZones) {
        ProjectFlowGraph g = getProjectGraphUnsafe(projectKey);
        // Locking on the graph keeps two threads from loading the zones into the same shared graph
        // at once.
        synchronized (g) {
            if (withZones && !g.hasZones()) g.setZones(zonesDAO.listUnsafe(projectKey));
        }
        return g;
    }

    /** Drops the graphs of every transaction. */
    public void invalidateCache() {
        cache.clear();
    }

    /**
     * Drops the transaction's graphs, all of them: the foreign datasets of other projects may come from this one.
     * Out of a transaction (after a commit), drops those of every transaction.
     */
    public void invalidateCache(String projectKey) {
        // Within a transaction, only that transaction's graphs are dropped. Any project's graph
        // may hold foreign datasets from the changed project, so all of them go.
        if (TransactionContext.hasAttachedTransaction()) {
            cache.remove(TransactionContext.retrieve());
        } else {
            invalidateCache();
        }
    }

    private ProjectFlowGraph build(String projectKey) {
        ProjectFlowGraph g = new ProjectFlowGraph(projectKey);
        for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
            g.localDatasets.add(sd);
            // Datasets are keyed by their record's projectKey, while their AnyLoc uses the
            // requested key.
            g.datasets.put(sd.projectKey + "." + sd.name, new FlowDataset(new AnyLoc(projectKey, sd.name)));
        }
        // Each kind is keyed as project key, a dot, then id, the form getComputable and computable
        // look up.
        managedFolderDAO.listUnsafe(projectKey).forEach(mf -> g.folders.put(projectKey + "." + mf.id, new FlowManagedFolder(new AnyLoc(projectKey, mf.id))));
        savedModelsDAO.listUnsafe(projectKey).forEach(sm -> g.models.put(projectKey + "." + sm.id, new FlowSavedModel(new AnyLoc(projectKey, sm.id))));
        modelEvaluationStoresDAO.listUnsafe(projectKey).forEach(mes -> g.evaluationStores.put(projectKey + "." + mes.id, new FlowModelEvaluationStore(mes)));
        streamingEndpointsDAO.listUnsafe(projectKey).forEach(se -> g.streamingEndpoints.put(projectKey + "." + se.id, new FlowStreamingEndpoint(new AnyLoc(projectKey, se.id))));
        retrievableKnowledgeDAO.listUnsafe(projectKey).forEach(rk -> g.retrievableKnowledges.put(projectKey + "." + rk.id, new FlowRetrievableKnowledge(new AnyLoc(projectKey, rk.id))));
        // Recipes come after all local computables, so a ref to a local object finds its node
        // instead of probing the DAOs.
        for (SerializedRecipe r : recipesDAO.listUnsafe(projectKey)) {
            FlowRecipe fr = new FlowRecipe(r);
            g.recipes.add(fr);
            for (SerializedRecipe.RecipeInput in : r.getFlatInputs()) {
                // Inputs link from the computable to the recipe, and outputs link from the recipe
                // to the computable. A ref to an object that no DAO finds gets no edge.
                FlowComputable c = computable(g, AnyLoc.resolveSmart(projectKey, in.ref));
                if (c != null) GraphNode.link(c, fr);
            }
            for (SerializedRecipe.RecipeOutput out : r.getFlatOutputs()) {
                FlowComputable c = computable(g, AnyLoc.resolveSmart(projectKey, out.ref));
                if (c != null) GraphNode.link(fr, c);
            }
        }
        // The datasets of other projects come into foreignDatasets when they are exposed with a
        // rule targeting this project. Projects or datasets that no longer exist are skipped.
        for (String other : projectsService.listKeys()) {
            if (other.equals(projectKey)) continue;
            SerializedProject p = projectsService.getOrNullUnsafe(other);
            if (p == null) continue;
            for (ExposedObject eo : p.exposedObjects.objects) {
                if (eo.type != ITaggingService.TaggableType.DATASET) continue;
                if (eo.rules.stream().noneMatch(r -> projectKey.equals(r.targetProject))) continue;
                SerializedDataset sd = datasetsDAO.getOrNullUnsafe(other, eo.localName);
                if (sd != null) g.foreignDatasets.add(sd);
            }
        }
        return g;
    }

    /** As {@link #getGlobalGraphUnsafe}: read in the thread's transaction, which must be open. */
    public FlowGraph getGlobalGraph(boolean withRecipes) {
        // The result is not used. The call is made only for what retrieve does about the thread's
        // transaction before any reading.
        TransactionContext.retrieve();
        return getGlobalGraphUnsafe(withRecipes);
    }

    /** One graph of the datasets of every project, and, when asked, of the recipes linking them (across projects too). */
    public FlowGraph getGlobalGraphUnsafe(boolean withRecipes) {
        // A null project key marks a graph that spans all projects.
        FlowGraph g = new FlowGraph(null);
        List<String> projectKeys = projectsService.listKeys();
        for (String projectKey : projectKeys) {
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                g.localDatasets.add(sd);
                g.datasets.put(projectKey + "." + sd.name, new FlowDataset(new AnyLoc(projectKey, sd.name)));
            }
        }
        // Without recipes, the graph has datasets and no edges.
        if (!withRecipes) return g;
        // Recipes are added in a second pass, after every project's datasets, so cross-project
        // refs to datasets find existing nodes.
        for (String projectKey : projectKeys) {
            for (SerializedRecipe r : recipesDAO.listUnsafe(projectKey)) {
                FlowRecipe fr = new FlowRecipe(r);
                g.recipes.add(fr);
                for (SerializedRecipe.RecipeInput in : r.getFlatInputs()) {
                    FlowComputable c = computable(g, AnyLoc.resolveSmart(projectKey, in.ref));
                    if (c != null) GraphNode.link(c, fr);
                }
                for (SerializedRecipe.RecipeOutput out : r.getFlatOutputs()) {
                    FlowComputable c = computable(g, AnyLoc.resolveSmart(projectKey, out.ref));
                    if (c != null) GraphNode.link(fr, c);
                }
            }
        }
        return g;
    }

    /** The graph's node for the object, added when it is another project's; null when there is no such object. */
    private FlowComputable computable(FlowGraph g, AnyLoc loc) {
        // An object already in the graph is returned as it is, so each full id gets one node.
        FlowComputable c = g.getComputable(loc.getFullName());
        if (c != null) return c;
        String key = loc.getFullName();
        // The DAOs are probed in a fixed order: datasets, streaming endpoints, folders, saved
        // models, retrievable knowledge, then evaluation stores. The first one that finds the
        // object decides its kind.
        if (datasetsDAO.getOrNullUnsafe(loc.projectKey, loc.localId) != null) {
            return g.datasets.computeIfAbsent(key, k -> new FlowDataset(loc));
        } else if (streamingEndpointsDAO.getOrNullUnsafe(loc) != null) {
            return g.streamingEndpoints.computeIfAbsent(key, k -> new FlowStreamingEndpoint(loc));
        } else if (managedFolderDAO.getOrNullUnsafe(loc) != null) {
            return g.folders.computeIfAbsent(key, k -> new FlowManagedFolder(loc));
        } else if (savedModelsDAO.getOrNullUnsafe(loc) != null) {
            return g.models.computeIfAbsent(key, k -> new FlowSavedModel(loc));
        } else if (retrievableKnowledgeDAO.getOrNullUnsafe(loc) != null) {
            return g.retrievableKnowledges.computeIfAbsent(key, k -> new FlowRetrievableKnowledge(loc));
        }
        ModelEvaluationStore mes = modelEvaluationStoresDAO.getOrNullUnsafe(loc);
        // Returns null when no DAO knows the location, and the caller then adds no edge.
        return mes == null ? null : g.evaluationStores.computeIfAbsent(key, k -> new FlowModelEvaluationStore(mes));
    }
}
