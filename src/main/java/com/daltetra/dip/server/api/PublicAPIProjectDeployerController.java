/*
 * Serves the public REST API under /publicapi/project-deployer for project deployments, published
 * projects and their bundles, stages, and automation-node infras. Many handlers only add routing
 * and audit annotations and hand off to the shared deployer base class, which reaches this
 * deployer through the overridden service getters. The other handlers follow one pattern: open a
 * read transaction only to resolve the caller's AuthCtx, close it, then call the service with that
 * context. Writes run in an RWTransaction and commit with a message, and governance checks run
 * between the read and write blocks. Handlers marked @AuditInline emit their own success and
 * failure audit events in code.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentUpdate;
import com.daltetra.dip.deployer.common.deployments.actions.FullDeploymentUpdate;
import com.daltetra.dip.deployer.common.infra.DeploymentInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.deployments.AbstractProjectDeploymentManager;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.nodeclients.AbstractDeployerClientProxyUser;
import com.daltetra.dip.scheduler.scenarios.TestingStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Specializes the generic deployer controller for projects: the four getters below supply the
 * project services and DAO the base class works through, and the constructor gives it the labels
 * it uses.
 */
@Controller
@RequestMapping("/publicapi/project-deployer")
public class PublicAPIProjectDeployerController extends PublicAPIDeployerControllerBase {
    /**
     * The same injected instance is reached both directly and through getDeploymentsService(), so
     * the two forms used below act on one service.
     */
    @Autowired private ProjectDeploymentsService deploymentsService;
    @Autowired private PublishedProjectsService publishedProjectsService;
    @Autowired private AutomationNodeInfrasService infrasService;
    @Autowired private AutomationNodeInfrasDAO automationNodeInfrasDAO;

    @Override
    ProjectDeploymentsService getDeploymentsService() { return deploymentsService; }

    @Override
    PublishedProjectsService getPublishedItemsService() { return publishedProjectsService; }

    @Override
    AutomationNodeInfrasService getInfrasService() { return infrasService; }

    /**
     * The raw-type cast lets the automation-node DAO satisfy the base class's generic return type;
     * no check of its element type happens at runtime.
     */
    @Override
    protected DeploymentInfrasDAO<AbstractProjectDeploymentInfra> getInfrasDAO() { return (DeploymentInfrasDAO) automationNodeInfrasDAO; }

    @Override
    protected boolean hasLicenseFlag(AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures) {
        return licenseFeatures.bundlesAllowed;
    }

    /**
     * Passes "Project" as both the deployment type label and the published item label; these
     * static constants are compile-time values, so declaring them at the end of the class is fine.
     */
    public PublicAPIProjectDeployerController() {
        super(DEPLOYMENT_TYPE, PUBLISHED_ITEM_ID);
    }

    /**
     * Overridden only to bind the base listing to this path and attach its audit message type.
     */
    @Override
    @AuditedCall({"msgType", "projectdeployer-deployments-list"})
    @RequestMapping(value = "/deployments", method = RequestMethod.GET)
    public void listDeployments(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listDeployments(req, resp);
    }

