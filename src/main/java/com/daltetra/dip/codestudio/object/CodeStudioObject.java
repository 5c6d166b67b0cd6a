package com.daltetra.dip.codestudio.object;

/**
 * A code studio of a project ({@code config/projects/<KEY>/code-studios/<id>.json}): a workspace,
 * made from a template, that its owner edits files in while it runs.
 */
public class CodeStudioObject {
    public String projectKey;
    public String id;
    public String name;
    public String templateId;
    public String owner;
    public long createdOn;

    public String getOwner() {
        return owner;
    }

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
}
