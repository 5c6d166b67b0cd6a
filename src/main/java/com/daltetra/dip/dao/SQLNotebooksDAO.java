package com.daltetra.dip.dao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.server.services.SQLNotebooksService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;

/**
 * The SQL notebooks of a project, read in the thread's transaction with no permission check.
 */
@Service
public class SQLNotebooksDAO {
    @Autowired private SQLNotebooksService sqlNotebooksService;

    public List<SQLNotebook> listUnsafe(String projectKey) {
        return sqlNotebooksService.list(projectKey);
    }
}
