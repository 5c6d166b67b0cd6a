/*
 * Holds a code studio's stored definition. It exposes the definition to tagging as a CODE_STUDIO
 * object identified by project key and id, with its name as the display name.
 */
package com.daltetra.dip.codestudio.object;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;

/**
 * A code studio of a project ({@code config/projects/<KEY>/code-studios/<id>.json}): a workspace,
 * made from a template, that its owner edits files in while it runs.
 */
public class CodeStudioObject extends TaggableObject {
    public String projectKey;
    public String id;
    public String name;
    public String templateId;
    /**
     * Login of the user it belongs to; set to the creating caller and replaced by changeOwner.
     */
    public String owner;
    /**
     * Creation time in epoch milliseconds, set when the object is built.
     */
    public long createdOn;

    public String getOwner() {
        return owner;
    }

    /**
     * Summary used for listings: the identifying fields and the owner, without createdOn.
     */
    public static class ListItem {
        public String projectKey;
        public String id;
        public String name;
        public String templateId;
        public String owner;

        public ListItem(CodeStudioObject cs) {
            projectKey = cs.projectKey;
            id = cs.id;
            name = cs.name;
            templateId = cs.templateId;
            owner = cs.owner;
        }
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.CODE_STUDIO;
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
