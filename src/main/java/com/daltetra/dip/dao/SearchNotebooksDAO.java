/*
 * Plugs search notebooks into the per-project object store: the constructor gives the folder name,
 * label and class, and locate and getLoc keep a notebook's projectKey and id fields in step with
 * its AnyLoc.
 */
package com.daltetra.dip.dao;

import org.springframework.stereotype.Service;

import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.util.AnyLoc;

/**
 * The search notebooks of projects, stored as {@code config/projects/<KEY>/search_notebooks/<id>.json}.
 */
@Service
public class SearchNotebooksDAO extends ProjectObjectsDAO<SearchNotebook> {
    public SearchNotebooksDAO() {
        super("search_notebooks", "Search notebook", SearchNotebook.class);
    }

    @Override
    protected void locate(SearchNotebook o, String projectKey, String id) {
        o.projectKey = projectKey;
        o.id = id;
    }

    @Override
    protected AnyLoc getLoc(SearchNotebook o) {
        return new AnyLoc(o.projectKey, o.id);
    }
}
