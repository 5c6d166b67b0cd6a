/*
 * Holds one search notebook's stored settings and presents them to the tagging service as a
 * taggable object, answering its type, project, id and display name straight from the public
 * fields.
 */
package com.daltetra.dip.searchnotebooks;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * A search notebook of a project: queries on an index. Stored as {@code config/projects/<KEY>/search_notebooks/<id>.json}.
 */
public class SearchNotebook extends TaggableObjectsService.TaggableObject {
    public String projectKey;
    public String id;
    public String name;
    /** The connection of the index the notebook queries. */
    public String connection;

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.SEARCH_NOTEBOOK;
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
        // A notebook saved without a name shows its id instead, so the display name is null only
        // when the id is null too.
        return name == null ? id : name;
    }
}
