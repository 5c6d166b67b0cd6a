/*
 * Carries, under the name discussion-close, the project key, type and id of the object whose
 * discussion closed, plus a workspace key. All four fields are public and mutable, stored by the
 * constructor without any check.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.services.ITaggingService;

/**
 * A discussion of an object closed.
 */
public class DiscussionClosedEvent extends BackendEvent {
    public String projectKey;
    public ITaggingService.TaggableType objectType;
    public String objectId;
    public String workspaceKey;

    public DiscussionClosedEvent(String projectKey, ITaggingService.TaggableType objectType, String objectId, String workspaceKey) {
        super("discussion-close");
        this.projectKey = projectKey;
        this.objectType = objectType;
        this.objectId = objectId;
        this.workspaceKey = workspaceKey;
    }
}
