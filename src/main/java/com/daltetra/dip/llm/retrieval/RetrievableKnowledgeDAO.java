/*
 * Binds knowledge banks to the generic project-object store under the folder
 * retrievable-knowledge.
 */
package com.daltetra.dip.llm.retrieval;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.util.AnyLoc;

/**
 * The knowledge banks of projects, stored as {@code config/projects/<KEY>/retrievable-knowledge/<id>.json}.
 */
@Service
public class RetrievableKnowledgeDAO extends ProjectObjectsDAO<RetrievableKnowledge> {
    public RetrievableKnowledgeDAO() {
        super("retrievable-knowledge", "Knowledge bank", RetrievableKnowledge.class);
    }

    @Override
    protected void locate(RetrievableKnowledge rk, String projectKey, String id) {
        // Key and id come from the storage location and must stay symmetric with getLoc, which
        // rebuilds the location from them.
        rk.projectKey = projectKey;
        rk.id = id;
    }

    @Override
    protected AnyLoc getLoc(RetrievableKnowledge rk) {
        return new AnyLoc(rk.projectKey, rk.id);
    }
}
