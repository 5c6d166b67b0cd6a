/*
 * Serves the project's API-service endpoints under one URL prefix: reading, listing, saving,
 * creating and deleting service configs, adding endpoints, generating OpenAPI docs, building,
 * listing, downloading, deleting and publishing packages, building sample queries, replaying test
 * queries and deploying to the dev server. Most handlers follow the same pattern. They open a read
 * or write transaction, resolve the user and check a project-level privilege inside it, do the
 * work through an injected service, commit when writing, and then write JSON to the response.
 * Slower follow-up work, such as timelines, interests, test queries, dev deployment and
 * publishing, runs after the transaction closes, using the user resolved inside it. Audit records
 * come from the @AuditedCall annotations, whose ${...} placeholders name request parameters.
 */
package com.daltetra.dip.server.lambda;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
import com.daltetra.dip.lambda.mgmt.PackagesMgmtServiceImpl;
import com.daltetra.dip.lambda.mgmt.PackagesService;
import com.daltetra.dip.lambda.mgmt.devserver.APIDesignerTestQueriesService;
import com.daltetra.dip.lambda.mgmt.devserver.APIDesignerTestQueriesService.LambdaTestType;
import com.daltetra.dip.lambda.mgmt.devserver.LambdaDevServerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditTransformer;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.openapi.OpenAPIService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionRequestItem;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionResult;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.lambda.APIServiceCodes;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.daltetra.lambda.model.studioconfig.LambdaService.LambdaServiceListItem;
import com.daltetra.lambda.model.studioconfig.LambdaService.LambdaServiceSummary;
import com.daltetra.lambda.model.studioconfig.LambdaService.LambdaServiceSummary.Package;
import com.daltetra.lambda.model.studioconfig.OpenAPIDoc;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Each handler writes its own output through the HttpServletResponse, so all mapped methods return
 * void instead of a view or body.
 */
@Controller @RequestMapping("/api/lambda-services")
public class LambdaServicesController extends DIPInternalControllerBase {

    @Autowired private TransactionService transactionService;
    
    @Autowired private TaggableObjectsService taggableObjectsService;

    @Autowired private ProjectsService projectsService;

    @Autowired private UIAuthService authService;

    @Autowired private LambdaDevServerService lambdaDevServerService;

    /**
     * Used both to build sample queries from a dataset and to replay test queries against a
     * service endpoint.
     */
    @Autowired private APIDesignerTestQueriesService devtoolsService;

    @Autowired private LambdaServicesCRUDService crudService;

    /**
     * Only used to start package generation; listing, reading, deleting and publishing packages go
     * through packagesService.
     */
    @Autowired private PackagesMgmtServiceImpl packagesMgmtService;

    @Autowired private PackagesService packagesService;

    @Autowired private DatasetsDAO datasetsDAO;

    @Autowired private SavedModelsDAO savedModelsDAO;

    @Autowired private TimelinesService timelinesService;

    @Autowired private InterestsService interestsService;

    @Autowired private OpenAPIService openAPIService;
    
    /**
     * Decrypts the auth realm's keys before a summary is returned, and decrypts the service API
     * key before test queries are replayed.
     */
    @Autowired private PasswordEncryptionService passwordEncryptionService;
    
    @Autowired private VariablesService variablesService;

    static {
        // Runs once, when this controller class is loaded, so it happens before any handler parses
        // an endpoint config with JSON.parse.
        DKUtils.forceInit(DSSLambdaEndpointConfig.class);
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.lambda.controller");

    /**
     * Builds the service summary in two phases. Inside a read transaction it checks READ_CONF,
     * loads the config and lists the packages. After the transaction closes it adds the timeline
     * and the user's interest for the already loaded object.
     */
    @AuditedCall({"msgType","lambda-get","projectKey","${projectKey}", "serviceId", "${id}"})
    @RequestMapping(value = "/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp,
                        @RequestParam String projectKey,
                        @RequestParam String id
    ) throws Exception {
        LambdaServiceSummary summary = new LambdaServiceSummary();
        // Declared outside the try block because the interest lookup after the transaction needs
        // the same user.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            LambdaService service = crudService.getMandatory(projectKey, id);
            // A service may have no auth realm; decryption is skipped then. When it runs, the keys
            // sent in the summary are in decrypted form.
            if(service.authRealm != null) {
                service.authRealm.decryptKeysIfEncrypted(passwordEncryptionService);
            }
            summary.object = service;
            // getSummaryPackages checks READ_CONF a second time, this time from the request rather
            // than from authCtx.
            summary.packages = getSummaryPackages(req, projectKey, id);
        }

        // Called after the read transaction has closed, on summary.object, which was set inside
        // it.
        summary.timeline = timelinesService.getObjectTimeline_NT(summary.object, 0, 100);
        summary.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summary.object);

