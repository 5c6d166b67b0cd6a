/*
 * Stores project recipes through ProjectObjectsDAO under the recipes folder, keyed by recipe name.
 * Each recipe's payload is kept as a separate text file beside its JSON. Saving writes the JSON
 * first and then the payload, and deleting removes both.
 */
package com.daltetra.dip.dao;

import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AnyLoc;

/**
 * The recipes of projects, stored as {@code config/projects/<KEY>/recipes/<name>.json}, with their
 * payload (code or script) as {@code <name>.payload} beside it; read and written in the thread's
 * transaction, with no permission check.
 */
@Service
public class RecipesDAO extends ProjectObjectsDAO<SerializedRecipe> {
    public RecipesDAO() {
        super("recipes", "Recipe", SerializedRecipe.class);
    }

    @Override
    protected void locate(SerializedRecipe r, String projectKey, String name) {
        r.projectKey = projectKey;
        r.name = name;
    }

    @Override
    protected AnyLoc getLoc(SerializedRecipe r) {
        return new AnyLoc(r.projectKey, r.name);
    }

    /**
     * For recipe "r1" of project P, this gives projects/P/recipes/r1.payload.
     */
    String payloadPath(String projectKey, String name) {
        return dir(projectKey) + "/" + name + ".payload";
    }

    public String getPayloadOrNull(String projectKey, String name) {
        // The same name guard as for the JSON, so a payload path cannot leave the recipes folder.
        if (name == null || name.contains("/") || name.contains("..")) return null;
        return TransactionContext.retrieve().readStringUnsafe(payloadPath(projectKey, name));
    }

    /** Saves the recipe, and its payload unless null. */
    public void save(SerializedRecipe r, String payload) {
        // A null payload leaves any existing payload file as it was; only the JSON is rewritten.
        save(r);
        if (payload != null) TransactionContext.retrieveWrite().writeString(payloadPath(r.projectKey, r.name), payload);
    }

    /** Saves the recipe as the project's recipe of that name, and its payload unless null. */
    public void save(String projectKey, String name, SerializedRecipe r, String payload) {
        // Overwrites the recipe's own location so that save's getLoc writes it under this key and
        // name.
        r.projectKey = projectKey;
        r.name = name;
        save(r, payload);
    }

    @Override
    public void delete(String projectKey, String name) {
        // Deletes the JSON and publishes the event first; the payload is removed only if its file
        // exists.
        super.delete(projectKey, name);
        if (TransactionContext.retrieve().exists(payloadPath(projectKey, name))) {
            TransactionContext.retrieveWrite().delete(payloadPath(projectKey, name));
        }
    }
}
