/*
 * Published as discussion-update. It holds the same project key, object type, object id and
 * workspace key as its sibling discussion events, in public fields set unchecked by the
 * constructor.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.services.ITaggingService;

/**
 * A discussion of an object updated.
 */
public class DiscussionUpdateEvent extends BackendEvent {
    public String projectKey;
    public ITaggingService.TaggableType objectType;
    public String objectId;
    public String workspaceKey;

    public DiscussionUpdateEvent(String projectKey, ITaggingService.TaggableType objectType, String objectId, String workspaceKey) {
        super("discussion-update");
        this.projectKey = projectKey;
        this.objectType = objectType;
        this.objectId = objectId;
        this.workspaceKey = workspaceKey;
    }
}
