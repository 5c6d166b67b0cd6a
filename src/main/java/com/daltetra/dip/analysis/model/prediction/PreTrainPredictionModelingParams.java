/*
 * Data holder whose algorithm settings stay a raw JSON object, while ensemble_params holds the
 * combination used by ensemble models.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.google.gson.JsonObject;

/**
 * The modeling settings a model was trained with ({@code rmodeling_params.json}): its algorithm, and the models it
 * ensembles when it is an ensemble.
 */
public class PreTrainPredictionModelingParams {
    public String algorithm;
    public EnsembleParams ensemble_params;
    public JsonObject params;
}
