/*
 * Binds ProjectObjectsDAO to the model_evaluation_stores folder, naming the kind used in not-found
 * messages, and maps each store to its location by project key and id.
 */
package com.daltetra.dip.dao;

import org.springframework.stereotype.Service;

import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.util.AnyLoc;

/**
 * The model evaluation stores of projects, stored as {@code config/projects/<KEY>/model_evaluation_stores/<id>.json}.
 */
@Service
public class ModelEvaluationStoresDAO extends ProjectObjectsDAO<ModelEvaluationStore> {
    public ModelEvaluationStoresDAO() {
        super("model_evaluation_stores", "Model evaluation store", ModelEvaluationStore.class);
    }

    @Override
    protected void locate(ModelEvaluationStore mes, String projectKey, String id) {
        mes.projectKey = projectKey;
        mes.id = id;
    }

    @Override
    protected AnyLoc getLoc(ModelEvaluationStore mes) {
        return new AnyLoc(mes.projectKey, mes.id);
    }
}
