package com.daltetra.dip.server.recipes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Saves recipes. A recipe is known by its name only (datasets and folders refer to it by none), so a
 * rename changes its file alone.
 */
@Service
public class RecipeSaveService {
    @Autowired private RecipesDAO recipesDAO;

    public void rename(RWTransaction t, String projectKey, String oldName, String newName) {
        ErrorContext.checkNotEmpty(newName, "new recipe name");
        if (!newName.matches("[A-Za-z0-9_]{1,200}")) {
            throw ErrorContext.iaef("Invalid recipe name '%s': only letters, digits and underscores are allowed", newName);
        }
        SerializedRecipe r = recipesDAO.getOrNullUnsafe(projectKey, oldName);
        if (r == null) throw new NotFoundException("Recipe does not exist: " + projectKey + "." + oldName);
        if (!oldName.equalsIgnoreCase(newName)
                && recipesDAO.listUnsafe(projectKey).stream().anyMatch(o -> o.name.equalsIgnoreCase(newName))) {
            throw ErrorContext.iaef("Recipe '%s' already exists", newName);
        }
        String payload = recipesDAO.getPayloadOrNull(projectKey, oldName);
        recipesDAO.delete(projectKey, oldName);
        r.name = newName;
        recipesDAO.save(r, payload);
    }
}