    /**
     * Overridden only to bind the base light-status lookup to this path and audit it under the
     * deployment id.
     */
    @Override
    @AuditedCall({"msgType", "projectdeployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}", method = RequestMethod.GET)
    public void getDeploymentLightStatus(HttpServletRequest req, HttpServletResponse resp,
                                             @PathVariable String deploymentId) throws Exception {
        super.getDeploymentLightStatus(req, resp, deploymentId);
    }

    /**
     * Request body for deployment creation, bound by field name; any field the body omits stays
     * null and is passed unchanged to create_Check.
     */
    private static class DeploymentCreationSettings {
        String deploymentId;
        String publishedProjectKey;
        String infraId;
        String bundleId;
        String deployedProjectKey;
        String projectFolderId;
    }
    /**
     * Creates a deployment in three phases: a read transaction for auth, permission and infra
     * info, then a governance check with no transaction open, then a write transaction that
     * creates, re-reads and commits. Failures in the first two phases occur before the try block,
     * so they emit no failure audit from here.
     */
    @AuditInline
    @RequestMapping(value = "/deployments", method = RequestMethod.POST)
    public void createDeployment(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(required = false, defaultValue = "false") boolean ignoreWarnings) throws Exception {
        DeploymentCreationSettings creationSettings = getRequestBodyAs(req, DeploymentCreationSettings.class);
        AuthCtx authCtx;
        AbstractInfraBasicInfo infraBasicInfo;

        // The read transaction covers only auth resolution, the deploy permission check on the
        // infra and published project pair, and loading the infra's basic info that the governance
        // check needs.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            getDeploymentsService().checkDeployPermissions(creationSettings.infraId, creationSettings.publishedProjectKey, authCtx);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(creationSettings.infraId, authCtx).infraBasicInfo;
        }

        // Runs after the read transaction has closed, on the infra info captured above;
        // singletonList builds an immutable one-element list, so a missing bundleId reaches the
        // check as a list holding null. ignoreWarnings defaults to false when the query parameter
        // is absent.
        deploymentsService.doGovernanceCheck_NT(
                infraBasicInfo, creationSettings.publishedProjectKey, Collections.singletonList(creationSettings.bundleId),
                ignoreWarnings);

        AbstractDeployment depl;
        // The write transaction runs as the user resolved above rather than being re-derived from
        // the request.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            String deplId = getDeploymentsService().create_Check(
                    authCtx,
                    creationSettings.deploymentId,
                    creationSettings.publishedProjectKey,
                    creationSettings.infraId,
                    creationSettings.bundleId,
                    creationSettings.deployedProjectKey,
                    creationSettings.projectFolderId);
            // Re-reads the stored settings by the id create_Check returned, so the response shows
            // the deployment as saved, not as requested.
            depl = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deplId, authCtx);

            // Commit comes before the success audit, so that event is emitted only once the commit
            // has returned; a failing commit lands in the catch and is audited as a failure.
            t.commitV("Created " + DEPLOYMENT_TYPE + " deployment: %s", depl.id);
            auditTrailService.generic("projectdeployer-deployment-create")
                    .with("deploymentId", creationSettings.deploymentId)
                    .with("infraId", creationSettings.infraId)
                    .with("publishedProjectKey", creationSettings.publishedProjectKey).emit();
        } catch (Exception e) {
            // Records the failure with the same identifying fields as the success event, then
            // rethrows the original exception unchanged.
            auditTrailService.failure("projectdeployer-deployment-create", e)
                    .with("deploymentId", creationSettings.deploymentId)
                    .with("infraId", creationSettings.infraId)
                    .with("publishedProjectKey", creationSettings.publishedProjectKey).emit();
            throw e;
        }
        // Written after the transaction has closed, so the client receives the deployment only
        // after a successful commit.
        writeJSON(resp, depl);
    }

    @AuditedCall({"msgType", "projectdeployer-deployment-delete", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}", method = RequestMethod.DELETE)
    public void deleteDeployment(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String deploymentId) throws Exception {
        super.deleteDeployment(req, resp, deploymentId, false);
    }

    @Override
    @AuditedCall({"msgType", "projectdeployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/settings", method = RequestMethod.GET)
    public void getDeploymentSettings(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String deploymentId) throws Exception {
        super.getDeploymentSettings(req, resp, deploymentId);
    }

    /**
     * Replaces a deployment's settings with the request body after a permission check and a
     * governance check. No response body is written.
     */
    @AuditedCall({"msgType", "projectdeployer-deployment-save", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/settings", method = RequestMethod.PUT)
    public void saveDeploymentSettings(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String deploymentId,
            @RequestParam(required = false, defaultValue = "false") boolean ignoreWarnings) throws Exception {
        AbstractProjectDeployment d = getRequestBodyAs(req, AbstractProjectDeployment.class);

        AbstractInfraBasicInfo infraBasicInfo;
        // The permission check and infra lookup use the path id and the currently stored settings,
        // so the governance check sees the infra the deployment is on now.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            getDeploymentsService().checkDeployPermissions(deploymentId, authCtx);
            String infraId = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, authCtx).infraId;
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(infraId, authCtx).infraBasicInfo;
        }

        // The project key and bundle checked here come from the submitted body, not from the
        // stored settings.
        deploymentsService.doGovernanceCheck_NT(
                infraBasicInfo, d.publishedProjectKey, Collections.singletonList(d.bundleId),
                ignoreWarnings);

        // The write transaction is opened from the request, not from an AuthCtx. The save works on
        // the body object d, and the path id is used only for the checks above and the commit
        // message.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            deploymentsService.save_Check(d, t.getUser(), false);
            t.commitV("Updated settings of project deployment %s", deploymentId);
        }
    }

    /**
     * Resolves the caller in a short read transaction, then fetches the full status with no
     * transaction open and writes it as JSON.
     */
    @AuditedCall({"msgType", "projectdeployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/status", method = RequestMethod.GET)
    public void getDeploymentHeavyStatus(HttpServletRequest req, HttpServletResponse resp,
                                             @PathVariable String deploymentId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        writeJSON(resp, deploymentsService.getHeavyStatus_Unsafe_NT_Check(authCtx, deploymentId));
    }

    /**
     * Returns governance messages for a deployment, optionally for a different bundle than the one
     * it currently uses. The whole body is wrapped so that any failure is audited and then
     * rethrown.
     */
    @AuditInline
    @RequestMapping(value = "/deployments/{deploymentId}/governance-status", method = RequestMethod.GET)
    public void getGovernanceStatusForDeploymentId(HttpServletRequest req, HttpServletResponse resp,
                                                   @PathVariable String deploymentId,
                                                   @RequestParam(required = false) String bundleId) throws Exception {
        try {
            AbstractProjectDeployment deployment;
            AbstractInfraBasicInfo infraBasicInfo;
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx user = authService.getTicketOrKey(req);
                deployment = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);
                infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(deployment.infraId, user).infraBasicInfo;
            }
            // A non-empty bundleId query parameter takes precedence. If it is null or "", the
            // deployment's stored bundle is used: for example, with no parameter and a stored
            // bundle "v3", the list is ["v3"].
            List<String> bundleIds = new ArrayList<>();
            if (!StringUtils.isEmpty(bundleId)) {
                bundleIds.add(bundleId);
            } else {
                bundleIds.add(deployment.bundleId);
            }
            // Computed after the read transaction has closed, using the infra info and deployment
            // loaded inside it.
            InfoMessage.InfoMessages governanceMessages = deploymentsService.getGovernanceMessages_NT(
                    infraBasicInfo, deployment.getPublishedItemId(), bundleIds);
            // The response is written before the success audit event; the failure event below
            // carries no fields because the deployment may not have been loaded.
            writeJSON(resp, governanceMessages);
            auditTrailService.generic("projectdeployer-deployment-governance-status-get")
                    .with("deploymentId", deployment.id)
                    .with("publishedServiceId", deployment.getPublishedItemId())
                    .with("infraId", deployment.infraId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("projectdeployer-deployment-governance-status-get", e).emit();
            throw e;
        }
    }


    /**
     * Starts one sync step of a deployment and answers either with the final report or with the
     * pending future, depending on the request's synchronous flag.
     */
    @AuditedCall({"msgType", "projectdeployer-deployment-sync", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/actions/update", method = RequestMethod.POST)
    public void updateDeployment(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String deploymentId) throws Exception {
        // The body is optional. When it is absent, a default request object is built, so the
        // synchronous flag takes that class's default value.
        AbstractDeployerClientProxyUser.DeploymentUpdateRequest dur = getRequestBodyAsOrNull(req, AbstractDeployerClientProxyUser.DeploymentUpdateRequest.class);
        if (dur == null) {
            dur = new AbstractDeployerClientProxyUser.DeploymentUpdateRequest();
        }
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // The step is started before the branch, so it runs in both modes; the flag only decides
        // whether this request waits for it.
        FutureResponse<? extends AbstractProjectDeploymentManager.ProjectDeploymentReport> futureResponse = deploymentsService.executeOneStepSync_NT_Check(authCtx, deploymentId);
        if (dur.synchronous) {
            // Blocks the HTTP request until the future service yields the final report.
            writeJSON(resp, futureService.waitForFinalResponse(futureResponse));
        } else {
            writeJSON(resp, futureResponse);
        }
    }

    /**
     * Lists the heads of a deployment's recorded updates, resolving the caller first and calling
     * the service with no transaction open.
     */
    @AuditedCall({"msgType", "projectdeployer-deployment-list-update-heads", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/update", method = RequestMethod.GET)
    public void listDeploymentUpdate(HttpServletRequest req, HttpServletResponse resp,
                                     @PathVariable String deploymentId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        List<DeploymentUpdate.Head> duiList = getDeploymentsService().listDeploymentUpdateHeads_Check_NT(deploymentId, authCtx);
        writeJSON(resp, duiList);
    }

    /**
     * Fetches one recorded update, identified by the timestamp path segment, which is passed
     * through as a string without parsing.
     */
    @AuditedCall({"msgType", "projectdeployer-deployment-get-update", "deploymentId", "${deploymentId}", "timestamp", "${timestamp}"})
    @RequestMapping(value = "/deployments/{deploymentId}/update/{timestamp}", method = RequestMethod.GET)
    public void getDeploymentUpdate(HttpServletRequest req, HttpServletResponse resp,
                                    @PathVariable String deploymentId,
                                    @PathVariable String timestamp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        FullDeploymentUpdate deploymentUpdate = getDeploymentsService().getDeploymentUpdate_Check_NT(deploymentId, timestamp, authCtx);
        // A null result becomes a 404 carrying the requested timestamp; the return keeps writeJSON
        // from running on null.
        if (deploymentUpdate == null) {
            send404("Deployment update " + timestamp + " does not exist", resp);
            return;
        }
        writeJSON(resp, deploymentUpdate);
    }

    /**
     * Same flow as the single-update lookup, but for the most recent update.
     */
    @AuditedCall({"msgType", "projectdeployer-deployment-get-last-update", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/last-update", method = RequestMethod.GET)
    public void getLastDeploymentUpdate(HttpServletRequest req, HttpServletResponse resp,
                                        @PathVariable String deploymentId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        DeploymentUpdate dui = getDeploymentsService().getLastDeploymentUpdate_Check_NT(deploymentId, authCtx);
        // A null result means the deployment has no update yet and is answered with 404.
        if (dui == null) {
            send404("There is no update for this deployment", resp);
            return;
        }
        writeJSON(resp, dui);
    }
    
    @AuditedCall({"msgType", "projectdeployer-deployment-testing-status", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/testing-status", method = RequestMethod.GET)
    @ResponseBody
    public TestingStatus getTestingStatus(HttpServletRequest req, @PathVariable String deploymentId, @RequestParam(required = false) String bundleId, @RequestParam(required = false) String automationNodeId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        return deploymentsService.getTestingStatus(authCtx, deploymentId, bundleId, automationNodeId);
    }
    
    /**
     * Starts the deployment's test scenarios, optionally on one automation node, and returns the
     * resulting testing status as the response body.
     */
    @AuditedCall({"msgType", "projectdeployer-run-test-scenarios", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/run-test-scenarios", method = RequestMethod.POST)
    @ResponseBody
    public TestingStatus runTestScenarios(HttpServletRequest req, @PathVariable String deploymentId,
            @RequestParam(required = false) String automationNodeId) throws CodedException, DKUSecurityException, IOException {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        return deploymentsService.runTestScenarios(authCtx, deploymentId, automationNodeId);
    }

    /**
     * Lists published projects by delegating to the base class's generic item listing.
     */
    @AuditedCall({"msgType", "projectdeployer-projects-list"})
    @RequestMapping(value = "/projects", method = RequestMethod.GET)
    public void listProjects(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listItems(req, resp);
    }

    /**
     * Request body for publishing a project; only the key is read.
     */
    private static class ProjectCreationSettings {
        String publishedProjectKey;
    }

    /**
     * Takes the published project key from the body and hands creation and its responses to the
     * base class; a body without the key passes null.
     */
    @AuditInline
    @RequestMapping(value = "/projects", method = RequestMethod.POST)
    public void createProject(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ProjectCreationSettings creationSettings = getRequestBodyAs(req, ProjectCreationSettings.class);
        super.createItem(req, resp, creationSettings.publishedProjectKey);
    }

    /**
     * Resolves the caller in a read transaction, then deletes the published project through the
     * base class with no transaction open.
     */
    @AuditedCall({"msgType", "projectdeployer-project-delete", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/projects/{projectKey}", method = RequestMethod.DELETE)
    public void deleteProject(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        super.deleteItem(authCtx, projectKey);
    }

    @AuditedCall({"msgType", "projectdeployer-project-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/projects/{projectKey}", method = RequestMethod.GET)
    public void getProjectLightStatus(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey) throws Exception {
        super.getItemLightStatus(req, resp, projectKey);
    }

    @AuditedCall({"msgType", "projectdeployer-project-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/projects/{projectKey}/settings", method = RequestMethod.GET)
    public void getProjectSettings(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey) throws Exception {
        super.getItemSettings(req, resp, projectKey);
    }

    @AuditedCall({"msgType", "projectdeployer-project-save", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/projects/{projectKey}/settings", method = RequestMethod.PUT)
    public void saveProjectSettings(HttpServletRequest req, HttpServletResponse resp,
                                    @PathVariable String projectKey) throws Exception {
        super.saveItemSettings(req, resp, projectKey);
    }

    /**
     * Publishes a bundle from an uploaded archive. checkLicense runs first, so a call without the
     * license fails before authentication or reading the upload.
     */
    @AuditedCall({"msgType", "projectdeployer-project-bundle-upload"})
    @RequestMapping(value = "/projects/bundles", method = RequestMethod.POST)
    public void uploadBundle(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam(required = false) String projectKey,
                             @RequestParam("file") MultipartFile filePart) throws Exception {
        checkLicense();

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // projectKey is optional and may be null; the upload's stream is passed straight to the
        // service, which returns the published result written as JSON.
        writeJSON(resp, publishedProjectsService.publishBundleFromStream_NT_Check(authCtx, projectKey, filePart.getInputStream()));
    }

    @AuditedCall({"msgType", "projectdeployer-project-bundle-delete", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping(value = "/projects/{projectKey}/bundles/{bundleId}", method = RequestMethod.DELETE)
    public void deleteBundle(HttpServletRequest req, HttpServletResponse resp,
                             @PathVariable String projectKey,
                             @PathVariable String bundleId) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // Nothing is written to the response on success; the service call carries the permission
        // check and the deletion.
        publishedProjectsService.deletePackage_NT_Check(projectKey, bundleId, authCtx);
    }

    @AuditedCall({"msgType", "projectdeployer-project-bundle-download", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping(value = "/projects/{projectKey}/bundles/{bundleId}", method = RequestMethod.GET)
    public void downloadBundleArchive(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey,
                                      @PathVariable String bundleId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // The service returns the stored archive file for the bundle, which is then streamed back
        // as a download.
        File f = publishedProjectsService.getPublishedPackageFileMandatory_Check(projectKey, bundleId, authCtx);
        HTTPClientUtils.sendArchiveDownload(f, resp);
    }

    @AuditedCall({"msgType", "projectdeployer-project-bundle-get-project-standards-report", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping(value = "/projects/{projectKey}/bundles/{bundleId}/project-standards-report", method = RequestMethod.GET)
    public void getProjectStandardsReport(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey,
                                      @PathVariable String bundleId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // Only the project standards report of the bundle details is sent back, not the full
        // details object.
        writeJSON(resp, publishedProjectsService.getBundleDetails_NT(projectKey, bundleId, authCtx).projectStandardsRunReport);
    }

    @AuditedCall({"msgType", "projectdeployer-stages-list"})
    @RequestMapping(value = "/stages", method = RequestMethod.GET)
    public void listStages(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The return value is unused; the call is made only to authenticate the request before the
        // stages are read from the general settings.
        authService.getTicketOrKey_NT(req);
        writeJSON(resp, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().projectDeployerServerSettings.stages);
    }

    @Override
    @AuditedCall({"msgType", "projectdeployer-infras-list"})
    @RequestMapping(value = "/infras", method = RequestMethod.GET)
    public void listInfras(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listInfras(req, resp);
    }

    /**
     * Request body for infra creation. The initializers supply the NO_CHECK governance policy and
     * the single automation-node type when the body leaves those fields unset.
     */
    private static class InfraCreationSettings {
        String id;
        String stage;
        String automationNodeUrl;
        String apiKey;
        String governCheckPolicy = AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK.name();
        String infraType = AbstractDeploymentInfra.InfraType.AUTOMATION_NODE.name();
    }

    /**
     * Creates an infra of the requested type inside one write transaction, after checkLicense, and
     * audits success or failure inline.
     */
    @AuditInline
    @RequestMapping(value = "/infras", method = RequestMethod.POST)
    public void createInfra(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        checkLicense();
        InfraCreationSettings creationSettings = getRequestBodyAs(req, InfraCreationSettings.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // valueOf throws for a null or unknown name; because this is inside the try, a bad
            // type is audited as a failure and rethrown.
            AbstractDeploymentInfra.InfraType it = AbstractDeploymentInfra.InfraType.valueOf(creationSettings.infraType);
            AbstractProjectDeploymentInfra infra;
            // For example, infraType "MULTI_AUTOMATION_NODE" builds a MultiAutomationNodeInfra and
            // ignores automationNodeUrl and apiKey. The default "AUTOMATION_NODE" builds a
            // single-node infra that uses both of them.
            switch (it) {
                case AUTOMATION_NODE:
                    // The creating user's identifier, taken from the write transaction, is stored
                    // on the new infra; the policy name is parsed the same way as the type and
                    // fails the same way.
                    infra = new SingleAutomationNodeInfra(creationSettings.id, creationSettings.stage, t.getUser().getIdentifier(),
                            creationSettings.automationNodeUrl,
                            creationSettings.apiKey,
                            AbstractDeploymentInfra.GovernCheckPolicy.valueOf(creationSettings.governCheckPolicy)
                    );
                    break;
                case MULTI_AUTOMATION_NODE:
                    infra = new MultiAutomationNodeInfra(creationSettings.id, creationSettings.stage, t.getUser().getIdentifier(), AbstractDeploymentInfra.GovernCheckPolicy.valueOf(creationSettings.governCheckPolicy));
                    break;
                default:
                    // Reached by any InfraType constant other than the two handled above.
                    throw ErrorContext.iae("Unsupported infra type: " + it);
            }
            infrasService.create_Check(infra, t.getUser());

            // The new infra is read back through the admin-checked getter, inside the same
            // transaction, by the id from the request.
            writeJSON(resp, infrasService.getSettingsMandatoryUnsafe_CheckAdmin(creationSettings.id, t.getUser()));
            t.commitV("Created %s infra: %s", it.name(), creationSettings.id);
            auditTrailService.generic("projectdeployer-infra-create")
                    .with("infraId", creationSettings.id)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("projectdeployer-infra-create", e)
                    .with("infraId", creationSettings.id)
                    .emit();
            throw e;
        }
    }

    @Override
    @AuditedCall({"msgType", "projectdeployer-infra-get", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}/settings", method = RequestMethod.GET)
    public void getInfraSettings(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String infraId) throws Exception {
        super.getInfraSettings(req, resp, infraId);
    }

    @Override
    @AuditedCall({"msgType", "projectdeployer-infra-check-read-permission", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}/check-read-permission", method = RequestMethod.GET)
    public void checkInfraReadPermission(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String infraId) throws Exception {
        super.checkInfraReadPermission(req, resp, infraId);
    }

    @Override
    @AuditedCall({"msgType", "projectdeployer-infra-get", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}", method = RequestMethod.GET)
    public void getInfraLightStatus(HttpServletRequest req, HttpServletResponse resp,
                                    @PathVariable String infraId) throws Exception {
        super.getInfraLightStatus(req, resp, infraId);
    }

    @AuditedCall({"msgType", "projectdeployer-infra-save", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}/settings", method = RequestMethod.PUT)
    public void saveInfraSettings(HttpServletRequest req, HttpServletResponse resp,
                                  @PathVariable String infraId) throws Exception {
        // The body is bound to the abstract infra type, and JSON.getType reports which concrete
        // type it resolved to for the commit message. The path infraId appears only in that
        // message.
        AbstractProjectDeploymentInfra infra = getRequestBodyAs(req, AbstractProjectDeploymentInfra.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            getInfrasService().save_Check(infra, t.getUser(), false);
            t.commitV("Updated settings of %s infra %s", JSON.getType(infra), infraId);
        }
    }

    @AuditedCall({"msgType", "projectdeployer-infra-delete", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}", method = RequestMethod.DELETE)
    public void deleteInfra(HttpServletRequest req, HttpServletResponse resp,
                            @PathVariable String infraId) throws Exception {
        // Deletion goes through the base class with the request and the path id; no response body
        // is written.
        super.deleteInfra(req, infraId);
    }

    /**
     * Generates a personal API key on the given infra. label and description are required query
     * parameters, and forUser is passed as null when omitted.
     */
    @AuditedCall({"msgType", "projectdeployer-infra-generate-personal-api-key", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}/generate-personal-api-key", method = RequestMethod.POST)
    public void generatePersonalAPIKey(HttpServletRequest req, HttpServletResponse resp,
                                        @PathVariable String infraId,
                                        @RequestParam String label,
                                        @RequestParam String description,
                                        @RequestParam(required = false) String forUser) throws Exception {
        AuthCtx authCtx;
        try(Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        writeJSON(resp, infrasService.generatePersonalAPIKey_Check(authCtx, infraId, label, description, forUser));
    }

    /**
     * Labels handed to the base class constructor; DEPLOYMENT_TYPE also appears in the
     * deployment-creation commit message.
     */
    private final static String DEPLOYMENT_TYPE = "Project";
    private final static String PUBLISHED_ITEM_ID = "Project";
}
