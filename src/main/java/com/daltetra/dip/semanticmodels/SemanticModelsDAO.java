/*
 * Binds the generic project-object storage to SemanticModel, under the folder name
 * semantic_models.
 */
package com.daltetra.dip.semanticmodels;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.util.AnyLoc;

/**
 * The semantic models of projects, stored as {@code config/projects/<KEY>/semantic_models/<id>.json}.
 */
@Service
public class SemanticModelsDAO extends ProjectObjectsDAO<SemanticModel> {
    public SemanticModelsDAO() {
        super("semantic_models", "Semantic model", SemanticModel.class);
    }

    /**
     * Writes the project key and id onto the object; getLoc reads the same two fields back, so the
     * two methods must stay in step.
     */
    @Override
    protected void locate(SemanticModel o, String projectKey, String id) {
        o.projectKey = projectKey;
        o.id = id;
    }

    @Override
    protected AnyLoc getLoc(SemanticModel o) {
        return new AnyLoc(o.projectKey, o.id);
    }
}
