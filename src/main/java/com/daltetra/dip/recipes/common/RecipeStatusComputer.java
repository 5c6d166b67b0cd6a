/*
 * Gathers a recipe's status as top-level messages in a fixed order. Inputs and outputs are first
 * checked for existence in a read transaction, then a JSON payload is checked to be an object.
 * Only when neither step produced a fatal message are the output schemas checked through
 * RecipeSchemaService. Services are fetched from Spring per call, since RecipeMeta builds this
 * class with new.
 */
package com.daltetra.dip.recipes.common;

import java.util.List;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.recipes.RecipeSchemaService.RecipeSchemaCheckResult;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Computes the status of a recipe that reads and writes flow objects: its inputs and outputs must
 * exist, and its outputs' schemas should be the ones it writes.
 */
public class RecipeStatusComputer {
    private final SerializedRecipe recipe;
    private final String payload;

    public RecipeStatusComputer(SerializedRecipe recipe, String payload) {
        this.recipe = recipe;
        this.payload = payload;
    }

    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String sequenceId) throws Exception {
        RecipeStatus status = new RecipeStatus.BasicRecipeStatus();
        status.sequenceId = sequenceId;
        // An object counts as present if the dataset store or any of these five other stores holds
        // it; this list also includes the retrievable-knowledge store.
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        List<ProjectObjectsDAO<?>> otherDAOs = List.of(SpringUtils.getBean(ManagedFolderDAO.class), SpringUtils.getBean(StreamingEndpointsDAO.class),
                SpringUtils.getBean(SavedModelsDAO.class), SpringUtils.getBean(ModelEvaluationStoresDAO.class), SpringUtils.getBean(RetrievableKnowledgeDAO.class));
        // The read transaction covers only the existence checks; the payload and schema checks run
        // after it is closed.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            for (RecipeInput input : recipe.getFlatInputs()) {
                AnyLoc loc = AnyLoc.resolveSmart(recipe.projectKey, input.ref);
                // allMatch stops at the first store that has the object. Each missing input adds
                // its own fatal message, so two missing inputs give two messages.
                if (datasetsDAO.getOrNullUnsafe(loc) == null && otherDAOs.stream().allMatch(dao -> dao.getOrNullUnsafe(loc) == null)) {
                    status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_INPUT_NOT_FOUND, "Input %s of recipe %s does not exist", input.ref, recipe.getFullId());
                }
            }
            for (RecipeOutput output : recipe.getFlatOutputs()) {
                AnyLoc loc = AnyLoc.resolveSmart(recipe.projectKey, output.ref);
                if (datasetsDAO.getOrNullUnsafe(loc) == null && otherDAOs.stream().allMatch(dao -> dao.getOrNullUnsafe(loc) == null)) {
                    status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_OUTPUT_NOT_FOUND, "Output %s of recipe %s does not exist", output.ref, recipe.getFullId());
                }
            }
        }
        // Only JSON-payload types are checked here, and the type must be registered, or getMeta
        // throws.
        if (RecipeRegistry.getMeta(recipe).hasJsonPayload() && !isJsonObject(payload)) {
            status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Payload of recipe %s is not a JSON object", recipe.getFullId());
        }
        // Any fatal message so far skips the schema check: a missing input, for example, yields a
        // status with just that error.
        if (status.topLevelMessages.anyFatal()) return status;
        RecipeSchemaCheckResult schemas = SpringUtils.getBean(RecipeSchemaService.class).checkRecipe(authCtx, recipe.projectKey, recipe.name, false, null);
        // Schema messages are kept when the check was computed, or when it reported a fatal
        // message even without being computed.
        if (schemas.computed || schemas.messages.anyFatal()) {
            schemas.messages.messages.forEach(status.topLevelMessages::addMessage);
        }
        return status;
    }

    private static boolean isJsonObject(String s) {
        try {
            // A null payload gives false, and text that does not parse gives false through the
            // catch. Text that parses to something other than an object, such as "[]", also gives
            // false.
            return s != null && JsonParser.parseString(s).isJsonObject();
        } catch (JsonParseException e) {
            return false;
        }
    }
}
