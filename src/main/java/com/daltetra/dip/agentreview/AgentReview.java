package com.daltetra.dip.agentreview;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * An agent review of a project. Stored as {@code config/projects/<KEY>/agent_reviews/<id>.json}.
 */
public class AgentReview extends TaggableObjectsService.TaggableObject {
    public String projectKey;
    public String id;
    public String name;

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.AGENT_REVIEW;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name == null ? id : name;
    }
}
