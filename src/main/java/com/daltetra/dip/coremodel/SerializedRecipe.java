/*
 * Holds a recipe's stored settings: roles mapped to lists of input or output items, plus raw
 * params. The role maps are LinkedHashMaps, so role order is insertion order, and the flattening
 * methods and getSingleOutput() follow it. getInputsUnsafe and getOutputsUnsafe hand out the live
 * maps. getFlatInputs and getFlatOutputs instead build new lists over the same item objects.
 * getTypedParams picks a parameter class from the recipe type.
 */
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.shaker.ShakerRecipeParams;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * A recipe's settings, stored as {@code config/projects/<KEY>/recipes/<name>.json}: what it reads and
 * what it writes, by role, each item naming a dataset, a managed folder id, or another flow object.
 */
public class SerializedRecipe extends TaggableObjectsService.TaggableObject {
    public String projectKey;
    public String name;
    public String type;
    public Map<String, InputRole> inputs = new LinkedHashMap<>();
    public Map<String, OutputRole> outputs = new LinkedHashMap<>();
    /**
     * Raw JSON; getTypedParams gives a typed view of it.
     */
    public JsonObject params = new JsonObject();
    public JsonObject customMeta = new JsonObject();
    public JsonObject checklists = new JsonObject();

    public static class Item {
        /** A dataset name, a managed folder id, or {@code OTHERPROJECT.name} for a shared object. */
        public String ref;
    }

    public static class RecipeInput extends Item {
    }

    public static class RecipeOutput extends Item {
        /**
         * Set per output item; it defaults to false.
         */
        public boolean appendMode;
    }

    public static class InputRole {
        public List<RecipeInput> items = new ArrayList<>();
    }

    public static class OutputRole {
        public List<RecipeOutput> items = new ArrayList<>();
    }

    /** A recipe with its payload (the code or script of the recipe, as text). */
    public static class SerializedRecipeAndPayload {
        public SerializedRecipe recipe;
        public String payload;
    }

    /** {@code PROJECTKEY.name}. */
    public String getFullId() {
        return projectKey + "." + name;
    }

    /** The one item of the one output role; fails when the recipe has none or several. */
    public String getType() {
        return type;
    }

    /** The one output of the role; fails when the role has not exactly one. */
    public RecipeOutput getSingleOutput(String role) {
        OutputRole r = outputs.get(role);
        // A missing role and a role with zero or several items fail the same way. Example: role
        // "main" with items [a, b] throws IllegalArgumentException.
        if (r == null || r.items.size() != 1) throw new IllegalArgumentException("Recipe " + name + " has no single output in role " + role);
        return r.items.get(0);
    }

    public RecipeOutput getSingleOutput() {
        // Counts across all roles, so one output in each of two roles makes two outputs and
        // throws.
        List<RecipeOutput> outputs = getFlatOutputs();
        if (outputs.size() != 1) throw new IllegalArgumentException("Recipe " + getFullId() + " has " + outputs.size() + " outputs, expected one");
        return outputs.get(0);
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.RECIPE;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    public Map<String, InputRole> getInputsUnsafe() {
        return inputs;
    }

    public Map<String, OutputRole> getOutputsUnsafe() {
        return outputs;
    }

    public List<RecipeInput> getFlatInputs() {
        List<RecipeInput> ret = new ArrayList<>();
        // Roles in map order, items in list order. Adding to the returned list leaves the recipe
        // unchanged.
        for (InputRole role : inputs.values()) ret.addAll(role.items);
        return ret;
    }

    public List<RecipeOutput> getFlatOutputs() {
        List<RecipeOutput> ret = new ArrayList<>();
        for (OutputRole role : outputs.values()) ret.addAll(role.items);
        return ret;
    }

    /**
     * The params as the class of the recipe's kind: CodeRecipeParams for a code recipe, ShakerRecipeParams
     * for a shaker one, else the JSON as stored.
     */
    public Object getTypedParams() {
        JsonObject json = params == null ? new JsonObject() : params;
        // The shaker check comes first, so a shaker recipe never reaches the registry lookup.
        if ("shaker".equals(type)) return JSON.parse(json, ShakerRecipeParams.class);
        // The code check needs RecipeRegistry to know the recipe; otherwise the raw JSON is
        // returned.
        if (RecipeRegistry.hasMeta(this) && RecipeRegistry.getMeta(this).hasCodePayload()) return JSON.parse(json, CodeRecipeParams.class);
        // Returns the params field itself, not the empty substitute, so a null params comes back
        // as null.
        return params;
    }
}
