/*
 * Serves the public REST API for the recipes of one project: list, read, status, schema-update
 * check, output schema save, metadata read and write, full update, delete and creation. Each
 * handler authenticates the request and checks a project-level privilege inside a transaction,
 * READ_CONF for reads and WRITE_CONF for writes. Work that only builds the response, such as
 * status computation, schema checks and JSON writing, runs after that transaction is closed.
 * Metadata save, update, delete and create invalidate the project's flow graph cache once their
 * transaction has closed. The constructor fills the type sets and payload-class map that
 * checkChanges uses to reject updates whose roles or payload do not fit the recipe type.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.READ_CONF;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.WRITE_CONF;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.InputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.OutputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipeMeta;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipeMeta;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeMeta;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.pig.PigRecipeMeta;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeMeta;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.r.RRecipeMeta;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.dataflow.exec.sort.SortRecipeMeta;
import com.daltetra.dip.dataflow.exec.sort.SortRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeMeta;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLScriptRecipeMeta;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeMeta;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipeMeta;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeMeta;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.window.WindowRecipeMeta;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeMeta;
import com.daltetra.dip.recipes.code.python.PythonRecipeMeta;
import com.daltetra.dip.recipes.code.spark.PySparkRecipeMeta;
import com.daltetra.dip.recipes.code.spark.SparkRRecipeMeta;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.MultipleOutputDatasetsRecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.export.ExportRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Every route below is relative to /publicapi/projects/{projectKey}/recipes; request parsing, the
 * require checks and response writing use writeJSON, writeMessage, getRequestBodyAs and require
 * from PublicAPIControllerBase.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/recipes")
public class PublicAPIRecipesController extends PublicAPIControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private ModelEvaluationStoresDAO modelEvaluationStoreDAO;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private RecipeSaveService recipeSaveService;
    @Autowired private RecipeSchemaService recipeSchemaService;
    @Autowired private FlowGraphService flowGraphService;

    /**
     * Recipe types whose outputs may use only the role 'main', holding at most one item; it is
     * final, so it is built in the constructor rather than where it is declared.
     */
    private final Set<String> unaryMainOutputRecipes;

    /**
     * Registers the per-type rules that checkChanges reads. The collections declared further down
     * with initializers already exist when this body runs, because Java runs field initializers
     * before the constructor body wherever they appear in the class. A type may be in several
     * collections: grouping is limited to one main input and one main output and also gets payload
     * validation, while join only gets payload validation and no role-arity check.
     */
    public PublicAPIRecipesController() {
        unaryMainInputRecipes.add(GroupingRecipeMeta.META.getType());
        unaryMainInputRecipes.add(DistinctRecipeMeta.META.getType());
        unaryMainInputRecipes.add(WindowRecipeMeta.META.getType());
        unaryMainInputRecipes.add(SyncRecipeMeta.META.getType());
        unaryMainInputRecipes.add(SplitRecipeMeta.META.getType());
        unaryMainInputRecipes.add(TopNRecipeMeta.META.getType());
        unaryMainInputRecipes.add(SortRecipeMeta.META.getType());
        unaryMainInputRecipes.add(PivotRecipeMeta.META.getType());
        unaryMainInputRecipes.add(SamplingRecipeMeta.META.getType());

        unaryMainOutputRecipes = Sets.newHashSet("");
        unaryMainOutputRecipes.add(AutoFeatureGenerationRecipeMeta.META.getType());
        unaryMainOutputRecipes.add(GroupingRecipeMeta.META.getType());
        unaryMainOutputRecipes.add(DistinctRecipeMeta.META.getType());
        unaryMainOutputRecipes.add(WindowRecipeMeta.META.getType());
        unaryMainOutputRecipes.add(SyncRecipeMeta.META.getType());
        // The shaker type is registered by its literal type string rather than through a meta
        // constant.
        unaryMainOutputRecipes.add("shaker");
        unaryMainOutputRecipes.add(ExportRecipeMeta.META.getType());
        unaryMainOutputRecipes.add(VStackRecipeMeta.META.getType());
        unaryMainOutputRecipes.add(SamplingRecipeMeta.META.getType());
        unaryMainOutputRecipes.add(SQLQueryRecipeMeta.META.getType());

        // Maps a visual recipe type to the class its JSON payload must parse into when the recipe
        // is updated; types without an entry get no payload check at all.
        jsonPayloadClass.put(AutoFeatureGenerationRecipeMeta.META.getType(), AutoFeatureGenerationRecipePayloadParams.class);
        jsonPayloadClass.put(GroupingRecipeMeta.META.getType(), GroupingRecipePayloadParams.class);
        jsonPayloadClass.put(DistinctRecipeMeta.META.getType(), DistinctRecipePayloadParams.class);
        jsonPayloadClass.put(WindowRecipeMeta.META.getType(), WindowRecipePayloadParams.class);
        jsonPayloadClass.put(JoinRecipeMeta.META.getType(), JoinRecipePayloadParams.class);
        jsonPayloadClass.put(SplitRecipeMeta.META.getType(), SplitRecipePayloadParams.class);
        jsonPayloadClass.put(TopNRecipeMeta.META.getType(), TopNRecipePayloadParams.class);
        jsonPayloadClass.put(SortRecipeMeta.META.getType(), SortRecipePayloadParams.class);
        jsonPayloadClass.put(PivotRecipeMeta.META.getType(), PivotRecipePayloadParams.class);
        jsonPayloadClass.put(VStackRecipeMeta.META.getType(), VStackRecipePayloadParams.class);

        codeRecipeTypes.add(PythonRecipeMeta.META.getType());
        codeRecipeTypes.add(RRecipeMeta.META.getType());
        codeRecipeTypes.add(PySparkRecipeMeta.META.getType());
        codeRecipeTypes.add(SparkRRecipeMeta.META.getType());
        codeRecipeTypes.add(SparkSQLQueryRecipeMeta.META.getType());
        codeRecipeTypes.add(SQLQueryRecipeMeta.META.getType());
        codeRecipeTypes.add(SQLScriptRecipeMeta.META.getType());
        codeRecipeTypes.add(ImpalaRecipeMeta.META.getType());
        codeRecipeTypes.add(HiveRecipeMeta.META.getType());
        codeRecipeTypes.add(PigRecipeMeta.META.getType());
    }

    @AuditedCall({"msgType", "recipes-list"})
    @RequestMapping(value="/", method=RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        List<SerializedRecipe> recipes;
        // The privilege check runs before the DAO read, so a caller without READ_CONF fails before
        // any recipe is loaded.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            recipes = recipesDAO.listUnsafe(projectKey);
        }
        // The list is serialized after the read transaction has closed.
        writeJSON(resp, recipes);
    }

    @AuditedCall({"msgType", "recipe-get", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
    @RequestMapping(value="/{recipeName:.+}", method=RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String recipeName) throws Exception {
        SerializedRecipe.SerializedRecipeAndPayload recipeAndPayload = new SerializedRecipe.SerializedRecipeAndPayload();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            // Unlike getStatus, which uses getMandatory, this reads with the OrNull lookups and
            // writes whatever they return, so this method has no explicit not-found check.
            recipeAndPayload.recipe = recipesDAO.getOrNullUnsafe(projectKey, recipeName);
            recipeAndPayload.payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
        }
        writeJSON(resp, recipeAndPayload);
    }

    @AuditedCall({"msgType", "recipe-get", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
    @RequestMapping(value="/{recipeName:.+}/status", method = RequestMethod.GET)
    public void getStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String recipeName) throws Exception {
        // Declared outside the transaction because the status computation after the transaction
        // closes needs the same auth context.
        AuthCtx authCtx = null;
        SerializedRecipe sr = null;
        String payloadData;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            sr = recipesDAO.getMandatory(projectKey, recipeName);
            payloadData = recipesDAO.getPayloadOrNull(projectKey, recipeName);
        }
        // The recipe type's registry meta chooses the status computer; a null computer means the
        // type has no computable status, and the caller gets an IllegalArgumentException.
        RecipeStatusComputer computer = RecipeRegistry.getMeta(sr).buildStatusComputer(sr, payloadData);
        if(computer == null) {
            throw new IllegalArgumentException("Recipes of type " + sr.type + " do not have a computable status");
        }
        logger.infoV("Computing status of recipe %s.%s", sr.projectKey, sr.name);
        RecipeStatus fullStatus;
        // Any Throwable, errors included, is turned into a BasicRecipeStatus carrying one fatal
        // ERR_RECIPE_VALIDATION_FAILED message with the full cause chain, so the caller still
        // receives a status body.
        try {
            fullStatus = computer.getFullStatus_NT(authCtx, "");
        } catch (Throwable e) {
            logger.error("Failed to compute recipe status", e);
            fullStatus = new RecipeStatus.BasicRecipeStatus();
            fullStatus.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute recipe status: %s", ExceptionUtils.getMessageWithCauses(e));
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Send visual recipe status: " + JSON.log(fullStatus));
        }
        // Runs after the catch so that the fallback status also gets its gathered frontend message
        // list, summarized before serialization.
        fullStatus.allMessagesForFrontend = fullStatus.gatherAllMessages();
        fullStatus.allMessagesForFrontend.summarize();
        writeJSON(resp, fullStatus);
    }

    @AuditedCall({"msgType", "recipe-get", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
    @RequestMapping(value="/{recipeName:.+}/schema-update", method=RequestMethod.GET)
    public void getSchemaUpdate(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String projectKey, @PathVariable String recipeName,
                              @RequestParam(value = "recipeUpdateOptions", required = false) String recipeUpdateOptionsStr) throws Exception {
        AuthCtx authCtx = null;
        // The options are optional: an absent or blank parameter gives null. They are parsed
        // before authentication and the privilege check.
        JsonObject recipeUpdateOptions = StringUtils.isNotBlank(recipeUpdateOptionsStr) ? JSON.parse(recipeUpdateOptionsStr, JsonObject.class) : null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
        }
        // checkRecipe runs outside the read transaction, using the auth context captured inside
        // it; the true flag and the options are passed through unchanged.
        writeJSON(resp, recipeSchemaService.checkRecipe(authCtx, projectKey, recipeName,true, recipeUpdateOptions));
    }

    /**
     * Request body of updateOutputSchema. computableType must equal the name of a
     * FlowComputable.FCType constant because it is converted with valueOf, and computableId is
     * resolved relative to the URL's project.
     */
    static class OutputSchemaUpdate {
        String computableType;
        String computableId;
        Schema newSchema;
        boolean dropAndRecreate;
        boolean synchronizeMetastore;
    }

    @AuditedCall({"msgType", "dataset-save-schema", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
    @RequestMapping("/{recipeName:.+}/actions/updateOutputSchema")
    public void saveRecipeOutputSchema(HttpServletRequest req, HttpServletResponse resp,
                                       @PathVariable String projectKey) throws Exception {
        OutputSchemaUpdate update = getRequestBodyAs(req, OutputSchemaUpdate.class);

        // The computable's location comes from the body and the URL project key, resolved before
        // the write transaction opens.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, update.computableId);
        Callable<RecipeSaveService.RecipeSchemaUpdatedWarnings> delayedUpdateResult;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, WRITE_CONF);
            // FCType.valueOf throws IllegalArgumentException for a type name that is not a
            // constant. The service returns a Callable instead of the warnings themselves, and the
            // last argument is passed as null.
            delayedUpdateResult = recipeSchemaService.updateComputableOutputSchemaForRecipe(t.getUser(), projectKey, FlowComputable.FCType.valueOf(update.computableType), loc, update.newSchema, update.dropAndRecreate, update.synchronizeMetastore, null);
            t.commit("Updated schema of " + loc.getFullName() + " from recipe in project " + projectKey);
        }
        // The Callable is invoked only after the transaction has committed and closed, so the
        // warnings are computed outside it; its result is written as the response.
        writeJSON(resp, delayedUpdateResult.call());
    }

    @AuditedCall({"msgType", "recipe-get-meta", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
    @RequestMapping(value="/{recipeName}/metadata", method=RequestMethod.GET)
    public void getMetadata(HttpServletRequest req, HttpServletResponse resp,
                            @PathVariable String projectKey, @PathVariable String recipeName) throws Exception {
        SerializedRecipe recipe;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeName);
        }
        // Copies the four metadata fields into ObjectCompleteMetadata. Tags go from the stored
        // list into a HashSet, so duplicates collapse and order is not kept: ["b","a","b"] is
        // returned as a set of "a" and "b".
        ObjectCompleteMetadata ocm = new ObjectCompleteMetadata();
        ocm.checklists = recipe.checklists;
        ocm.description = recipe.description;
        ocm.tags = Sets.newHashSet(recipe.tags);
        ocm.custom = recipe.customMeta;
        writeJSON(resp, ocm);
    }

    @AuditedCall({"msgType", "recipe-save-meta", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
    @RequestMapping(value="/{recipeName}/metadata", method=RequestMethod.PUT)
    public void putMetadata(HttpServletRequest req, HttpServletResponse resp,
                            @PathVariable String projectKey, @PathVariable String recipeName) throws Exception {
        ObjectCompleteMetadata ocm = getRequestBodyAs(req, ObjectCompleteMetadata.class);
        // Checklists, tags and custom metadata are required; description is not, so a body without
        // it sets the stored description to null.
        require(ocm.checklists != null, "checklists are missing");
        require(ocm.tags != null, "tags are missing");
        require(ocm.custom != null, "custom metadata are missing");
        final String fullName = projectKey + "." + recipeName;

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            // The stored recipe and payload are loaded so that only the four metadata fields
            // change; the payload is saved back exactly as read.
            SerializedRecipe recipe = recipesDAO.getMandatory(projectKey, recipeName);
            String payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
            recipe.checklists = ocm.checklists;
            recipe.description = ocm.description;
            // Tags come back from the request as a set and are stored as a list in that set's
            // iteration order.
            recipe.tags = Lists.newArrayList(ocm.tags);
            recipe.customMeta = ocm.custom;
            recipeSaveService.save(projectKey, recipe, payload);
            t.commit("Updated metadata for " + fullName);
        }
        // Reached only when save and commit did not throw, since an exception leaves the
        // try-with-resources block first.
        flowGraphService.invalidateCache(projectKey);
        writeMessage(resp, "Updated metadata %s", fullName);
    }

    @AuditedCall({"msgType", "recipe-save", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
    @RequestMapping(value="/{recipeName:.+}", method=RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String recipeName) throws Exception {
        SerializedRecipe.SerializedRecipeAndPayload recipeAndPayload = getRequestBodyAs(req, SerializedRecipe.SerializedRecipeAndPayload.class);
        require(recipeAndPayload.recipe != null, "Required field 'recipe' is missing.");
        // The payload is required only when the registry meta for the body's recipe type reports a
        // JSON payload.
        if(RecipeRegistry.getMeta(recipeAndPayload.recipe.type).hasJsonPayload()){
            require(recipeAndPayload.payload != null, "Required field 'payload' is missing.");
        }
        require(StringUtils.isNotBlank(recipeAndPayload.recipe.projectKey), "Required field 'recipe.projectKey' is missing.");
        require(StringUtils.isNotBlank(recipeAndPayload.recipe.name), "Required field 'recipe.name' is missing.");
        require(StringUtils.isNotBlank(recipeAndPayload.recipe.type), "Required field 'recipe.type' is missing.");
        // The body must name the same recipe as the URL. A PUT to .../recipes/compute_a whose body
        // has recipe.name "compute_b" is rejected, so a recipe cannot be renamed through this
        // endpoint.
        require(recipeAndPayload.recipe.projectKey.equals(projectKey), "Recipe projectKey does not match the requested URL");
        require(recipeAndPayload.recipe.name.equals(recipeName), "Recipe name does not match the requested URL (renaming forbidden)");
        final String fullName = projectKey + "." + recipeName;

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            // The stored recipe is loaded so checkChanges can compare types against it; the stored
            // payload is passed along with it.
            SerializedRecipe recipe = recipesDAO.getMandatory(projectKey, recipeName);
            String payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
            checkChanges(fullName, recipe, payload, recipeAndPayload.recipe, recipeAndPayload.payload);
            // Saving happens only after checkChanges passes; a rejected change throws before the
            // save and the commit.
            recipeSaveService.save(projectKey, recipeAndPayload.recipe, recipeAndPayload.payload);
            t.commit("Updated recipe " + fullName);
        }
        flowGraphService.invalidateCache(projectKey);
        writeMessage(resp, "Updated recipe %s", fullName);
    }

    /**
     * Recipe types whose inputs may use only the role 'main', holding at most one item; filled by
     * the constructor.
     */
    private final Set<String> unaryMainInputRecipes = Sets.newHashSet();
    private final Set<String> codeRecipeTypes = Sets.newHashSet();
    private final Map<String, Class<?>> jsonPayloadClass = Maps.newHashMap();

    /**
     * Checks an incoming recipe against the stored one and the per-type rules, throwing
     * IllegalArgumentException at the first rule broken: changed type, then input roles, then
     * output roles, then payload parsing.
     */
    private void checkChanges(String fullName, SerializedRecipe oldRecipe, String oldPayload, SerializedRecipe newRecipe,  String newPayload) {
        if(oldRecipe.type.equals(newRecipe.type) == false) {
            throw new IllegalArgumentException("Cannot change type of recipe " + fullName + " from " + oldRecipe.type + " to " + newRecipe.type);
        }
        // Each map goes from role name to item count; inputs {"main": [ds1, ds2]} give {"main"=2}.
        Map<String, Integer> inputArities = Maps.newHashMap();
        Map<String, Integer> outputArities = Maps.newHashMap();
        for(Entry<String, InputRole> input : newRecipe.getInputsUnsafe().entrySet()) {
            inputArities.put(input.getKey(), input.getValue().items.size());
        }
        for(Entry<String, OutputRole> output : newRecipe.getOutputsUnsafe().entrySet()) {
            outputArities.put(output.getKey(), output.getValue().items.size());
        }
        // A unary-input type may have no input role at all, or exactly one role named main with
        // zero or one item. For a grouping recipe, {"main"=2} fails with "multiple inputs" and
        // {"main"=1, "extra"=1} fails with "multiple input roles".
        if(unaryMainInputRecipes.contains(newRecipe.type)){
            if(inputArities.size() > 1) {
                throw new IllegalArgumentException("Cannot set multiple input roles on recipe " + fullName + " of type " + newRecipe.type);
            }
            if(inputArities.size() == 1){
                if(!inputArities.containsKey("main")){
                    throw new IllegalArgumentException("Cannot set input roles other than 'main' on recipe " + fullName + " of type " + newRecipe.type);
                }
                if(inputArities.get("main") > 1){
                    throw new IllegalArgumentException("Cannot set multiple inputs on recipe " + fullName + " of type " + newRecipe.type);
                }
            }
        }

        // Same rule applied to output roles for the unary-output types; an empty output map
        // passes.
        if(unaryMainOutputRecipes.contains(newRecipe.type)){
            if(outputArities.size() > 1) {
                throw new IllegalArgumentException("Cannot set multiple output roles on recipe " + fullName + " of type " + newRecipe.type);
            }
            if(outputArities.size() == 1){
                if(!outputArities.containsKey("main")){
                    throw new IllegalArgumentException("Cannot set output roles other than 'main' on recipe " + fullName + " of type " + newRecipe.type);
                }
                if(outputArities.get("main") > 1){
                    throw new IllegalArgumentException("Cannot set multiple outputs on recipe " + fullName + " of type " + newRecipe.type);
                }
            }
        }

        // Only types with a registered payload class are parsed; the parse result is discarded and
        // serves only as a format check.
        if(jsonPayloadClass.containsKey(newRecipe.type)){
            try{
                Object parsed = JSON.parse(newPayload, jsonPayloadClass.get(newRecipe.type));
                // This throw sits inside the try, so the catch below also catches it: a null parse
                // reaches the caller as the unparseable-payload exception, with the empty-payload
                // exception as its cause.
                if(parsed == null) {
                    throw new IllegalArgumentException("Cannot set empty payload on recipe " + fullName + " of type " + newRecipe.type);
                }
            } catch (Exception ex){
                throw new IllegalArgumentException("Cannot set unparseable payload on recipe " + fullName + " of type " + newRecipe.type, ex);
            }
        }
    }

    @AuditedCall({"msgType", "recipe-delete", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
    @RequestMapping(value="/{recipeName:.+}", method=RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String recipeName) throws Exception {
        final String fullName = projectKey + "." + recipeName;

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            recipesDAO.getMandatoryUnsafe(projectKey, recipeName); // just to check existence
            // Deletion goes through RecipeSaveService once the recipe is known to exist; the
            // commit message and the response both use projectKey.recipeName.
            recipeSaveService.delete(projectKey, recipeName);
            t.commit("Deleted recipe " + fullName);
        }
        flowGraphService.invalidateCache(projectKey);
        writeMessage(resp, "Deleted recipe %s", fullName);
    }

    /**
     * Body of create. recipePrototype carries the type, an optional name and the input and output
     * refs. creationSettings holds the creator's settings plus the keys rawCreation, rawPayload
     * and zone, which create reads directly.
     */
    public static class RecipeCreationInfo{
        public SerializedRecipe recipePrototype;
        public JsonObject creationSettings;

        /**
         * creationSettings starts as an empty JsonObject; create calls has() and get() on it
         * without a null check.
         */
        public RecipeCreationInfo(){
            creationSettings = new JsonObject();
        }
    }

    /**
     * Response body of create, holding the final recipe name, which may differ from the name in
     * the request.
     */
    public static class RecipeCreated {
        public String name;
        RecipeCreated(String name) {
            this.name = name;
        }
    }

    /**
     * Annotated AuditInline instead of AuditedCall: the recipe-create audit event is emitted by
     * hand at the end, once the final name is known.
     */
    @AuditInline
    @RequestMapping(value="/", method=RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        RecipeCreationInfo creationInfo = getRequestBodyAs(req, RecipeCreationInfo.class);
        require(StringUtils.isNotBlank(creationInfo.recipePrototype.type), "Required field 'recipe.type' is missing.");
        // Only the presence of the key matters, so {"rawCreation": false} still selects raw
        // creation.
        boolean rawCreation = creationInfo.creationSettings.has("rawCreation");
        // Without a name, the recipe is named after its first flat output; an output ref
        // "sales_by_region" gives "compute_sales_by_region". With neither a name nor an output,
        // creation is refused.
        if (creationInfo.recipePrototype.name == null) {
            List<RecipeOutput> outputs = creationInfo.recipePrototype.getFlatOutputs();
            if (outputs.isEmpty()) throw new IllegalArgumentException("Recipe name not provided and no output given, cannot auto-assign name");
            creationInfo.recipePrototype.name = "compute_" + outputs.get(0).ref;
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // The meta lookup and the creator are built before any transaction; the creator's concrete
        // class decides which output checks apply below.
        RecipeMeta meta = RecipeRegistry.getMeta(creationInfo.recipePrototype.type);
        GenericRecipeCreator creator = meta.buildCreator(authCtx);
        assert creator != null;

        // This read transaction is used only for validation; the recipe is created later, either
        // in a separate write transaction or by create_NT.
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, WRITE_CONF);
            // Raw creation skips every input, output and connection check; only the WRITE_CONF
            // check applies to it.
            if (!rawCreation) {
                List<RecipeInput> inputs = creationInfo.recipePrototype.getFlatInputs();
                for (RecipeInput input : inputs) {
                    if (StringUtils.isBlank(input.ref)) {
                        throw ErrorContext.iae("Unnamed input");
                    }
                    // Each input ref must resolve, relative to the URL project, to an object that
                    // find locates; a blank ref is refused before the lookup.
                    AnyLoc loc = AnyLoc.resolveSmart(projectKey, input.ref);
                    Object object = find(loc);
                    if (object == null) {
                        throw ErrorContext.iaef("Input %s not found in context of project %s, cannot be used", input.ref, projectKey);
                    }
                }

                // Outputs that find does not locate are counted as outputs the creator will have
                // to create; outputs [existing, new1, new2] give 2.
                int outputsToCreate = 0;
                List<RecipeOutput> outputs = creationInfo.recipePrototype.getFlatOutputs();
                for (RecipeOutput output : outputs) {
                    if (StringUtils.isBlank(output.ref)) {
                        throw ErrorContext.iae("Unnamed output");
                    }
                    AnyLoc loc = AnyLoc.resolveSmart(projectKey, output.ref);
                    Object object = find(loc);
                    if (object == null) {
                        outputsToCreate ++;
                    }
                }
                // For a multiple-output creator the settings are parsed as
                // MultipleOutputRecipeCreationSettings, and every entry in every role's map needs
                // a connection id naming an existing connection, whatever outputsToCreate is.
                if (creator instanceof MultipleOutputDatasetsRecipeCreator) {
                    MultipleOutputDatasetsRecipeCreator.MultipleOutputRecipeCreationSettings datasetCreationSettings;
                    try {
                        datasetCreationSettings = JSON.parse(creationInfo.creationSettings, MultipleOutputDatasetsRecipeCreator.MultipleOutputRecipeCreationSettings.class);
                    } catch (Exception e) {
                        throw ErrorContext.iae("The params in the creationInfo are missing, cannot create output dataset", e);
                    }
                    // Every output dataset to create needs an existing connection
                    for (Map<String, ManagedDatasetsCreationService.ManagedDatasetCreationSettings> outputDatasetsCreationSettingsMap : datasetCreationSettings.outputDatasetsCreationSettingsByRole.values()) {
                        for (ManagedDatasetsCreationService.ManagedDatasetCreationSettings outputDatasetCreationSettings : outputDatasetsCreationSettingsMap.values()) {
                            if (outputDatasetCreationSettings == null || StringUtils.isBlank(outputDatasetCreationSettings.connectionId)) {
                                throw ErrorContext.iae("Need to create output dataset, need a connection to create it in");
                            }
                            String connectionId = outputDatasetCreationSettings.connectionId;
                            DSSConnection connection = connectionsDAO.getConnectionUnsafeUnexpanded(authCtx, connectionId);
                            if (connection == null) {
                                throw ErrorContext.iaef("Connection %s not found", outputDatasetCreationSettings.connectionId);
                            }
                        }
                    }
                } else {
                    // Other creators can create at most one output; the example above, with 2 to
                    // create, fails with "would need 2".
                    if (outputsToCreate > 1) {
                        throw ErrorContext.iaef("Only one dataset output can be created (would need %d)", outputsToCreate);
                    }

                    // When every output already exists, no creation settings are parsed or
                    // checked.
                    if (outputsToCreate == 1) {
                        SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings datasetCreationSettings;
                        try {
                            datasetCreationSettings = JSON.parse(creationInfo.creationSettings, SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings.class);
                        } catch (Exception e) {
                            throw ErrorContext.iae("The params in the creationInfo are missing, cannot create output dataset", e);
                        }
                        // At least one of createOutputDataset and createOutputFolder must be set
                        // for the one missing output.
                        if(!datasetCreationSettings.createOutputDataset && !datasetCreationSettings.createOutputFolder) {
                            throw ErrorContext.iae("Need to create output dataset or folder, but creationInfo params are suppressing it");
                        }

                        String connectionId;
                        // When both flags are set, the dataset settings win and the folder
                        // settings are not looked at.
                        if (datasetCreationSettings.createOutputDataset) {
                            if (datasetCreationSettings.outputDatasetSettings == null ||  StringUtils.isBlank(datasetCreationSettings.outputDatasetSettings.connectionId)) {
                                throw ErrorContext.iae("Need to create output dataset, need a connection to create it in");
                            } else {
                                connectionId = datasetCreationSettings.outputDatasetSettings.connectionId;
                            }
                        } else if (datasetCreationSettings.createOutputFolder) {
                            if (datasetCreationSettings.outputFolderSettings == null ||  StringUtils.isBlank(datasetCreationSettings.outputFolderSettings.connectionId)) {
                                throw ErrorContext.iae("Need to create output folder, need a connection to create it in");
                            } else {
                                connectionId = datasetCreationSettings.outputFolderSettings.connectionId;
                            }
                        } else {
                            // Cannot be reached, since the check above guarantees that at least
                            // one of the two flags is true.
                            throw new Error("unreachable");
                        }

                        // This branch looks the connection up with getConnection, while the
                        // multiple-output branch uses getConnectionUnsafeUnexpanded; both refuse a
                        // missing connection.
                        DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionId);
                        if (connection == null) {
                            throw ErrorContext.iaef("Connection %s not found", connectionId);
                        }
                    }
                }
            }
        }
        
        if (rawCreation) {
            // Raw creation works on a deep copy of the prototype; only the final name is written
            // back to the prototype at the end of the block, and the audit event and the response
            // then use it.
            SerializedRecipe recipe = JSON.deepCopy(creationInfo.recipePrototype);
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                logger.info("Performing raw creation of recipe of type: " + meta.getType());
                recipe.projectKey = projectKey;
                // The requested name goes through transmogrifyName before saving, so the stored
                // name may differ from the one requested; the result is the name reported to the
                // caller.
                recipe.name = recipeSaveService.transmogrifyName(recipe.projectKey, recipe.name);
                // rawPayload is optional and read as a string; when absent, the recipe is created
                // with a null payload.
                String rawPayload = creationInfo.creationSettings.has("rawPayload") ? creationInfo.creationSettings.get("rawPayload").getAsString() : null;
                SerializedRecipe savedRecipe  = recipeSaveService.create(projectKey, recipe, rawPayload);
                // The returned recipe's name is overwritten with the transmogrified name so that
                // assignZone and the write-back below see that name.
                savedRecipe.name = recipe.name;
                // The zone key is optional; when absent, null is passed and assignZone decides
                // what that means.
                String targetZone = creationInfo.creationSettings.has("zone") ? creationInfo.creationSettings.get("zone").getAsString() : null;
                // Assigning the zone of the recipe if needed
                creator.assignZone(savedRecipe, targetZone);
                t.commitV("Created %s recipe: %s", recipe.type, recipe.getFullId());
                creationInfo.recipePrototype.name = savedRecipe.name;
            }
        } else {
            // Non-raw creation is left entirely to the type's creator; the recipe's name is taken
            // from the id of the object it returns.
            creationInfo.recipePrototype.name = creator.create_NT(creationInfo.recipePrototype, creationInfo.creationSettings).id;
        }

        // Runs after either creation branch has succeeded; a failure in either branch skips the
        // cache invalidation, the audit event and the response.
        flowGraphService.invalidateCache(projectKey);
        auditTrailService.generic("recipe-create").
                with("projectKey", projectKey).
                with("recipeName", creationInfo.recipePrototype.name).
                with("type", creationInfo.recipePrototype.type).
                emit();
        writeJSON(resp, new RecipeCreated(creationInfo.recipePrototype.name));
    }

    /**
     * Lookups run in a fixed order (dataset, streaming endpoint, managed folder, saved model,
     * model evaluation store, knowledge bank) and the first match wins. The result is used only as found or not
     * found.
     */
    private Object find(AnyLoc loc) throws IOException {
        SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(loc);
        if (dataset != null) return dataset;

        StreamingEndpoint se = streamingEndpointsDAO.getOrNullUnsafe(loc);
        if (se != null) return se;

        ManagedFolder folder = managedFolderDAO.getOrNullUnsafe(loc);
        if (folder != null) return folder;

        SavedModel model = savedModelsDAO.getOrNullUnsafe(loc);
        if (model != null) return model;

        ModelEvaluationStore mes = modelEvaluationStoreDAO.getOrNullUnsafe(loc);
        if (mes != null) return mes;

        // The knowledge lookup is the last step, so null comes back only when no store holds the
        // location; create treats that as a missing input or as an output to create.
        return retrievableKnowledgeDAO.getOrNullUnsafe(loc);
    }

    /**
     * Shared static logger for the status computation and raw creation messages of this
     * controller.
     */
    static DKULogger logger = DKULogger.getLogger("dip.api.recipe");
}
