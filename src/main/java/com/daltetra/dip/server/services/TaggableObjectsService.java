package com.daltetra.dip.server.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;

/**
 * Objects of a project that can be tagged, addressed by project, type and id.
 */
public class TaggableObjectsService {
    public static class TaggableObjectRef {
        public String projectKey;
        public ITaggingService.TaggableType type;
        public String id;
        /** The workspace the object is seen in, or null for the project's own view of it. */
        public String workspaceKey;

        public TaggableObjectRef(String projectKey, ITaggingService.TaggableType type, String id) {
            this.projectKey = projectKey;
            this.type = type;
            this.id = id;
        }

        public TaggableObjectRef(String projectKey, ITaggingService.TaggableType type, String id, String workspaceKey) {
            this(projectKey, type, id);
            this.workspaceKey = workspaceKey;
        }
    }

    /** What users write about a taggable object: short and long description, tags, custom fields. */
    public static class TaggableObjectMetadata {
        public String shortDesc;
        public String description;
        public List<String> tags = new ArrayList<>();
        public Map<String, JsonElement> customFields = new LinkedHashMap<>();
    }
}
