/*
 * A computable of kind MODEL_EVALUATION_STORE, built from the store itself. Its location comes
 * from the store's project key and id, and the store is kept so callers can read it back.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.util.AnyLoc;

/**
 * A model evaluation store in the flow.
 */
public class FlowModelEvaluationStore extends FlowComputable<FlowRunnable, FlowRunnable> {
    private final ModelEvaluationStore mes;

    public FlowModelEvaluationStore(ModelEvaluationStore mes) {
        super(new AnyLoc(mes.projectKey, mes.id));
        this.mes = mes;
    }

    @Override
    public FCType getType() {
        return FCType.MODEL_EVALUATION_STORE;
    }

    public ModelEvaluationStore getModelEvaluationStore() {
        return mes;
    }
}
