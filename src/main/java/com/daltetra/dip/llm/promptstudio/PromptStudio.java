/*
 * A prompt studio's identity for tagging: its key and id are filled in from its storage location,
 * and it is tagged as a prompt-studio object.
 */
package com.daltetra.dip.llm.promptstudio;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * A prompt studio of a project. Stored as {@code config/projects/<KEY>/prompt_studios/<id>.json}.
 */
public class PromptStudio extends TaggableObjectsService.TaggableObject {
    public String projectKey;
    public String id;
    public String name;

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.PROMPT_STUDIO;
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
        // Without a name, the id is shown instead.
        return name == null ? id : name;
    }
}
