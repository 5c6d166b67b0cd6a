/*
 * Reads a project's SQL notebooks by delegating to SQLNotebooksService, turning its not-found
 * exception into null. The count is taken directly from the JSON file names in the transaction.
 */
package com.daltetra.dip.dao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.SQLNotebooksService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * The SQL notebooks of a project, read in the thread's transaction with no permission check.
 */
@Service
public class SQLNotebooksDAO {
    @Autowired private SQLNotebooksService sqlNotebooksService;

    public List<SQLNotebook> listUnsafe(String projectKey) {
        return sqlNotebooksService.list(projectKey);
    }

    /** The notebook, or null if the project has none of this id. */
    public SQLNotebook getOrNullUnsafe(String projectKey, String id) {
        // A notebook that is not found becomes null; any other exception still propagates.
        try {
            return sqlNotebooksService.getMandatoryUnsafe(projectKey, id);
        } catch (NotFoundException e) {
            return null;
        }
    }

    /** The notebook or null, read as the thread's transaction allows. */
    public SQLNotebook getOrNull(String projectKey, String id) {
        return getOrNullUnsafe(projectKey, id);
    }

    public int approximateCount(String projectKey) {
        // Counts the files in projects/<key>/sql_notebooks without reading them, so the count can
        // differ from the size of listUnsafe.
        return TransactionContext.retrieve().listJsonNames("projects/" + projectKey + "/sql_notebooks").size();
    }
}
