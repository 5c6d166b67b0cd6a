/*
 * Wiki article metadata exposed to tagging through the TaggableObject overrides. Its taggable type
 * is always ARTICLE, and its project key and id come straight from the stored fields.
 */
package com.daltetra.dip.wikis;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.google.gson.JsonObject;

/**
 * An article of a project's wiki. Its text (markdown) is kept apart, as the article's payload.
 */
public class Article extends TaggableObject {
    public String projectKey;
    public String id;
    public String name;
    public List<ArticleAttachment> attachments = new ArrayList<>();

    public enum ArticleAttachmentType {
        DSS_OBJECT, FILE
    }

    /** A file uploaded to the article (smartId is the upload id) or an object of the instance it points to. */
    public static class ArticleAttachment {
        public ArticleAttachmentType attachmentType;
        public String smartId;
        public ITaggingService.TaggableType taggableType;
        /**
         * Free-form properties; for FILE uploads, WikisService fills objectDisplayName, size and
         * mimeType here.
         */
        public JsonObject details = new JsonObject();
    }

    public String getFullId() {
        // Joins project key and id with a dot, e.g. P1 and Intro give P1.Intro; a null field
        // prints as null.
        return projectKey + "." + id;
    }

    @Override
    public String getDisplayName() {
        // Falls back to the id when no name has been set.
        return name != null ? name : id;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.ARTICLE;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }
}
