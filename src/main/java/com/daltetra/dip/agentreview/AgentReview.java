/*
 * Holds one agent review as a taggable object: its identity, the agent it reviews, the traits to
 * judge, the judge settings, and who created and last changed it. The tagging service reads it
 * through the overridden getters.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

import java.util.ArrayList;
import java.util.List;

/**
 * A review of an agent of the project: the traits every answer of the agent should have, checked by a
 * judge LLM on the answers to the review's tests. Stored in the project's config
 * ({@code agent_reviews/<id>.json}); its tests, runs and results in the agent reviews database.
 */
public class AgentReview extends TaggableObjectsService.TaggableObject {
    public String id;
    public String projectKey;
    public String name;
    /** The agent under review: the id of an agent saved model of the project, queried as {@code agent:<id>}. */
    public String agentId;
    /**
     * On save, each trait with no id gets six random characters. Each run copies this list when it
     * starts.
     */
    public List<AgentReviewTrait> traits = new ArrayList<>();
    public Settings settings = new Settings();
    public String createdBy;
    public long createdOn;
    public String lastModifiedBy;
    public long lastModifiedOn;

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
        // A review with no name, which save allows, is shown by its id.
        return name == null ? id : name;
    }

    public static class Settings {
        /** The LLM (an LLM-mesh id) asked whether an answer has a trait. */
        public String judgeLLMId;
    }
}
