/*
 * Keeps, for each object, a map from discussion id to a closed flag. Both levels are concurrent
 * maps, so several threads can record flags without extra locking.
 */
package com.daltetra.dip.discussions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * In memory, whether the discussions of each object are closed, as last reported by the
 * discussions API.
 */
@Service
public class DiscussionsCacheService {
    private final Map<String, Map<String, Boolean>> closedByObject = new ConcurrentHashMap<>();

    private static String key(TaggableObjectsService.TaggableObjectRef ref) {
        // Joins the project, workspace, type and id with '|'; a null part becomes the text "null".
        return ref.projectKey + "|" + ref.workspaceKey + "|" + ref.type + "|" + ref.id;
    }

    public void close_NT(TaggableObjectsService.TaggableObjectRef ref, String discussionId, boolean closed) {
        // A repeated call for the same discussion overwrites the earlier flag.
        closedByObject.computeIfAbsent(key(ref), k -> new ConcurrentHashMap<>()).put(discussionId, closed);
    }
}
