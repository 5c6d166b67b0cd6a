/*
 * Holds the stored settings of one agent tool and exposes them to the tagging service as a
 * taggable object of type AGENT_TOOL. The tool is keyed by project key and id, and its name is the
 * display name. params holds type-specific settings, which the AgentToolMeta of the type reads.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.google.gson.JsonObject;

/**
 * An agent tool of a project, stored as {@code config/projects/<KEY>/agent-tools/<id>.json}: its type
 * (see {@link AgentToolsRegistry}) and the settings of that type.
 */
public class AgentTool extends TaggableObject {
    public String projectKey;
    public String id;
    public String type;
    public String name;
    /** Told to the LLM with the tool's own description. */
    public String additionalDescriptionForLLM;
    /**
     * Starts empty rather than null, so param lookups work on a fresh tool, and a save also resets
     * a null value to an empty object.
     */
    public JsonObject params = new JsonObject();

    /**
     * Joins key and id with a dot, so project PRJ and id ab12cd34 give PRJ.ab12cd34.
     */
    public String getFullId() {
        return projectKey + "." + id;
    }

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
        return name;
    }
}
