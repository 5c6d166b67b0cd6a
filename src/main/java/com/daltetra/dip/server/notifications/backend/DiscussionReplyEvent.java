/*
 * Published as discussion-reply. Listeners find the object through projectKey, objectType and
 * objectId, with workspaceKey alongside; the constructor assigns all four unchecked to public
 * fields.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.services.ITaggingService;

/**
 * A discussion of an object replied to.
 */
public class DiscussionReplyEvent extends BackendEvent {
    public String projectKey;
    public ITaggingService.TaggableType objectType;
    public String objectId;
    public String workspaceKey;

    public DiscussionReplyEvent(String projectKey, ITaggingService.TaggableType objectType, String objectId, String workspaceKey) {
        super("discussion-reply");
        this.projectKey = projectKey;
        this.objectType = objectType;
        this.objectId = objectId;
        this.workspaceKey = workspaceKey;
    }
}
