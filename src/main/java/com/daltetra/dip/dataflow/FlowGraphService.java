package com.daltetra.dip.dataflow;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * Builds the flow graphs of projects in the thread's transaction. A graph is kept for the rest of
 * the transaction that built it (which sees one state of the config), until a change of datasets
 * in that transaction drops it.
 */
@Service
public class FlowGraphService {
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ProjectsService projectsService;

    private final Map<Transaction, Map<String, FlowGraph>> cache = Collections.synchronizedMap(new WeakHashMap<>());

    public FlowGraph getProjectGraphUnsafe(String projectKey) {
        return cache.computeIfAbsent(TransactionContext.retrieve(), t -> new ConcurrentHashMap<>()).computeIfAbsent(projectKey, this::build);
    }

    /** Drops the transaction's graphs, all of them: the foreign datasets of other projects may come from this one. */
    public void invalidateCache(String projectKey) {
        cache.remove(TransactionContext.retrieve());
    }

    private FlowGraph build(String projectKey) {
        FlowGraph g = new FlowGraph(projectKey);
        g.localDatasets.addAll(datasetsDAO.listUnsafe(projectKey));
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
}
