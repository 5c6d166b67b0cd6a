package com.daltetra.dip.dataflow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;

/**
 * Builds the flow graphs of projects in the thread's transaction, and keeps them until a change of
 * the project's datasets drops them.
 */
@Service
public class FlowGraphService {
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ProjectsService projectsService;

    private final Map<String, FlowGraph> cache = new ConcurrentHashMap<>();

    public FlowGraph getProjectGraphUnsafe(String projectKey) {
        return cache.computeIfAbsent(projectKey, this::build);
    }

    /** Drops every cached graph: the foreign datasets of other projects may come from this one. */
    public void invalidateCache(String projectKey) {
        cache.clear();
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
