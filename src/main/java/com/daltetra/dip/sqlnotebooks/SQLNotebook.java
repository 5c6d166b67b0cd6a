/*
 * Holds a project's SQL notebook, its connection, the dataset it analyzes and its ordered cells,
 * and exposes it to the tagging service as a SQL_NOTEBOOK. SQLNotebookListItem copies the fields a
 * listing needs and counts the cells instead of carrying them.
 */
package com.daltetra.dip.sqlnotebooks;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;

/**
 * A SQL notebook of a project, stored as {@code config/projects/<KEY>/sql_notebooks/<id>.json}: cells
 * of SQL run on one connection.
 */
public class SQLNotebook extends TaggableObject {
    public String id;
    public String projectKey;
    public String name;
    public String connection;
    /** The full name of the dataset the notebook was made to analyze, if any. */
    public String analyzedDataset;
    /**
     * Defaults to an empty list, though a null from storage is still tolerated by the list item.
     */
    public List<Cell> cells = new ArrayList<>();
    public String createdBy;
    public long createdOn;

    public static class Cell {
        public String id;
        public String name;
        public String code;
    }

    /** What a listing shows of a notebook. */
    public static class SQLNotebookListItem {
        public String id;
        public String projectKey;
        public String name;
        public String connection;
        public int numCells;
        public List<String> tags;

        public SQLNotebookListItem(SQLNotebook nb) {
            this.id = nb.id;
            this.projectKey = nb.projectKey;
            this.name = nb.name;
            this.connection = nb.connection;
            // A null cells list counts as zero cells.
            this.numCells = nb.cells == null ? 0 : nb.cells.size();
            // The list item holds the notebook's own tags list, not a copy.
            this.tags = nb.tags;
        }
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        // Tells the tagging service this object is a SQL notebook; the project key, id and name
        // below identify and display it there.
        return ITaggingService.TaggableType.SQL_NOTEBOOK;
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
