package com.daltetra.dip.mec;

import java.io.File;
import java.io.IOException;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.utils.JSON;

/**
 * The id of one evaluation in a model evaluation store, {@code ME-<KEY>-<storeId>-<evaluationId>}; its files are in
 * {@code model_evaluation_stores/<KEY>/<storeId>/<evaluationId>/} of the data directory, described by
 * {@code model_evaluation.json}.
 */
public class FullModelEvaluationId implements ModelLikeId {
    public final String projectKey;
    public final String mesId;
    public final String evaluationId;

    public FullModelEvaluationId(String projectKey, String mesId, String evaluationId) {
        this.projectKey = projectKey;
        this.mesId = mesId;
        this.evaluationId = evaluationId;
    }

    public static FullModelEvaluationId parse(String id) {
        String[] p = id.split("-");
        if (p.length != 4 || !p[0].equals("ME")) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Invalid model evaluation id: " + id);
        }
        for (int i = 1; i < 4; i++) {
            if (!p[i].matches("[A-Za-z0-9_]+")) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Invalid model evaluation id: " + id);
            }
        }
        return new FullModelEvaluationId(p[1], p[2], p[3]);
    }

    @Override
    public ModelLikeType getModelLikeType() {
        return ModelLikeType.MODEL_EVALUATION;
    }

    @Override
    public File getMainFolder() {
        return ApplicationConfigurator.getFile("model_evaluation_stores", projectKey, mesId, evaluationId);
    }

    @Override
    public TaggableObjectRef getUnderlyingStore() {
        return new TaggableObjectRef(projectKey, ITaggingService.TaggableType.MODEL_EVALUATION_STORE, mesId);
    }

    public AbstractModelEvaluation getModelEvaluation() throws IOException {
        return parseEvaluationFile("model_evaluation.json", AbstractModelEvaluation.class);
    }

    @Override
    public PredictionType getPredictionType() throws IOException {
        AbstractModelEvaluation me = getModelEvaluation();
        return me.predictionType == null ? null : PredictionType.valueOf(me.predictionType);
    }

    public boolean checkEvaluationFileExists(String name) {
        return new File(getMainFolder(), name).isFile();
    }

    public <T> T parseEvaluationFile(String name, Class<T> clazz) throws IOException {
        return JSON.parseFile(new File(getMainFolder(), name), clazz);
    }

    @Override
    public String toString() {
        return String.join("-", "ME", projectKey, mesId, evaluationId);
    }
}
