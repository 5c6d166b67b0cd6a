/*
 * Reads a project's saved model through the SavedModelsDAO, by project key and id, and hands back
 * what that DAO's getMandatory gives.
 */
package com.daltetra.dip.analysis.coreservices.flow;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;

/**
 * The saved models of projects, read in the thread's transaction.
 */
@Service
public class SavedModelsCRUDService {
    @Autowired private SavedModelsDAO savedModelsDAO;

    public SavedModel getMandatory(String projectKey, String id) {
        return savedModelsDAO.getMandatory(projectKey, id);
    }
}
