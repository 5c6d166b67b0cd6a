/*
 * Keeps the model comparisons of projects through a DAO of the "model_comparisons" kind. The DAO's
 * locate and getLoc tie each object to its project key and id. Saves move the comparison's version
 * tags on unless they are silent.
 */
package com.daltetra.dip.mec;

import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AnyLoc;

/**
 * The model comparisons of projects, read and written in the thread's transaction.
 */
@Service
public class ModelComparisonsCRUDService {
    private final ProjectObjectsDAO<ModelComparison> dao = new ProjectObjectsDAO<>("model_comparisons", "Model comparison", ModelComparison.class) {
        @Override
        protected void locate(ModelComparison mc, String projectKey, String id) {
            // Copies the location into the object, so getFullId and getLoc match where it was
            // found.
            mc.projectKey = projectKey;
            mc.id = id;
        }

        @Override
        protected AnyLoc getLoc(ModelComparison mc) {
            return new AnyLoc(mc.projectKey, mc.id);
        }
    };

    public List<ModelComparison> list(String projectKey) {
        return dao.list(projectKey);
    }

    public ModelComparison getOrNull(String projectKey, String id) {
        return dao.getOrNullUnsafe(projectKey, id);
    }

    public ModelComparison getMandatory(String projectKey, String id) {
        return dao.getMandatory(projectKey, id);
    }

    /** Stores the comparison, as a new one (made by the caller) or an update. */
    public void save(AuthCtx authCtx, ModelComparison mc, boolean isNew, boolean silent) {
        // A silent save writes the comparison with its version tags unchanged.
        if (!silent) mc.touch(authCtx.getIdentifier(), isNew);
        dao.save(mc);
    }

    public void delete(AuthCtx authCtx, String projectKey, String id) {
        // Existence is checked first, so a missing comparison fails in getMandatory before any
        // delete.
        dao.getMandatory(projectKey, id);
        dao.delete(projectKey, id);
    }
}
