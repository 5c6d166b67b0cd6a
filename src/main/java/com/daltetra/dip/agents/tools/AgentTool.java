package com.daltetra.dip.agents.tools;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * An agent tool of a project. Stored as {@code config/projects/<KEY>/agent_tools/<id>.json}.
 */
public class AgentTool extends TaggableObjectsService.TaggableObject {
    public String projectKey;
    public String id;
    public String name;
    /** The kind of tool (e.g. VectorStoreSearch, DatasetRowLookup). */
    public String type;

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.AGENT_TOOL;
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
