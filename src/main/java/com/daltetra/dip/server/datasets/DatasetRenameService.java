/*
 * computeRenamingImpact reads, in a read transaction, which recipes refer to the dataset under its
 * current name, both in its own project and in each project it is exposed to. performRenaming then
 * applies that impact in a single write transaction: it moves the dataset, rewrites those recipe
 * items, renames the exposed object and commits. The impact must be computed before the rename,
 * while the references still carry the old name.
 */
package com.daltetra.dip.server.datasets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * Renames datasets and follows the rename through the flow: the recipes of the project that read or
 * write the dataset, the sharing rules of the project, and the recipes of the projects it is shared
 * to, which refer to it as {@code PROJECTKEY.name}.
 */
@Service
public class DatasetRenameService {
    @Autowired private TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private ProjectsService projectsService;
    @Autowired private ExposedObjectsService exposedObjectsService;

    /** What a rename changes besides the dataset: recipes, as {@code PROJECTKEY.recipe}. */
    public static class RenamingImpact {
        public List<String> recipes = new ArrayList<>();
        /**
         * Projects the dataset is exposed to that exist; their recipes are scanned by full name.
         */
        public List<String> sharedToProjects = new ArrayList<>();
    }

    public RenamingImpact computeRenamingImpact(Dataset dataset) {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            RenamingImpact impact = new RenamingImpact();
            for (SerializedRecipe r : recipesDAO.listUnsafe(dataset.projectKey)) {
                // Recipes of the dataset's own project refer to it by its bare name.
                if (refers(r, dataset.name)) impact.recipes.add(dataset.projectKey + "." + r.name);
            }
            for (String target : sharedTo(dataset)) {
                impact.sharedToProjects.add(target);
                for (SerializedRecipe r : recipesDAO.listUnsafe(target)) {
                    // In a target project, the reference carries the source project's key.
                    if (refers(r, dataset.getFullName())) impact.recipes.add(target + "." + r.name);
                }
            }
            return impact;
        }
    }

    /**
     * A LinkedHashSet keeps each target once, in rule order, even when several rules name it.
     * Rules whose target project is gone are skipped.
     */
    private Set<String> sharedTo(Dataset dataset) {
        Set<String> ret = new LinkedHashSet<>();
        SerializedProject p = projectsService.getOrNullUnsafe(dataset.projectKey);
        // An unknown source project gives no targets rather than an error.
        if (p == null) return ret;
        for (ExposedObject eo : p.exposedObjects.objects) {
            if (eo.type != ITaggingService.TaggableType.DATASET || !dataset.name.equals(eo.localName)) continue;
            for (ExposedObject.Rule rule : eo.rules) {
                if (rule.targetProject != null && projectsService.getOrNullUnsafe(rule.targetProject) != null) ret.add(rule.targetProject);
            }
        }
        return ret;
    }

    private static boolean refers(SerializedRecipe r, String ref) {
        // Inputs and outputs both count, so recipes that write the dataset are listed as well.
        return items(r).stream().anyMatch(i -> ref.equals(i.ref));
    }

    private static List<SerializedRecipe.Item> items(SerializedRecipe r) {
        List<SerializedRecipe.Item> ret = new ArrayList<>(r.getFlatInputs());
        ret.addAll(r.getFlatOutputs());
        return ret;
    }

    private static void replaceRefs(SerializedRecipe r, String oldRef, String newRef) {
        // Rewrites every matching item, inputs and outputs alike.
        for (SerializedRecipe.Item i : items(r)) if (oldRef.equals(i.ref)) i.ref = newRef;
    }

    /** Renames the dataset and the references the impact lists, in one write transaction as the caller. */
    public void performRenaming(AuthCtx authCtx, Dataset dataset, String newName, RenamingImpact impact) {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Re-read inside the write transaction; the settings passed in may be stale, and these
            // fresh ones are what gets saved under the new name.
            SerializedDataset current = datasetsDAO.getOrNullUnsafe(dataset.projectKey, dataset.name);
            if (current == null) throw new IllegalArgumentException("Dataset " + dataset.getFullName() + " was removed meanwhile");
            // The old name is deleted before the save, so the dataset exists under one name only
            // once this transaction commits.
            datasetsDAO.delete(dataset.projectKey, dataset.name);
            current.name = newName;
            datasetsDAO.save(current);
            String newFullName = dataset.projectKey + "." + newName;
            for (String fullRecipe : impact.recipes) {
                // Splits at the first dot: "P1.compute_x" gives project "P1" and recipe
                // "compute_x"; dots after the first stay in the recipe name.
                String recipeProject = fullRecipe.substring(0, fullRecipe.indexOf('.'));
                SerializedRecipe r = recipesDAO.getOrNullUnsafe(recipeProject, fullRecipe.substring(fullRecipe.indexOf('.') + 1));
                // A recipe deleted since the impact was computed is skipped.
                if (r == null) continue;
                // With dataset P.a renamed to b, recipes in P change "a" to "b", while recipes in
                // another project change "P.a" to "P.b".
                if (recipeProject.equals(dataset.projectKey)) {
                    replaceRefs(r, dataset.name, newName);
                } else {
                    replaceRefs(r, dataset.getFullName(), newFullName);
                }
                recipesDAO.save(r);
            }
            SerializedProject p = projectsService.getMandatoryUnsafe(dataset.projectKey);
            // Keeps the project's sharing rules on the dataset under its new name.
            exposedObjectsService.renameExposedObject(p, ITaggingService.TaggableType.DATASET, dataset.name, newName);
            projectsService.save(p, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY);
            t.commit("Renamed dataset " + dataset.getFullName() + " to " + newName);
        }
    }
}
