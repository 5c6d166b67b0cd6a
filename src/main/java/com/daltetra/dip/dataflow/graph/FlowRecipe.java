/*
 * A recipe node built from its serialized settings. Its location comes from the recipe's project
 * key and name, so getName returns the recipe name.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.util.AnyLoc;

/**
 * A recipe in the flow, with the settings it was built from.
 */
public class FlowRecipe extends FlowRunnable {
    private final SerializedRecipe recipe;

    public FlowRecipe(SerializedRecipe recipe) {
        super(new AnyLoc(recipe.projectKey, recipe.name));
        this.recipe = recipe;
    }

    public SerializedRecipe getModel() {
        return recipe;
    }
}
