/*
 * Read-only entry point that passes project lookups on to ProjectsService, for callers that need a
 * project with no permission check.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.SerializedProject;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads projects as stored, for callers that check rights themselves; the projects are those of
 * {@link ProjectsService}, read in the thread's transaction.
 */
@Service
public class ProjectsDAO {
    @Autowired
    private ProjectsService projectsService;

    /** The project, with no permission check; null if it does not exist. */
    public SerializedProject getOrNullUnsafe(String projectKey) throws IOException {
        // Follows the service's rules: a missing project or a malformed key gives null.
        return projectsService.getOrNullUnsafe(projectKey);
    }
}
