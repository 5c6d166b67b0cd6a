package com.daltetra.dip.server.services;

import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * The projects of the instance, read in the thread's transaction.
 */
@Service
public class ProjectsService {
    static String paramsPath(String projectKey) {
        return "projects/" + projectKey + "/params.json";
    }

    /** The project, with no permission check; null if it does not exist. */
    public SerializedProject getOrNullUnsafe(String projectKey) {
        if (projectKey == null || projectKey.isEmpty() || projectKey.contains("/") || projectKey.contains("..")) return null;
        return TransactionContext.retrieve().readObjectUnsafe(paramsPath(projectKey), SerializedProject.class);
    }

    public SerializedProject getMandatoryUnsafe(String projectKey) {
        SerializedProject p = getOrNullUnsafe(projectKey);
        if (p == null) throw new NotFoundException("Project does not exist: " + projectKey);
        return p;
    }
}
