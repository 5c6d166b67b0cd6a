/*
 * Makes each missing output of a multi-output recipe a managed dataset named after the output's
 * ref. Its settings are looked up in the parsed creation settings first by the output's role, then
 * by its ref. An output with no settings there aborts creation with an error.
 */
package com.daltetra.dip.recipes.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.OutputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService.ManagedDatasetCreationSettings;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * Creates a recipe that may write several outputs: each missing one is made a managed dataset, with the
 * settings given for it by role and name.
 */
public class MultipleOutputDatasetsRecipeCreator extends GenericRecipeCreator {
    public static class MultipleOutputRecipeCreationSettings {
        /** Role, then output name, to the creation settings of its dataset. */
        public Map<String, Map<String, ManagedDatasetCreationSettings>> outputDatasetsCreationSettingsByRole = new LinkedHashMap<>();
    }

    public MultipleOutputDatasetsRecipeCreator(RecipeMeta meta, AuthCtx authCtx) {
        super(meta, authCtx);
    }

    @Override
    protected void createOutputs(SerializedRecipe recipe, List<RecipeOutput> missing, JsonObject creationSettings) throws Exception {
        // With nothing to create, the settings are not even parsed, so they may then be empty or
        // in any shape.
        if (missing.isEmpty()) return;
        MultipleOutputRecipeCreationSettings settings = JSON.parse(creationSettings, MultipleOutputRecipeCreationSettings.class);
        // Roles are walked in the recipe's own order, and outputs that already exist are skipped.
        for (Map.Entry<String, OutputRole> role : recipe.getOutputsUnsafe().entrySet()) {
            for (RecipeOutput output : role.getValue().items) {
                if (!missing.contains(output)) continue;
                Map<String, ManagedDatasetCreationSettings> byName = settings.outputDatasetsCreationSettingsByRole.get(role.getKey());
                ManagedDatasetCreationSettings s = byName == null ? null : byName.get(output.ref);
                // Role "main" with output "orders" needs an entry
                // outputDatasetsCreationSettingsByRole.main.orders. A missing role or a missing
                // name fails alike, after any datasets already made in this loop, which stay
                // uncommitted because create_NT never reaches its commit.
                if (s == null) throw ErrorContext.iaef("No creation settings for output %s of role %s", output.ref, role.getKey());
                managedDatasetsCreationService.create(authCtx, recipe.projectKey, output.ref, s);
            }
        }
    }
}
