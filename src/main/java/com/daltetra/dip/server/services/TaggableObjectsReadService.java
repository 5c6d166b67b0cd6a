/*
 * Looks up taggable objects by project, type and id, passing each type to its own DAO with no
 * permission check. exists and getOrNullUnsafe each cover a fixed set of types and answer false or
 * null for the others. getMandatoryUnsafe accepts saved models only.
 */
package com.daltetra.dip.server.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionRequestItem;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;

/**
 * Reads taggable objects of any type in the thread's transaction, with no permission check.
 */
@Service
public class TaggableObjectsReadService {
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;

    /** Whether the object exists; false for types that have no store here. */
    public boolean exists(TaggableObjectRef ref) {
        // A ref with no type or id is reported missing instead of being passed to a DAO;
        // projectKey is passed on as it is.
        if (ref.type == null || ref.id == null) return false;
        switch (ref.type) {
            case DATASET:
                // Datasets are checked by reading the object; the other types use their DAO's
                // exists call.
                return datasetsDAO.getOrNullUnsafe(ref.projectKey, ref.id) != null;
            case RECIPE:
                return recipesDAO.exists(ref.projectKey, ref.id);
            case MANAGED_FOLDER:
                return managedFolderDAO.exists(ref.projectKey, ref.id);
            case SAVED_MODEL:
                return savedModelsDAO.exists(ref.projectKey, ref.id);
            case MODEL_EVALUATION_STORE:
                return modelEvaluationStoresDAO.exists(ref.projectKey, ref.id);
            // Streaming endpoints are covered here but not by getOrNullUnsafe, so such a ref can
            // exist and still read as null there.
            case STREAMING_ENDPOINT:
                return streamingEndpointsDAO.exists(ref.projectKey, ref.id);
            default:
                return false;
        }
    }

    /** The object of the request, which must exist; only the types that are taggable objects here (saved models). */
    public TaggableObject getMandatoryUnsafe(DeletionRequestItem item) {
        // Reads the model only through the saved-models DAO; any other type throws
        // IllegalArgumentException.
        if (item.type == ITaggingService.TaggableType.SAVED_MODEL) return savedModelsDAO.getMandatoryUnsafe(item.projectKey, item.id);
        throw new IllegalArgumentException("Objects of type " + item.type + " cannot be read here");
    }

    /** The object; null if it does not exist or its type has no store here. */
    public TaggableObject getOrNullUnsafe(String projectKey, ITaggingService.TaggableType type, String id) {
        // type must not be null: a switch on a null enum throws NullPointerException.
        switch (type) {
            case DATASET:
                return datasetsDAO.getOrNullUnsafe(projectKey, id);
            case RECIPE:
                return recipesDAO.getOrNullUnsafe(projectKey, id);
            case MANAGED_FOLDER:
                return managedFolderDAO.getOrNullUnsafe(projectKey, id);
            case SAVED_MODEL:
                return savedModelsDAO.getOrNullUnsafe(projectKey, id);
            case MODEL_EVALUATION_STORE:
                return modelEvaluationStoresDAO.getOrNullUnsafe(projectKey, id);
            default:
                return null;
        }
    }
}
