package com.daltetra.dip.server.services;

/**
 * Objects of a project that can be tagged, addressed by project, type and id.
 */
public class TaggableObjectsService {
    public static class TaggableObjectRef {
        public String projectKey;
        public ITaggingService.TaggableType type;
        public String id;

        public TaggableObjectRef(String projectKey, ITaggingService.TaggableType type, String id) {
            this.projectKey = projectKey;
            this.type = type;
            this.id = id;
        }
    }
}
