/*
 * Creates a recipe in one write transaction. It copies the prototype, forces its type, checks the
 * caller's write privilege and the free name, and collects outputs found in none of the five
 * object stores. It then lets the subclass create those outputs, saves the recipe with an empty
 * payload and places it in a zone before committing. The creator is made with new by
 * RecipeMeta.buildCreator, so its services are injected by the constructor.
 */
package com.daltetra.dip.recipes.common;

import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.WRITE_CONF;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * Creates a recipe of a type for a caller, with the outputs it names that do not exist yet: the subclasses
 * tell how those are made from the creation settings.
 */
public abstract class GenericRecipeCreator {
    static DKULogger logger = DKULogger.getLogger("dku.recipes.creation");

    @Autowired protected TransactionService transactionService;
    @Autowired protected IPermissionsService permissionsService;
    @Autowired protected RecipeSaveService recipeSaveService;
    @Autowired protected ManagedDatasetsCreationService managedDatasetsCreationService;
    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected ManagedFolderDAO managedFolderDAO;
    @Autowired protected StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired protected SavedModelsDAO savedModelsDAO;
    @Autowired protected ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired protected FlowZonesService flowZonesService;

    /**
     * The meta decides the recipe type written into every recipe this creator makes, and the
     * payload it starts with.
     */
    protected final RecipeMeta meta;
    protected final AuthCtx authCtx;

    protected GenericRecipeCreator(RecipeMeta meta, AuthCtx authCtx) {
        this.meta = meta;
        this.authCtx = authCtx;
        // The creator is built with new rather than by Spring, so its fields are only filled by
        // this call. Subclass constructors call super first, so the fields are set before any
        // subclass code runs.
        SpringUtils.getInstance().autowire(this);
    }

    /** Places the recipe, with what it builds, in a flow zone; with no zone it stays in the default one. */
    public void assignZone(SerializedRecipe recipe, String zone) {
        // A null, empty or blank zone leaves the recipe where it is.
        if (StringUtils.isBlank(zone)) return;
        flowZonesService.attachObjectToZoneWithImpacts(zone, recipe.projectKey, SmartObjectRef.fromSmartName(TaggableType.RECIPE, recipe.name), true);
    }

    /**
     * Creates the recipe in the project of the prototype, which the caller must be able to write, with the
     * missing outputs; fails if the name is taken. The payload is an empty one of the type.
     */
    public TaggableObjectRef create_NT(SerializedRecipe prototype, JsonObject creationSettings) throws Exception {
        // Checked before the copy and the transaction, so a missing project key fails without any
        // work being done.
        if (StringUtils.isBlank(prototype.projectKey)) throw ErrorContext.iae("Required field 'recipe.projectKey' is missing.");
        // The deep copy leaves the caller's prototype untouched, and the recipe type is
        // overwritten with the meta's type whatever the prototype said.
        SerializedRecipe recipe = JSON.deepCopy(prototype);
        recipe.type = meta.getType();
        String projectKey = recipe.projectKey;
        // Everything up to commitV runs in this one transaction. An exception anywhere before it
        // skips the commit, including one thrown by a subclass halfway through creating outputs.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Privileges and the name are checked before any object is created.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            recipeSaveService.checkNameFree(projectKey, recipe.name);
            List<RecipeOutput> missing = new ArrayList<>();
            for (RecipeOutput output : recipe.getFlatOutputs()) {
                // An output counts as existing if any of the five stores holds it, so a reference
                // to an existing folder or model is never recreated as a dataset.
                if (!exists(AnyLoc.resolveSmart(projectKey, output.ref))) missing.add(output);
            }
            createOutputs(recipe, missing, creationSettings);
            // JSON types start with the payload "{}"; code and no-payload types start with an
            // empty string.
            recipeSaveService.create(projectKey, recipe, meta.hasJsonPayload() ? "{}" : "");
            // The zone is read from an optional "zone" key in the creation settings; when it is
            // absent, assignZone gets null and does nothing.
            assignZone(recipe, creationSettings.has("zone") ? creationSettings.get("zone").getAsString() : null);
            t.commitV("Created %s recipe: %s", recipe.type, recipe.getFullId());
        }
        // Logged only after the transaction block exits normally, so a failed creation is not
        // logged here.
        logger.info("Created recipe " + recipe.getFullId() + " with " + recipe.getFlatOutputs().size() + " outputs");
        return new TaggableObjectRef(projectKey, TaggableType.RECIPE, recipe.name);
    }

    /** Creates the outputs of the recipe that do not exist, in the thread's write transaction. */
    protected abstract void createOutputs(SerializedRecipe recipe, List<RecipeOutput> missing, JsonObject creationSettings) throws Exception;

    protected boolean exists(AnyLoc loc) {
        return datasetsDAO.getOrNullUnsafe(loc) != null || managedFolderDAO.getOrNullUnsafe(loc) != null
                || streamingEndpointsDAO.getOrNullUnsafe(loc) != null || savedModelsDAO.getOrNullUnsafe(loc) != null
                || modelEvaluationStoresDAO.getOrNullUnsafe(loc) != null;
    }
}
