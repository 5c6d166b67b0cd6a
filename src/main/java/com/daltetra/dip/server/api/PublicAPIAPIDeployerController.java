/*
 * Serves the public REST interface under /publicapi/api-deployer for API deployments, published
 * services and their versions, stages, deployment infrastructures and endpoint monitoring. Most
 * handlers follow one pattern: a short read transaction resolves the caller's AuthCtx, the service
 * call runs after that transaction closes, and the result is written as JSON. Handlers that change
 * stored settings open a separate RWTransaction and commit it with a message. Many routes only add
 * a mapping and an audit message type, then hand the request to PublicAPIDeployerControllerBase.
 * That base class reaches the API-specific services through the four getter overrides and the two
 * strings passed to its constructor.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceEndpointMonitoring;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.deployments.AbstractAPIServiceDeploymentManager;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentUpdate;
import com.daltetra.dip.deployer.common.deployments.actions.FullDeploymentUpdate;
import com.daltetra.dip.deployer.common.infra.DeploymentInfrasDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.nodeclients.APIDeployerClientProxyUser;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * This is the public API for consuming the API Deployer.
 */
@Controller
@RequestMapping("/publicapi/api-deployer")
public class PublicAPIAPIDeployerController extends PublicAPIDeployerControllerBase {
    /**
     * Injected by Spring after construction. The getter overrides expose these services to the
     * base class, and several handlers here also call deploymentsService and
     * publishedAPIServicesService directly.
     */
    @Autowired private APIServiceDeploymentsService deploymentsService;
    @Autowired private PublishedAPIServicesService publishedAPIServicesService;
    @Autowired private ApiNodeInfrasService infrasService;
    @Autowired private ApiNodeInfrasDAO apiNodeInfrasDAO;

    @Override
    APIServiceDeploymentsService getDeploymentsService() {
        return deploymentsService;
    }

    @Override
    PublishedAPIServicesService getPublishedItemsService() {
        return publishedAPIServicesService;
    }

    @Override
    ApiNodeInfrasService getInfrasService() {
        return infrasService;
    }

    /**
     * The raw cast lets the API-node DAO be returned under the generic DeploymentInfrasDAO type
     * that the base class expects, so the compiler does not check the element type.
     */
    @Override
    DeploymentInfrasDAO<AbstractAPIDeploymentInfra> getInfrasDAO() {
        return (DeploymentInfrasDAO) apiNodeInfrasDAO;
    }

    /**
     * Both constants are handed to the superclass constructor.
     */
    private final static String DEPLOYMENT_TYPE = "API";
    private final static String PUBLISHED_ITEM_ID = "Service";

    /**
     * Answers the base class's license question from the apiNodeAllowed flag of the given feature
     * status.
     */
    @Override
    protected boolean hasLicenseFlag(AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures) {
        return licenseFeatures.apiNodeAllowed;
    }

    public PublicAPIAPIDeployerController() {
        super(DEPLOYMENT_TYPE, PUBLISHED_ITEM_ID);
    }

    /**
     * Overrides like this one only attach the route and the audit message type to the inherited
     * handler, then delegate unchanged.
     */
    @Override
    @AuditedCall({"msgType", "apideployer-deployments-list"})
    @RequestMapping(value = "/deployments", method = RequestMethod.GET)
    public void listDeployments(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listDeployments(req, resp);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}", method = RequestMethod.GET)
    public void getDeploymentLightStatus(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String deploymentId)
            throws Exception {
        super.getDeploymentLightStatus(req, resp, deploymentId);
    }

    /**
     * JSON body of POST /deployments, read by getRequestBodyAs. Every field is passed to
     * create_Check as it arrives. The authorization list is initialised empty rather than null.
     */
    private static class DeploymentCreationSettings {
        String deploymentId;
        String publishedServiceId;
        String infraId;
        String version;
        String endpointId;
        List<AbstractAPIServiceDeployment.AuthorizationItem> authorizationsToQueryThroughDeployer = new ArrayList<>();
    }