        writeJSONWithNoNaNAndNull(resp, summary);
    }

    /**
     * Returns the full config list of every service in the project. The permission check and the
     * serialization both happen inside the read transaction.
     */
    @AuditedCall({"msgType","lambda-list","projectKey","${projectKey}"})
    @RequestMapping(value = "/list")
    public void listServices(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String projectKey
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            writeJSON(resp, crudService.list(projectKey));
        }
    }

    /**
     * Shares the audit msgType with /list, so the two calls cannot be told apart in the audit log.
     * Each service is wrapped as a list item, with edition info taken from its tags.
     */
    @AuditedCall({"msgType","lambda-list","projectKey","${projectKey}"})
    @RequestMapping(value = "/list-heads")
    public void listHeads(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String projectKey
    ) throws Exception {
        TaggableObjectsService.FilteredTaggableItems<LambdaServiceListItem> heads = new TaggableObjectsService.FilteredTaggableItems<>();

        AuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // One list item per service, in the order crudService.list returns them.
            for (LambdaService service : crudService.list(projectKey)) {
                LambdaServiceListItem listItem = new LambdaServiceListItem(service);
                taggableObjectsService.setEditionInfoFromTags(service, listItem);
                heads.items.add(listItem);
            }
        }

        // Interest enrichment runs after the transaction has closed, for the DSS user tied to the
        // auth context resolved inside it.
        interestsService.enrichHeads(user.getAssociatedDSSUser(), projectKey, heads.items);
        writeJSON(resp, heads);
    }

    /**
     * The whole service config arrives as a JSON string in the "service" parameter. The audit
     * entry's serviceId therefore starts as that JSON, and ServiceIdTransformer reduces it.
     */
    @AuditedCall(value = {"msgType","lambda-save","projectKey","${projectKey}", "serviceId", "${service}"}, transformer = ServiceIdTransformer.class)
    @RequestMapping(value = "/save")
    public void saveService(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String projectKey,
                            @RequestParam String service
    ) throws Exception {
        // Parsed before the write transaction opens, so malformed JSON fails without starting a
        // transaction.
        LambdaService serviceObj = JSON.parse(service, LambdaService.class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // Fills in any query key left blank, for example a newly added key with an empty key
            // string. It gets a generated secret of length 32, the current time and the
            // transaction user's identifier. A key that already has a value, such as "abc", is
            // kept unchanged.
            for(QueryAPIKey qak : serviceObj.authRealm.queryKeys) {
                if(StringUtils.isBlank(qak.key)) {
                    qak.key = SecretKeyGenerator.generate(32);
                    qak.createdOn = System.currentTimeMillis();
                    qak.createdBy = t.getUser().getIdentifier();
                }
            }
            // The automated OpenAPI docs are refreshed on the parsed object before
            // crudService.save, so the saved config carries them.
            openAPIService.updateServiceEndpointsAutomatedOpenAPIDoc(req, projectKey, serviceObj);
            crudService.save(serviceObj);
            t.commit("Updated Lambda service config");
        }
        // The response echoes the saved object, including any keys generated above, so the client
        // learns their values.
        writeJSON(resp, serviceObj);
    }

    /**
     * Works in two steps. A read transaction checks WRITE_CONF and looks up the saved model the
     * endpoint refers to, which may be null. The default OpenAPI doc is then attached outside any
     * transaction, and a separate write transaction adds the endpoint.
     */
    @AuditedCall({"msgType","lambda-save","projectKey","${projectKey}", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/add-endpoint")
    public void addEndpoint(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String projectKey,
                            @RequestParam String serviceId,
                            @RequestParam String endpoint,
                            @RequestParam String createService
    ) throws Exception {
        DSSLambdaEndpointConfig endpointObj = JSON.parse(endpoint, DSSLambdaEndpointConfig.class);
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // The saved model found here feeds the default OpenAPI doc built on the next
            // statement.
            sm = openAPIService.getSavedModelFromEndpointForOpenAPIDocGenerationOrNull_Check(req, projectKey, endpointObj);
        }
        openAPIService.addDefaultOpenAPIDocToEndpoint(endpointObj, sm);

        LambdaService service;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Only the exact string "true" turns on service creation; "TRUE", "1" or any other
            // value means false.
            boolean serviceCreation = "true".equals(createService);
            service = crudService.addEndpoint(projectKey, serviceId, endpointObj, serviceCreation);
            t.commit("Updated Lambda service config: added an endpoint");
        }
        writeJSON(resp, service);
    }

    /**
     * Single-service delete. The WRITE_CONF check and the deletion share one write transaction, so
     * a failed check commits nothing.
     */
    @AuditedCall({"msgType","lambda-delete","projectKey","${projectKey}", "serviceId", "${id}"})
    @RequestMapping(value = "/delete")
    public void deleteService(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String id
    ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            crudService.delete(projectKey, id);
            t.commit("Deleted Lambda service");
        }
    }

    @RequestMapping(value = "/delete-multi")
    public void deleteServiceMulti(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String requests,
                              @RequestParam String contextProjectKey
    ) throws Exception {
        // Parsed into a HashSet, so duplicate request items collapse to one before any check.
        Set<DeletionRequestItem> refs = JSON.parse(requests, new TypeToken<HashSet<DeletionRequestItem>>(){});
        Set<DeletionRequestItem> toDelete = new HashSet<>();
        // Assigned inside the read transaction and reused to open each write transaction in the
        // second pass.
        AuthCtx authCtx = null;
        Map<DeletionRequestItem, TaggableObject> tObjects = new HashMap<>(refs.size());
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            for (DeletionRequestItem dr : refs) {
                // NB: no global admin ability to delete foreign object
                boolean isForeign = dr.id.contains(".") || (contextProjectKey != null && !contextProjectKey.equals(dr.projectKey));
                if (!isForeign) {
                    toDelete.add(dr);
                    // A failed permission check throws out of the first pass, so the whole request
                    // fails before anything is deleted.
                    failIfCannotDelete(dr, authCtx);
                    // Loads the object now so that the second pass can take the project key and id
                    // from it, not from the raw request item.
                    tObjects.put(dr, getTaggableObjectAndCheckPerm(dr, authCtx));
                }
            }
        }

        DeletionResult result = new DeletionResult();
        for (DeletionRequestItem dr : toDelete) {
            try {
                TaggableObject to = tObjects.get(dr);
                // One transaction per item, so each successful deletion is committed on its own,
                // even if a later item fails.
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    crudService.delete(to.getProjectKey(), to.getId());
                    t.commit("Deleted " + to.getTaggableType().toHumanReadableString() + " " + to.getFullId());
                }
            } catch (Exception e) {
                logger.error("Failed to delete item ", e);
                // A failure becomes a warning in the returned DeletionResult, with the messages of
                // the exception and its causes. The loop then continues with the next item.
                result.withWarningV(APIServiceCodes.ERR_ENDPOINT_INVALID_CONFIG, "Failed to delete item: %s", ExceptionUtils.getMessageWithCauses(e));
            }
        }

        writeJSON(resp, result);
    }

    /**
     * The new config is written to the response inside the write transaction, before the commit.
     */
    @AuditedCall({"msgType","lambda-create","projectKey","${projectKey}", "serviceId", "${id}"})
    @RequestMapping(value = "/create")
    public void createNewService(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String projectKey,
                                 @RequestParam String id
    ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            LambdaService config = crudService.create(projectKey, id);
            writeJSON(resp, config);
            t.commit("Created new Lambda service");
        }
    }

    /**
     * Builds an OpenAPI doc for the posted endpoint without saving anything. Both flags default to
     * true. A saved model is looked up only when isManual is false; otherwise null is passed to
     * the generator.
     */
    @AuditedCall({"msgType", "lambda-generate-endpoint-open-api", "projectKey", "${projectKey}", "endpoint", "${endpoint}", "enabled", "${enabled}", "isManual", "${isManual}"})
    @RequestMapping(value = "/generate-endpoint-open-api")
    public void generateEndpointOpenAPI(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String projectKey,
                                        @RequestParam String endpoint,
                                        @RequestParam(defaultValue = "true") boolean enabled,
                                        @RequestParam(defaultValue = "true") boolean isManual
    ) throws Exception {
        DSSLambdaEndpointConfig endpointObj = JSON.parse(endpoint, DSSLambdaEndpointConfig.class);
        SavedModel savedModel = null;
        if(!isManual) {
            try (Transaction t = transactionService.beginRead()) {
                savedModel = openAPIService.getSavedModelFromEndpointForOpenAPIDocGenerationOrNull_Check(req, projectKey, endpointObj);
            }
        }
        OpenAPIDoc openAPI = openAPIService.generateEndpointOpenAPIDoc(endpointObj, savedModel, enabled, isManual);
        logger.infoV("Generate OpenAPI doc for endpoint %s", endpointObj.id);
        writeJSON(resp, openAPI);
    }

    /**
     * Starts building a package for a service. It checks WRITE_CONF, loads the config and creates
     * the package directory. It then starts generation and returns the resulting future as JSON.
     * The whole sequence runs inside one read transaction.
     */
    @AuditedCall({"msgType","lambda-start-prepare","projectKey","${projectKey}", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/packages/start-prepare")
    public void startPreparePackage(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String projectKey,
                                    @RequestParam String serviceId,
                                    @RequestParam String packageId,
                                    @RequestParam(required = false) @Nullable String releaseNotes
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            AuthCtx liu =  authService.getMandatoryUser(req);
            LambdaService config = crudService.getOrNull(projectKey, serviceId);
            // A missing service raises NotFoundException rather than the generic failure a
            // mandatory lookup would give.
            if (config == null) throw new NotFoundException("Service " + serviceId + " not found");
            // Non-blank release notes are expanded with the project variables, leaving unresolved
            // references in place, and trimmed. They are set only on the in-memory config handed
            // to generation; the config is not saved here.
            if(StringUtils.isNotBlank(releaseNotes)) {
                VariablesContext context = variablesService.getForProject(projectKey);
                config.releaseNotes = context.expandAllowUnresolved(releaseNotes).trim();
            }

            SerializedProject project = projectsService.getMandatory(projectKey);

            // The directory exists before generation starts, so the cleanup below has something to
            // remove if starting fails.
            File destDir = packagesService.mkdir(projectKey, serviceId, packageId);

            FutureResponse<InfoMessage.InfoMessages> fr;
            // If starting generation throws, the new package directory is deleted and the
            // exception is rethrown. A failed start therefore leaves no empty package behind.
            try {
                fr = packagesMgmtService.startGeneratingPackage(destDir, projectKey, config, project.permissions, liu, false);
            } catch (Exception e) {
                logger.debugV("Failed to generate package '%s' for API service '%s'. Deleting the package directory.", packageId, serviceId);
                packagesService.delete(projectKey, serviceId, packageId);
                throw e;
            }

            logger.info("Writing into " + destDir);
            writeJSON(resp, fr);
        }
    }

    /**
     * Builds sample queries from a dataset. Access is checked with the dashboard read permission
     * on the dataset's smart ref, not with READ_CONF on projectKey. An optional model ref adds a
     * READ_CONF check on the model's own project. The queries are built after the read transaction
     * closes.
     */
    @AuditedCall({"msgType","lambda-get-sample-queries", "projectKey","${projectKey}", "queriesName", "${queriesName}", "dataset","${datasetName}"})
    @RequestMapping(value = "/get-sample-queries")
    public void getSampleQueryFromDataset(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String projectKey,
                                          @RequestParam @Nullable Set<String> queriesName,
                                          @RequestParam String datasetName,
                                          @RequestParam int batchSize,
                                          @RequestParam String method,
                                          @RequestParam boolean shouldIncludeNulls,
                                          @RequestParam(required = false) String modelRef
    ) throws Exception {

        SavedModel savedModel = null;
        AuthCtx u;
        SerializedDataset serializedDataset;
        try (Transaction t = transactionService.beginRead()) {
            u =  authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(u, SmartObjectRef.fromSmartName(ITaggingService.TaggableType.DATASET, datasetName), projectKey);
            // The smart dataset name is resolved relative to projectKey, so it can name a dataset
            // in another project.
            serializedDataset = datasetsDAO.getMandatoryUnsafe(DatasetLocUtils.resolveSmart(projectKey, datasetName));

            if (StringUtils.isNotBlank(modelRef)) {
                AnyLoc modelLoc = AnyLoc.resolveSmart(projectKey, modelRef);
                projectsService.checkPerm(req, modelLoc.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);

                // When no saved model exists at that location, savedModel stays null and
                // generation proceeds without a model.
                savedModel = savedModelsDAO.getOrNullUnsafe(modelLoc);
            }
        }


        List<ApiEndpointQuery> queries = devtoolsService.getSampleQueriesFromDataset(serializedDataset, u, batchSize, method, savedModel, queriesName, shouldIncludeNulls);

        writeJSONWithNoNaNAndNull(resp, queries);

    }

    /**
     * Replays the posted queries against one endpoint of a service. It parses the queries, loads
     * the service in a read transaction, and then runs the test with the decrypted API key after
     * the transaction closes.
     */
    @AuditedCall({"msgType","lambda-play-test-queries","projectKey","${projectKey}",  "serviceId", "${serviceId}"})
    @RequestMapping(value = "/play-test-queries")
    public void playTestQueries(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String serviceId,
                                @RequestParam String endpointId,
                                @RequestParam String queries,
                                @RequestParam String testType
    ) throws Exception {

        List<ApiEndpointQuery> queriesObj = JSON.parse(queries, new TypeToken<List<ApiEndpointQuery>>() {});

        AuthCtx user;
        LambdaService apiService;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            user =  authService.getMandatoryUser(req);
            apiService = crudService.getMandatoryUnsafe(projectKey, serviceId);
        }

        // The test type name is upper-cased and its dashes become underscores, so "a-b" looks up
        // the enum constant A_B. A name with no matching constant makes Enum.valueOf throw
        // IllegalArgumentException.
        LambdaTestType type =  LambdaTestType.valueOf(testType.toUpperCase().replace('-', '_'));
        // The stored API key may be encrypted, so it is decrypted before being passed to the test
        // run.
        String apiKey = passwordEncryptionService.decryptIfEncrypted(apiService.getAPIKeyOrNull());
        
        writeJSON(resp, devtoolsService.playTestQueries_NT(serviceId, endpointId, queriesObj, type, apiKey, user, projectKey));
    }

    /**
     * Checks WRITE_CONF and resolves the user in a read transaction. The dev-server deployment
     * starts after the transaction has closed, and its result is written as JSON.
     */
    @AuditedCall({"msgType","lambda-deploy-to-dev","projectKey","${projectKey}", "serviceId", "${id}"})
    @RequestMapping(value = "/deploy-to-dev")
    public void deployHeadToDev(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String id
    ) throws Exception {
        AuthCtx liu;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            liu = authService.getMandatoryUser(req);
        }

        logger.info("Starting Lambda service deployment to dev");
        writeJSON(resp, lambdaDevServerService.deployService_NT(projectKey, id, liu));
    }

    /**
     * Lists the summaries of a service's packages. The permission check happens inside
     * getSummaryPackages.
     */
    @AuditedCall({"msgType","lambda-get-packages","projectKey","${projectKey}", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/packages")
    public void getPackages(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String projectKey,
                          @RequestParam String serviceId
    ) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            List<Package> packages = getSummaryPackages(req, projectKey, serviceId);
            writeJSON(resp, packages);
        }
    }

    /**
     * Shared by the service summary and the package list. Both callers invoke it inside their own
     * read transaction, and it checks READ_CONF from the request before listing.
     */
    @Nonnull
    private List<Package> getSummaryPackages(HttpServletRequest req, String projectKey, String serviceId) throws DKUSecurityException, IOException {
        projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        return packagesService.listSummaries(projectKey, serviceId);
    }

    /**
     * Overloads the service getSummary under a separate URL. Only the permission check runs in the
     * transaction; the package summary is read after it closes.
     */
    @AuditedCall({"msgType","lambda-get-package-summary","projectKey","${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}"})
    @RequestMapping(value = "/package/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam String projectKey,
                           @RequestParam String serviceId,
                           @RequestParam String packageId
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        Package packageDetails = packagesService.getSummary(projectKey, serviceId, packageId);

        writeJSON(resp, packageDetails);
    }

    /**
     * Removes a package, requiring WRITE_CONF. The deletion happens under a read transaction,
     * because nothing in the project config is committed.
     */
    @AuditedCall({"msgType","lambda-delete-package","projectKey","${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}"})
    @RequestMapping(value = "/package/delete")
    public void deletePackage(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String projectKey,
                          @RequestParam String serviceId,
                          @RequestParam String packageId
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            packagesService.delete(projectKey, serviceId, packageId);
        }
    }

    /**
     * Streams a package archive as a file download. User lookup uses the NoXSRF variant, unlike
     * the other handlers here, and WRITE_CONF is required even though the call only reads.
     */
    @AuditedCall({"msgType","lambda-download-package","projectKey","${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}"})
    @RequestMapping(value = "/package/download")
    public void downloadPackage(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String serviceId,
                                @RequestParam String packageId
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            File dir = packagesService.get(projectKey, serviceId, packageId);
            // Each package directory is expected to hold its archive under the fixed name
            // package.zip.
            File zip = new File(dir, "package.zip");
            if (!zip.exists()) {
                throw new FileNotFoundException("Package archive does not exist " + zip.getAbsolutePath());
            }

            resp.setHeader("Content-Length", "" + zip.length());
            resp.setContentType("application/zip");
            // The download name joins the service and package ids, so service "svc" with package
            // "v1" is offered as "svc_v1.zip".
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + serviceId + "_" + packageId + ".zip\"");
            // The archive is copied to the response while the read transaction is still open, and
            // the stream is closed by try-with-resources.
            try (FileInputStream fis = new FileInputStream(zip)) {
                IOUtils.copyLarge(fis, resp.getOutputStream());
            }
        }
    }

    /**
     * Accepts only POST requests. The permission check runs in a read transaction, and publishing
     * under publishedServiceId runs after it has closed.
     */
    @AuditedCall({"msgType","lambda-publish-to-api-deployer","projectKey","${projectKey}", "serviceId", "${serviceId}", "packageId", "${packageId}"})
    @RequestMapping(value = "/package/publish-to-api-deployer", method = RequestMethod.POST)
    public void publishPackageToAPIDeployer(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String serviceId,
                                @RequestParam String packageId,
                                @RequestParam String publishedServiceId
    ) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }

        packagesService.publish_NT(user, projectKey, serviceId, packageId, publishedServiceId);
    }

    /** The save is audited with the id of the service its JSON body holds, not the body itself (which holds its keys). */
    public static class ServiceIdTransformer implements AuditTransformer {
        /**
         * Acts only when the audit object has a serviceId. A value such as {"id":"svc1", ...} is
         * parsed as a LambdaService and replaced by "svc1".
         */
        @Override
        public void transform(AuditObj obj) {
            if (obj.has("serviceId")) {
                obj.with("serviceId", JSON.parse(obj.get().get("serviceId").getAsString(), LambdaService.class).id);
            }
        }
    }

    /**
     * The check is made on the project named by the resolved location of the ref's id, not
     * directly on ref.projectKey.
     */
    private void failIfCannotDelete(TaggableObjectRef ref, AuthCtx authCtx) throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(ref.projectKey, ref.id);

        projectsService.checkPerm(authCtx, loc.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
    }

    /**
     * Resolves the ref's location and loads the service config it names. deleteServiceMulti stores
     * the result and later takes the project key and id for deletion from it.
     */
    private TaggableObject getTaggableObjectAndCheckPerm(TaggableObjectRef ref, AuthCtx authCtx) throws Exception {
        AnyLoc loc = ref.getLoc().resolved();
        return crudService.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
    }

}
