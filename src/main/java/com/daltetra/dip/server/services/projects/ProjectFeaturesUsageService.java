/*
 * Keeps in memory the last seen type of each dataset of each project, written by update. The
 * contents do not outlive the process.
 */
package com.daltetra.dip.server.services.projects;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedDataset;

/**
 * Which kinds of datasets each project uses, as last seen when its datasets were indexed; kept in
 * memory, like the catalog that fills it.
 */
@Service
public class ProjectFeaturesUsageService {
    /** By project key, the type of each dataset, by dataset name. */
    private final Map<String, Map<String, String>> datasetTypes = new ConcurrentHashMap<>();

    /** Records the dataset's type as the one the project uses for it. */
    public void update(String projectKey, SerializedDataset dataset) {
        // A dataset without a type leaves any type already recorded for that name in place.
        if (dataset.type == null) return;
        // computeIfAbsent creates a project's map atomically, so concurrent first updates share
        // one map. ConcurrentHashMap rejects null keys and values, so projectKey and dataset.name
        // must be non-null.
        datasetTypes.computeIfAbsent(projectKey, k -> new ConcurrentHashMap<>()).put(dataset.name, dataset.type);
    }
}
