/*
 * Each instance holds a recipe type's fixed traits, set once through the constructors and never
 * changed. The payload kind decides the empty payload a new recipe gets and whether a status
 * computer is built. The multipleOutputs flag decides which creator builds its recipes.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.MultipleOutputDatasetsRecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.security.AuthCtx;

/**
 * What the program knows of a recipe type: its name, what its payload holds, whether it may write
 * several outputs (which decides how its recipes are created), and whether its status is computed.
 */
public class RecipeMeta {
    /** What the payload of a recipe holds: nothing, JSON settings, or code (SQL, Python...). */
    public enum PayloadKind { NONE, JSON, CODE }

    private final String type;
    private final PayloadKind payloadKind;
    /**
     * True selects MultipleOutputDatasetsRecipeCreator in buildCreator; false selects
     * SingleOutputDatasetRecipeCreator.
     */
    private final boolean multipleOutputs;
    private final boolean continuous;

    public RecipeMeta(String type, PayloadKind payloadKind, boolean multipleOutputs) {
        // The three-argument form always makes a non-continuous type.
        this(type, payloadKind, multipleOutputs, false);
    }

    /** A continuous recipe runs as a continuous activity, in a restarting loop, not in jobs. */
    public RecipeMeta(String type, PayloadKind payloadKind, boolean multipleOutputs, boolean continuous) {
        this.type = type;
        this.payloadKind = payloadKind;
        this.multipleOutputs = multipleOutputs;
        this.continuous = continuous;
    }

    public String getType() {
        return type;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public boolean hasJsonPayload() {
        return payloadKind == PayloadKind.JSON;
    }

    public GenericRecipeCreator buildCreator(AuthCtx authCtx) {
        // A new creator is built per call and bound to the given auth context, so a creator is
        // never shared between callers.
        if (multipleOutputs) return new MultipleOutputDatasetsRecipeCreator(this, authCtx);
        return new SingleOutputDatasetRecipeCreator(this, authCtx);
    }

    /** Visual recipes get a computer that checks their inputs, outputs and output schemas; code recipes none. */
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        // Callers must handle null, which is returned for every code type.
        if (payloadKind == PayloadKind.CODE) return null;
        return new RecipeStatusComputer(recipe, payload);
    }

    public boolean hasCodePayload() {
        return payloadKind == PayloadKind.CODE;
    }
}