    @AuditInline
    @RequestMapping(value = "/deployments", method = RequestMethod.POST)
    public void createDeployment(HttpServletRequest req, HttpServletResponse resp,  @RequestParam(required = false, defaultValue = "false") boolean ignoreWarnings) throws Exception {
        // The body is parsed before authentication, so a malformed body fails before any
        // transaction is opened.
        DeploymentCreationSettings creationSettings = getRequestBodyAs(req, DeploymentCreationSettings.class);

        AuthCtx authCtx;
        AbstractInfraBasicInfo infraBasicInfo;
        GeneralSettingsDAO.GeneralSettings generalSettings;

        // A single read transaction authenticates the caller, checks deploy permission on both the
        // target infra and the published service, and copies out the infra's basic info and the
        // general settings. The work that follows runs with no open transaction.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            getDeploymentsService().checkDeployPermissions(creationSettings.infraId, creationSettings.publishedServiceId, authCtx);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(creationSettings.infraId, authCtx).infraBasicInfo;
            generalSettings = ApplicationConfigurator.getGeneralSettings();
        }

        // The published package is resolved only for fully managed infras. For any other infra
        // kind, publishedPackageInfo stays null and create_Check receives null.
        PublishedApiServicePackageInfo publishedPackageInfo = null;
        if (infraBasicInfo instanceof AbstractInfraBasicInfo.FullyManagedAPIDeploymentInfraBasicInfo) {
            publishedPackageInfo = getPublishedItemsService().getPublishedPackageOrNull_Check_NT(
                    creationSettings.publishedServiceId, creationSettings.version, authCtx);
        }

        // The governance check runs on the one requested version, wrapped in a singleton list,
        // with the ignoreWarnings query parameter (default false). If it throws, the write
        // transaction below is never opened.
        deploymentsService.doGovernanceCheck_NT(infraBasicInfo, creationSettings.publishedServiceId, Collections.singletonList(creationSettings.version), ignoreWarnings);

