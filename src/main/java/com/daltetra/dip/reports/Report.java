/*
 * Describes a project report to the tagging system: its fields supply the project key, id and
 * display name that the taggable-object contract asks for, with REPORT as its type.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * A report of a project. Stored as {@code config/projects/<KEY>/reports/<id>.json}.
 */
public class Report extends TaggableObjectsService.TaggableObject {
    public String projectKey;
    public String id;
    public String name;

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.REPORT;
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
        // A report with a null name is shown by its id.
        return name == null ? id : name;
    }
}
