/*
 * Maps saved models onto the per-project object store: the constructor gives the folder, label and
 * class, locate stamps the project key and id into an object, and getLoc reads them back as an
 * AnyLoc.
 */
package com.daltetra.dip.dao;

import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.coreservices.flow.ISavedModelsCRUDService;
import com.daltetra.dip.util.AnyLoc;

/**
 * The saved models of projects, stored as {@code config/projects/<KEY>/saved_models/<id>.json}.
 */
@Service
public class SavedModelsDAO extends ProjectObjectsDAO<SavedModel> implements ISavedModelsCRUDService {
    public SavedModelsDAO() {
        super("saved_models", "Saved model", SavedModel.class);
    }

    @Override
    protected void locate(SavedModel sm, String projectKey, String id) {
        sm.projectKey = projectKey;
        sm.id = id;
    }

    @Override
    protected AnyLoc getLoc(SavedModel sm) {
        return new AnyLoc(sm.projectKey, sm.id);
    }
}
