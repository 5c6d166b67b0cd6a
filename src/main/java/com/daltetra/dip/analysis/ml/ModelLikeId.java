/*
 * Common view of trained models and model evaluations, so comparison code can read their folder,
 * store and prediction type without caring which one it holds. parse picks the implementation from
 * the id text.
 */
package com.daltetra.dip.analysis.ml;

import java.io.File;
import java.io.IOException;

import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;

/**
 * The id of something that can be compared like a model: a trained model ({@link FullModelId}) or a model
 * evaluation ({@link FullModelEvaluationId}).
 */
public interface ModelLikeId {
    /**
     * Tells which implementation an id is.
     */
    enum ModelLikeType { DOCTOR_MODEL, MODEL_EVALUATION }

    ModelLikeType getModelLikeType();

    /** The folder of its files. */
    File getMainFolder();

    /** The object it is kept in: saved model, analysis or evaluation store. */
    TaggableObjectRef getUnderlyingStore();

    PredictionType getPredictionType() throws IOException;

    /** Parses a full id: {@code ME-...} for an evaluation, else a model's id. */
    static ModelLikeId parse(String refId, String contextProjectKey) {
        // Only the ME- prefix is tested; anything else, null included, goes to FullModelId.parse.
        if (refId != null && refId.startsWith("ME-")) return FullModelEvaluationId.parse(refId);
        return FullModelId.parse(refId);
    }
}
