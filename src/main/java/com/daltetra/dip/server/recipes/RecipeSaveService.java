/*
 * Keeps a project's recipe names unique regardless of letter case and limited to letters, digits
 * and underscores, and writes recipes through RecipesDAO. create and rename both run the name
 * check, write, then invalidate the project's flow graph cache so the graph is rebuilt with the
 * new recipe or name. save and delete only require that the recipe already exists and do not touch
 * that cache. rename moves a recipe by deleting it under the old name and saving it again under
 * the new one, carrying its payload across.
 */
package com.daltetra.dip.server.recipes;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Creates, saves and deletes recipes in the thread's write transaction. A recipe is known by its name only
 * (datasets and folders refer to it by none), so a rename changes its file alone.
 */
@Service
public class RecipeSaveService {
    static DKULogger logger = DKULogger.getLogger("dku.recipes.save");

    @Autowired private RecipesDAO recipesDAO;
    @Autowired private FlowGraphService flowGraphService;

    /** What an output schema update could not do fully. */
    public static class RecipeSchemaUpdatedWarnings {
        public InfoMessages messages = new InfoMessages();
    }

    /** A name of the form the recipe names take, free in the project: the given one, or it with {@code _1}, {@code _2}... */
    public String transmogrifyName(String projectKey, String name) {
        // A null or blank name becomes "recipe", and every character other than a letter, digit or
        // underscore becomes an underscore, so "my-recipe 2" gives "my_recipe_2".
        String base = StringUtils.defaultIfBlank(name, "recipe").replaceAll("[^A-Za-z0-9_]", "_");
        // Names are lowercased here and below so the search ignores case, matching the rule
        // checkNameFree enforces.
        Set<String> taken = recipesDAO.listUnsafe(projectKey).stream().map(r -> r.name.toLowerCase()).collect(Collectors.toSet());
        String candidate = base;
        // The suffix always goes on the cleaned base, never on the last candidate: with "prep" and
        // "PREP_1" taken, "prep" tries "prep_1" and returns "prep_2".
        for (int i = 1; taken.contains(candidate.toLowerCase()); i++) candidate = base + "_" + i;
        return candidate;
    }

    /** Saves a new recipe; fails if the project has one of that name, in any case. */
    public SerializedRecipe create(String projectKey, SerializedRecipe recipe, String payload) {
        // Also validates the name's characters and length, not just that it is free.
        checkNameFree(projectKey, recipe.name);
        // The key passed in wins over whatever the object carried, so the recipe is stored in the
        // project it was addressed to.
        recipe.projectKey = projectKey;
        recipesDAO.save(recipe, payload);
        flowGraphService.invalidateCache(projectKey);
        logger.info("Created recipe " + recipe.getFullId() + " of type " + recipe.type);
        return recipe;
    }

    /** Replaces an existing recipe and, unless null, its payload. */
    public void save(String projectKey, SerializedRecipe recipe, String payload) {
        // Called only to require that the recipe exists; the loaded copy is discarded and the
        // given object replaces it.
        recipesDAO.getMandatory(projectKey, recipe.name);
        recipe.projectKey = projectKey;
        recipesDAO.save(recipe, payload);
    }

    /** Deletes the recipe and its payload; its outputs stay. */
    public void delete(String projectKey, String name) {
        // Same existence requirement as save, before anything is deleted.
        recipesDAO.getMandatory(projectKey, name);
        recipesDAO.delete(projectKey, name);
        logger.info("Deleted recipe " + projectKey + "." + name);
    }

    /** Fails if the name is not one a recipe may take, or the project has a recipe of that name, in any case. */
    public void checkNameFree(String projectKey, String name) {
        checkName(name);
        if (recipesDAO.listUnsafe(projectKey).stream().anyMatch(o -> o.name.equalsIgnoreCase(name))) {
            throw ErrorContext.iaef("Recipe '%s' already exists", name);
        }
    }

    private static void checkName(String name) {
        ErrorContext.checkNotEmpty(name, "recipe name");
        // The whole name must match, with 1 to 200 characters.
        if (!name.matches("[A-Za-z0-9_]{1,200}")) {
            throw ErrorContext.iaef("Invalid recipe name '%s': only letters, digits and underscores are allowed", name);
        }
    }

    /**
     * Gives a recipe a new name, keeping its content and payload. A change of case only, such as
     * "prep" to "Prep", skips the collision test, because the recipe itself would otherwise count
     * as the existing one.
     */
    public void rename(RWTransaction t, String projectKey, String oldName, String newName) {
        checkName(newName);
        SerializedRecipe r = recipesDAO.getOrNullUnsafe(projectKey, oldName);
        if (r == null) throw new NotFoundException("Recipe does not exist: " + projectKey + "." + oldName);
        if (!oldName.equalsIgnoreCase(newName)
                && recipesDAO.listUnsafe(projectKey).stream().anyMatch(o -> o.name.equalsIgnoreCase(newName))) {
            throw ErrorContext.iaef("Recipe '%s' already exists", newName);
        }
        // The payload must be read before the delete below, which removes it together with the
        // recipe.
        String payload = recipesDAO.getPayloadOrNull(projectKey, oldName);
        recipesDAO.delete(projectKey, oldName);
        r.name = newName;
        // The same object, now carrying the new name, is written as a new recipe with the old
        // payload.
        recipesDAO.save(r, payload);
        flowGraphService.invalidateCache(projectKey);
    }
}
