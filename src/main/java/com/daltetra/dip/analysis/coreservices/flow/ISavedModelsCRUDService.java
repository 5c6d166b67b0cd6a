package com.daltetra.dip.analysis.coreservices.flow;

import com.daltetra.dip.dao.SavedModel;

/**
 * Reads the saved models of the flow, in the thread's transaction.
 */
public interface ISavedModelsCRUDService {
    /** The saved model; a not-found error if it does not exist. */
    SavedModel getMandatory(String projectKey, String id);
}
