/*
 * Thin layer over PredictionRecipesService: every call is forwarded, with
 * ClusteringRecipesMeta.TRAINING_META choosing the recipe type. Deploy, redeploy and the
 * downstream check therefore follow the prediction code's rules.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.Pair;

/**
 * Deploys a clustering model of an analysis to the flow, as {@link PredictionRecipesService} does for prediction
 * models, with a clustering training recipe.
 */
@Service
public class ClusteringRecipesService {
    @Autowired private PredictionRecipesService predictionRecipesService;

    public Pair<String, String> createTrainingRecipePrep_NT(AuthCtx authCtx, FullModelId fmi, DatasetLocUtils.DatasetLoc trainLoc,
                                                           String modelName) throws IOException {
        // Creates the recipe from the training dataset location and the model name. The other
        // deploy arguments are left null, and the returned pair comes straight from deploy_NT.
        return predictionRecipesService.deploy_NT(authCtx, fmi, ClusteringRecipesMeta.TRAINING_META, trainLoc, null, null, modelName, null);
    }

    public boolean updateTrainingRecipePrep_NT(AuthCtx authCtx, FullModelId fmi, SerializedRecipe recipe, boolean activate) throws IOException {
        // Updates an existing recipe with this model; activate is passed through, and the answer
        // is that of redeploy_NT.
        return predictionRecipesService.redeploy_NT(authCtx, fmi, ClusteringRecipesMeta.TRAINING_META, recipe, activate, null);
    }

    public boolean hasDownstreamRecipe(SavedModel sm) {
        // The same check that prediction saved models use.
        return predictionRecipesService.hasDownstreamRecipe(sm);
    }
}
