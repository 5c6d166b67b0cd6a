/*
 * Public fields with no behaviour. homepageSections starts as an empty array, but
 * useAsRecipeSettings stays null until set, so callers must test it for null.
 */
package com.daltetra.dip.coremodel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * What an app template project offers to the projects made from it: its identity, who may make
 * instances of it, and, when it is used as a recipe, that recipe's settings.
 */
public class AppManifest {
    public String id;
    public String label;
    public String description;
    public String instantiationPermission;
    public JsonArray homepageSections = new JsonArray();
    /** Set when the app is used as a recipe in other projects' flows. */
    public JsonObject useAsRecipeSettings;
}
