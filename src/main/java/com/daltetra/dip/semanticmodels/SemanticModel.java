/*
 * Carries a semantic model's project key, id and name and exposes them through the taggable-object
 * contract as type SEMANTIC_MODEL.
 */
package com.daltetra.dip.semanticmodels;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * A semantic model of a project. Stored as {@code config/projects/<KEY>/semantic_models/<id>.json}.
 */
public class SemanticModel extends TaggableObjectsService.TaggableObject {
    public String projectKey;
    public String id;
    public String name;

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.SEMANTIC_MODEL;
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
        // Falls back to the id when no name is set, so this is null only when both are.
        return name == null ? id : name;
    }
}