        AbstractDeployment depl;
        // We're a POST, so wrap in explicit transaction
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                String deplId = getDeploymentsService().create_Check(authCtx, creationSettings.deploymentId, 
                    creationSettings.publishedServiceId,
                    creationSettings.infraId, 
                    creationSettings.version, 
                    creationSettings.endpointId, 
                    publishedPackageInfo,
                    false,
                    creationSettings.authorizationsToQueryThroughDeployer,
                    generalSettings.daltetraCloudK8SApiDeploymentSettings);
                depl = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deplId, authCtx);
                t.commitV("Created API deployment: %s", depl.id);

                // The success audit is emitted only after commitV returns. It records the
                // deploymentId from the request body, not the ID returned by create_Check.
                auditTrailService.generic("apideployer-deployment-create")
                    .with("deploymentId", creationSettings.deploymentId)
                    .with("infraId", creationSettings.infraId)
                    .with("publishedServiceId", creationSettings.publishedServiceId)
                    .emit(); 
            } catch( Exception e ) {
                // Any exception inside the write block is audited as a failure and rethrown.
                // Failures earlier in this method, such as in the permission or governance checks,
                // are not caught by this block and produce no failure entry here.
                auditTrailService.failure("apideployer-deployment-create", e)
                    .with("deploymentId", creationSettings.deploymentId)
                    .with("infraId", creationSettings.infraId)
                    .with("publishedServiceId", creationSettings.publishedServiceId)
                    .emit();
                throw e;
            }

        // The response is written after the write transaction has closed.
        writeJSON(resp, depl);
    }

    /**
     * ignorePreDeleteErrors is a primitive boolean with required=false, so Spring binds it to
     * false when it is absent.
     */
    @Override
    @AuditedCall({"msgType", "apideployer-deployment-delete", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}", method = RequestMethod.DELETE)
    public void deleteDeployment(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String deploymentId,
                                 @RequestParam(required = false)  boolean ignorePreDeleteErrors) throws Exception {
        super.deleteDeployment(req, resp, deploymentId, ignorePreDeleteErrors);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/settings", method = RequestMethod.GET)
    public void getDeploymentSettings(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String deploymentId)
            throws Exception {
        super.getDeploymentSettings(req, resp, deploymentId);
    }

    /**
     * The body is the full deployment settings object. Permissions and the infra lookup use the
     * deploymentId from the path and the infra recorded in the stored settings, not values taken
     * from the body.
     */
    @AuditedCall({"msgType", "apideployer-deployment-save", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/settings", method = RequestMethod.PUT)
    public void saveDeploymentSettings(HttpServletRequest req, HttpServletResponse resp,
                                       @PathVariable String deploymentId, @RequestParam(required = false, defaultValue = "false") boolean ignoreWarnings) throws Exception {
        AbstractAPIServiceDeployment d = getRequestBodyAs(req, AbstractAPIServiceDeployment.class);

        AbstractInfraBasicInfo infraBasicInfo;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            getDeploymentsService().checkDeployPermissions(deploymentId, authCtx);
            String infraId = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, authCtx).infraId;
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(infraId, authCtx).infraBasicInfo;
        }

        // A body without a generations mapping is rejected before validation and before the
        // governance check.
        if (d.generationsMapping == null) {
            throw ErrorContext.iae("The deployment does not contain any version.");
        }
        List<String> versionIds = new ArrayList<>();
        // validate runs first, so an invalid mapping throws before any version IDs are gathered or
        // any governance messages are computed.
        d.generationsMapping.validate();
        // One version ID is collected per mapping entry, in entry order, with no de-duplication.
        // For example, entries with generations v1 and v2 give [v1, v2], and that list is sent to
        // the governance check.
        for (GenerationsMapping.MappingEntry mappingEntry: d.generationsMapping.getEntries()) {
            versionIds.add(mappingEntry.generation);
        }
        deploymentsService.doGovernanceCheck_NT(infraBasicInfo, d.publishedServiceId, versionIds, ignoreWarnings);

        // We're a PUT, so wrap in explicit transaction
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The body object is saved as given, and the third argument is false.
            deploymentsService.save_Check(d, t.getUser(), false);
            t.commitV("Updated settings of API deployment %s", deploymentId);
        }
    }

    /**
     * The heavy status is fetched after the read transaction closes, with the service status
     * included.
     */
    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/status", method = RequestMethod.GET)
    public void getDeploymentHeavyStatus(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String deploymentId)
            throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        writeJSON(resp, deploymentsService.getHeavyStatus_Unsafe_NT_Check(authCtx, deploymentId, true/*withServiceStatus*/));
    }

    /**
     * Both request parameters are optional. An explicit endpoint ID wins; otherwise the deployment
     * must have exactly one endpoint. Explicit queries win; otherwise the test queries stored on
     * that endpoint are run.
     */
    @AuditedCall({"msgType", "apideployer-deployment-run-test-queries", "deploymentId", "${deploymentId}", "endpointId", "${endpointIdParam}"})
    @RequestMapping("/deployments/{deploymentId}/actions/run-test-queries")
    public void runTestQueries(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String deploymentId,
            @RequestParam(required = false) String endpointIdParam,
            @RequestParam(required = false) String testQueriesParam) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        // The heavy status is fetched only when one of the two parameters is missing. Each later
        // use of hs sits in a branch reached only when its own parameter is null, so hs is set
        // wherever it is read.
        APIServiceDeploymentHeavyStatus hs = null;
        if (null == endpointIdParam || null == testQueriesParam) {
            hs = deploymentsService.getHeavyStatus_Unsafe_NT_Check(authCtx, deploymentId, true/*withServiceStatus*/);
        }

        String endpointId;
        if (null != endpointIdParam) {
            endpointId = endpointIdParam;
        } else {
            // The default only works for a single endpoint. For example, endpoints [a] give a,
            // while [a, b] or an empty list throw.
            if (hs.endpoints.size() != 1) {
                throw ErrorContext.iaef("Deployment %s does not have exactly one endpoint, endpoint ID must be specified.", deploymentId);
            }
            endpointId = hs.endpoints.get(0).id;
        }

        List<ApiEndpointQuery> testQueriesObj;
        if (null != testQueriesParam) {
            // The anonymous TypeToken subclass carries the generic List<ApiEndpointQuery> type to
            // the parser. A parse failure propagates to the caller.
            testQueriesObj = JSON.parse(testQueriesParam, new TypeToken<List<ApiEndpointQuery>>(){});
        } else {
            // This lookup also runs when the caller named an endpoint but gave no queries. An
            // endpoint ID that is not in the deployment then fails here with an explicit error.
            Optional<APIServiceDeploymentHeavyStatus.EndpointSummary> es = hs.endpoints.stream().filter(e -> e.id.equals(endpointId)).findFirst();
            if(!es.isPresent()) {
                throw ErrorContext.iaef("Could not find endpoints %s in deployment %s.", endpointId, deploymentId);
            }
            testQueriesObj = es.get().testQueries;
        }

        // Test queries are sent with the adaptQueryForInfraType argument fixed to false, unlike
        // runQueries, where it defaults to true.
        writeJSON(resp, deploymentsService.runQueries_NT_Check(deploymentId, endpointId, authCtx, testQueriesObj, null, true, /* adaptQueryForInfraType */ false));
    }

    /**
     * queries is required and must be a JSON list of ApiEndpointQuery. The endpoint rule matches
     * runTestQueries: it is either named explicitly or taken from the deployment's single
     * endpoint.
     */
    @AuditedCall({"msgType", "apideployer-deployment-run-queries", "deploymentId", "${deploymentId}", "endpointId", "${endpointId}"})
    @RequestMapping("/deployments/{deploymentId}/actions/run-queries")
    public void runQueries(HttpServletRequest req, HttpServletResponse resp,
                                   @PathVariable String deploymentId,
                                   @RequestParam(required = false) String endpointId,
                                   @RequestParam String queries,
                                   @RequestParam(required = false, defaultValue = "true") boolean adaptQueryForInfraType) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        if (endpointId == null) {
            // The heavy status is fetched only to find the single endpoint's ID. It is skipped
            // when the caller supplies endpointId.
            APIServiceDeploymentHeavyStatus hs = deploymentsService.getHeavyStatusUnsafe_NT(authCtx, authCtx, deploymentId, true/*withServiceStatus*/);
            if (hs.endpoints.size() != 1) {
                throw ErrorContext.iaef("Deployment %s does not have exactly one endpoint, endpoint ID must be specified.", deploymentId);
            }
            endpointId = hs.endpoints.get(0).id;
        }
        List<ApiEndpointQuery> queriesObj = JSON.parse(queries, new TypeToken<List<ApiEndpointQuery>>(){});

        // The same service call as in runTestQueries, but with false in place of true for the
        // sixth argument and with the caller's adaptQueryForInfraType.
        writeJSON(resp, deploymentsService.runQueries_NT_Check(deploymentId, endpointId, authCtx, queriesObj, null, false, adaptQueryForInfraType));
    }

    /**
     * rebuildCodeEnv binds to false when absent. The request body is optional.
     */
    @AuditedCall({"msgType", "apideployer-deployment-sync", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/actions/update", method = RequestMethod.POST)
    public void updateDeployment(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String deploymentId,
                                 @RequestParam(required = false) boolean rebuildCodeEnv)
            throws Exception {
        APIDeployerClientProxyUser.DeploymentUpdateRequest dur = getRequestBodyAsOrNull(req, APIDeployerClientProxyUser.DeploymentUpdateRequest.class);
        // With no body, a default DeploymentUpdateRequest supplies the update mode and the
        // synchronous flag.
        if (dur == null) {
            dur = new APIDeployerClientProxyUser.DeploymentUpdateRequest();
        }
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        // The update is started outside any transaction and returns a future.
        FutureResponse<? extends AbstractAPIServiceDeploymentManager.APIDeploymentReport> futureResponse = deploymentsService.executeOneStepSync_NT_Check(authCtx, deploymentId, dur.updateMode, rebuildCodeEnv);
        // In synchronous mode, the handler blocks until the final response is available and
        // returns it. Otherwise the future itself is serialised and returned at once.
        if (dur.synchronous) {
            writeJSON(resp, futureService.waitForFinalResponse(futureResponse));
        } else {
            writeJSON(resp, futureResponse);
        }
    }

    @AuditedCall({"msgType", "apideployer-deployment-get-open-api", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/get-open-api", method = RequestMethod.GET)
    public void getDeploymentOpenAPI(HttpServletRequest req, HttpServletResponse resp, @PathVariable String deploymentId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // A null document becomes a 404. Otherwise the string is written as already-formed JSON
        // through writeJSONString rather than serialised again.
        String oad = deploymentsService.getDeploymentOpenAPIDocContentOrNull_Check_NT(authCtx, deploymentId);
        if (oad == null) {
            send404("Documentation file not found", resp);
        } else {
            writeJSONString(resp, oad);
        }
    }

    @AuditedCall({"msgType", "apideployer-deployment-list-update-heads", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/update", method = RequestMethod.GET)
    public void listDeploymentUpdate(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String deploymentId)
            throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // Returns the list of update heads for the deployment, serialised as is.
        List<DeploymentUpdate.Head> duiList = getDeploymentsService().listDeploymentUpdateHeads_Check_NT(deploymentId, authCtx);
        writeJSON(resp, duiList);
    }

    @AuditedCall({"msgType", "apideployer-deployment-get-update", "deploymentId", "${deploymentId}", "timestamp", "${timestamp}"})
    @RequestMapping(value = "/deployments/{deploymentId}/update/{timestamp}", method = RequestMethod.GET)
    public void getDeploymentUpdate(HttpServletRequest req, HttpServletResponse resp,
                                    @PathVariable String deploymentId,
                                    @PathVariable String timestamp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        // The timestamp path segment is passed through as a string without parsing. An unknown
        // timestamp yields null and a 404 whose message includes it.
        FullDeploymentUpdate deploymentUpdate = getDeploymentsService().getDeploymentUpdate_Check_NT(deploymentId, timestamp, authCtx);
        if (deploymentUpdate == null) {
            send404("Deployment update " + timestamp + " does not exist", resp);
        } else {
            writeJSON(resp, deploymentUpdate);
        }
    }

    @AuditedCall({"msgType", "apideployer-deployment-get-last-update", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/last-update", method = RequestMethod.GET)
    public void getLastDeploymentUpdate(HttpServletRequest req, HttpServletResponse resp,
                                        @PathVariable String deploymentId)
            throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // When the deployment has no update, the service returns null and the handler answers 404
        // instead of writing a null body.
        DeploymentUpdate dui = getDeploymentsService().getLastDeploymentUpdate_Check_NT(deploymentId, authCtx);
        if (dui == null) {
            send404("There is no update for this deployment", resp);
        } else {
            writeJSON(resp, dui);
        }
    }

    /**
     * Audited inline. The whole body sits inside one try, so a failure anywhere, including
     * authentication, emits a failure audit entry and is rethrown.
     */
    @AuditInline
    @RequestMapping(value = "/deployments/{deploymentId}/governance-status", method = RequestMethod.GET)
    public void getGovernanceStatusForDeploymentId(HttpServletRequest req, HttpServletResponse resp,
                                                   @PathVariable String deploymentId,
                                                   @RequestParam(required = false) String version) throws Exception {
        try {
            AbstractAPIServiceDeployment deployment;
            AbstractInfraBasicInfo infraBasicInfo;
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx user = authService.getTicketOrKey(req);
                AbstractAPIServiceDeployment settings = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);
                deployment = settings;
                infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(settings.infraId, user).infraBasicInfo;
            }
            List<String> versionIds = new ArrayList<>();
            // StringUtils.isEmpty treats both null and "" as empty. A non-empty version is checked
            // alone. Otherwise every generation in the stored mapping is checked, for example [v1,
            // v2] for a two-entry mapping.
            if (!StringUtils.isEmpty(version)) {
                versionIds.add(version);
            } else {
                // Same rule as in saveDeploymentSettings, but applied to the stored deployment
                // rather than to a request body.
                if (deployment.generationsMapping == null) {
                    throw ErrorContext.iae("The deployment does not contain any version.");
                }
                deployment.generationsMapping.validate();
                for (GenerationsMapping.MappingEntry mappingEntry : deployment.generationsMapping.getEntries()) {
                    versionIds.add(mappingEntry.generation);
                }
            }

            // Only reports the governance messages for the chosen versions and takes no
            // ignoreWarnings flag. The published item ID comes from the stored deployment.
            InfoMessage.InfoMessages governanceMessages = deploymentsService.getGovernanceMessages_NT(infraBasicInfo, deployment.getPublishedItemId(), versionIds);
            writeJSON(resp, governanceMessages);

            // The success audit entry is emitted after the response has been written.
            auditTrailService.generic("apideployer-deployment-governance-status-get")
                    .with("deploymentId", deployment.id)
                    .with("publishedServiceId", deployment.getPublishedItemId())
                    .with("infraId", deployment.infraId)
                    .emit();
        } catch( Exception e ) {
            auditTrailService.failure("apideployer-deployment-governance-status-get", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "apideployer-services-list"})
    @RequestMapping(value = "/services", method = RequestMethod.GET)
    public void listServices(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listItems(req, resp);
    }

    /**
     * JSON body of POST /services. It carries only the ID, which is passed to the base class's
     * createItem.
     */
    private static class ServiceCreationSettings {
        String publishedServiceId;
    }

    /**
     * Audited inline. This handler only extracts the ID from the body before delegating.
     */
    @AuditInline
    @RequestMapping(value = "/services", method = RequestMethod.POST)
    public void createService(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ServiceCreationSettings creationSettings = getRequestBodyAs(req, ServiceCreationSettings.class);
        super.createItem(req, resp, creationSettings.publishedServiceId);
    }

    /**
     * Authentication runs in a read transaction, and deletion runs after it closes, with the
     * resolved AuthCtx.
     */
    @AuditedCall({"msgType", "apideployer-service-delete", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/services/{serviceId}", method = RequestMethod.DELETE)
    public void deleteService(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        super.deleteItem(authCtx, serviceId);
    }

    @AuditedCall({"msgType", "apideployer-service-get", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/services/{serviceId}", method = RequestMethod.GET)
    public void getServiceLightStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        super.getItemLightStatus(req, resp, serviceId);
    }

    @AuditedCall({"msgType", "apideployer-service-get", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/services/{serviceId}/settings", method = RequestMethod.GET)
    public void getServiceSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        super.getItemSettings(req, resp, serviceId);
    }

    @AuditedCall({"msgType", "apideployer-service-save", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/services/{serviceId}/settings", method = RequestMethod.PUT)
    public void saveServiceSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        super.saveItemSettings(req, resp, serviceId);
    }

    /**
     * Both URL forms map to this handler, and only serviceId is bound from the path. The multipart
     * part named file is required.
     */
    @AuditedCall({"msgType", "apideployer-service-package-publish", "serviceId", "${serviceId}"})
    @RequestMapping(value = {"/services/{serviceId}/packages/{version}", "/services/{serviceId}/versions"}, method = RequestMethod.POST)
    public void publishVersion(HttpServletRequest req, HttpServletResponse resp,
                               @PathVariable String serviceId,
                               @RequestParam(value = "file") MultipartFile filePart) throws Exception {
        // The license is checked before authentication, so a missing license fails even for a
        // valid caller.
        checkLicense();

        AuthCtx authCtx = null;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        // The upload stream is handed to the service after the read transaction has closed. No
        // response body is written on success.
        publishedAPIServicesService.publishVersionFromStream_NT_Check(serviceId, filePart.getInputStream(), authCtx);
    }


    @AuditedCall({"msgType", "apideployer-service-version-delete", "serviceId", "${serviceId}", "version", "${version}"})
    @RequestMapping(value = "/services/{serviceId}/versions/{version}", method = RequestMethod.DELETE)
    public void deleteVersion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String version) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // Deletion of the package for this service and version runs outside any transaction, with
        // the AuthCtx resolved above.
        publishedAPIServicesService.deletePackage_NT_Check(serviceId, version, authCtx);
    }

    @AuditedCall({"msgType", "apideployer-service-version-download", "serviceId", "${serviceId}", "version", "${version}"})
    @RequestMapping(value = "/services/{serviceId}/versions/{version}", method = RequestMethod.GET)
    public void downloadVersion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String version) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // The lookup is mandatory: the method returns the package file to stream. HTTPClientUtils
        // then writes it into the response as an archive download.
        File f = publishedAPIServicesService.getPublishedPackageFileMandatory_Check(serviceId, version, authCtx);

        HTTPClientUtils.sendArchiveDownload(f, resp);
    }

    @AuditedCall({"msgType", "apideployer-stages-list"})
    @RequestMapping(value = "/stages", method = RequestMethod.GET)
    public void listStages(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The _NT authentication variant is used here with no explicit transaction. This handler
        // performs no permission check beyond authentication.
        authService.getTicketOrKey_NT(req);
        // Stages come straight from the API deployer server settings in the general settings. They
        // are read through the auto-transaction accessor.
        writeJSON(resp, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().apiDeployerServerSettings.stages);
    }


    @Override
    @AuditedCall({"msgType", "apideployer-infras-list"})
    @RequestMapping(value = "/infras", method = RequestMethod.GET)
    public void listInfras(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listInfras(req, resp);
    }

    /**
     * Infra creation splits into a read transaction for authentication and a separate write
     * transaction. The infra object is built between the two, with no transaction open.
     */
    @AuditInline
    @RequestMapping(value = "/infras", method = RequestMethod.POST)
    public void createInfra(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The license is checked before the body is parsed.
        checkLicense();
        InfraCreationSettings creationSettings = getRequestBodyAs(req, InfraCreationSettings.class);
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // The type and policy strings go through Enum.valueOf, which is case-sensitive. An
        // unrecognised name throws IllegalArgumentException before anything is written. The
        // defaults in InfraCreationSettings map to STATIC and NO_CHECK.
        AbstractAPIDeploymentInfra newInfra = infrasService.createDeploymentInfra_NT(authCtx, AbstractDeploymentInfra.InfraType.valueOf(creationSettings.type),
                creationSettings.id, creationSettings.stage, authCtx.getIdentifier(),
                AbstractDeploymentInfra.GovernCheckPolicy.valueOf(creationSettings.governCheckPolicy));

        // In a second TXN, actually create
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            infrasService.create_Check(newInfra, t.getUser());
            // The response is built from the stored settings, read back inside the same
            // transaction, rather than from newInfra.
            writeJSON(resp, infrasService.getSettingsMandatoryUnsafe_CheckAdmin(creationSettings.id, t.getUser()));
            // The commit message names the infra's JSON type, as reported by JSON.getType, along
            // with the ID.
            t.commitV("Created %s infra: %s",
                    JSON.getType(newInfra), creationSettings.id);
            auditTrailService.generic("apideployer-infra-create")
                    .with("infraId", creationSettings.id)
                    .emit();
        } catch( Exception e ) {
            // Only exceptions from the write block are audited as failures here. Errors in the
            // license check, parsing or building the infra propagate with no failure entry from
            // this method.
            auditTrailService.failure("apideployer-infra-create", e)
                    .with("infraId", creationSettings.id)
                    .emit();
            throw e;
        }
    }

    @Override
    @AuditedCall({"msgType", "apideployer-infra-get", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}/settings", method = RequestMethod.GET)
    public void getInfraSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId) throws Exception {
        super.getInfraSettings(req, resp, infraId);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-infra-get", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}", method = RequestMethod.GET)
    public void getInfraLightStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId) throws Exception {
        super.getInfraLightStatus(req, resp, infraId);
    }

    @AuditedCall({"msgType", "apideployer-infra-save", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}/settings", method = RequestMethod.PUT)
    public void saveInfraSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId) throws Exception {
        // The body is parsed as the abstract API infra type. Unlike saveDeploymentSettings, no
        // separate read transaction runs first: the user comes from beginWriteForAPI.
        AbstractAPIDeploymentInfra infra = getRequestBodyAs(req, AbstractAPIDeploymentInfra.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            getInfrasService().save_Check(infra, t.getUser(), false);
            // The commit message takes the infra ID from the path and the type from the parsed
            // body.
            t.commitV("Updated settings of %s infra %s", JSON.getType(infra), infraId);
        }
    }

    @Override
    @AuditedCall({"msgType", "apideployer-infra-check-read-permission", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}/check-read-permission", method = RequestMethod.GET)
    public void checkInfraReadPermission(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String infraId) throws Exception {
        super.checkInfraReadPermission(req, resp, infraId);
    }

    @AuditedCall({"msgType", "apideployer-infra-delete", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}", method = RequestMethod.DELETE)
    public void deleteInfra(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId) throws Exception {
        // The base deleteInfra receives the request and ID but no response, so no body is written
        // here.
        super.deleteInfra(req, infraId);
    }

    /**
     * JSON body of POST /infras. type and governCheckPolicy hold enum constant names and start as
     * STATIC and NO_CHECK, so a request may leave them out.
     */
    private static class InfraCreationSettings {
        String id;
        String stage;
        String type = AbstractDeploymentInfra.InfraType.STATIC.name();
        String governCheckPolicy = AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK.name();
    }

    @AuditedCall({"msgType", "apideployer-api-services-monitoring", "apiServiceId", "${apiServiceId}", "endpointId", "${endpointId}"})
    @RequestMapping(value = "/api-services/{apiServiceId}/monitoring/{endpointId}", method = RequestMethod.GET)
    public void getServiceEndpointMonitoring(HttpServletRequest req, HttpServletResponse resp, @PathVariable String apiServiceId, @PathVariable String endpointId) throws Exception {
        AuthCtx authCtx;
        try(Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // Monitoring data for one endpoint of an API service. It is fetched outside the
        // transaction and serialised as is.
        APIServiceEndpointMonitoring apiServiceEndpointMonitoring = getPublishedItemsService().getServiceEndpointMonitoring_NT(apiServiceId, endpointId, authCtx);
        writeJSON(resp, apiServiceEndpointMonitoring);
    }

    @AuditedCall({"msgType", "apideployer-endpoints-queryable-through-deployer"})
    @RequestMapping(value = "/endpoints-queryable-through-deployer", method = RequestMethod.GET)
    public void listEndpointsQueryableThroughDeployer(HttpServletRequest req, HttpServletResponse resp) throws DKUSecurityException, IOException {
        AuthCtx authCtx;
        try(Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        // The list of queryable endpoints is computed for the authenticated caller after the read
        // transaction closes.
        writeJSON(resp, deploymentsService.listEndpointsQueryableThroughDeployer_Check(authCtx));
    }

    @AuditedCall({"msgType", "apideployer-endpoint-queryable-through-deployer", "deploymentId", "${deploymentId}", "endpointId", "${endpointId}"})
    @RequestMapping(value = "/endpoint-queryable-through-deployer", method = RequestMethod.GET)
    public void getEndpointQueryableThroughDeployer(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId, @RequestParam String endpointId) throws DKUSecurityException, IOException {
        AuthCtx authCtx;
        try(Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        writeJSON(resp, deploymentsService.getEndpointQueryableThroughDeployer_Check(authCtx, deploymentId, endpointId));
    }

    static DKULogger logger = DKULogger.getLogger("dip.api.lambda");
}
