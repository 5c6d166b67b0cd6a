/*
 * Spring service that stores project deployments, runs their updates and queries their automation
 * nodes. deploy_NT, the update hook, fetches the bundle archive once and hands it to the manager
 * for each node in turn. The status, testing-status and test-run methods read the settings in a
 * short read transaction, then call the nodes over HTTP outside it. Undeploying leaves the nodes
 * untouched.
 */
package com.daltetra.dip.deployer.projectdeployer.deployments;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.deployer.common.infra.DeploymentInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.AbstractProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.ProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.ProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.nodeclients.NodeHTTPClient;
import com.daltetra.dip.scheduler.scenarios.TestingStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * The deployments of the project deployer: a bundle of a published project onto an automation
 * infra, where an update creates the project or imports and activates the bundle on each node.
 */
@Service
public class ProjectDeploymentsService extends AbstractDeploymentsService<AbstractProjectDeployment, PublishedProjectsService.PublishedProject, AbstractProjectDeploymentInfra> {
    @Autowired private AutomationNodeInfrasDAO infrasDAO;
    @Autowired private PublishedProjectsService publishedProjectsService;

    @Override
    protected String getDeployerFolder() {
        return "project-deployer";
    }

    @Override
    protected Class<AbstractProjectDeployment> getDeploymentClass() {
        return AbstractProjectDeployment.class;
    }

    @Override
    protected DeploymentInfrasDAO<AbstractProjectDeploymentInfra> getInfrasDAO() {
        return infrasDAO;
    }

    @Override
    protected PublishedProjectsService getPublishedItemsService() {
        return publishedProjectsService;
    }

    @Override
    protected void checkPackageExists(String publishedProjectKey, String bundleId) {
        // Called only for its check; the returned bundle is discarded.
        publishedProjectsService.getBundleMandatoryUnsafe(publishedProjectKey, bundleId);
    }

    /** Creates the deployment (in the thread's write transaction); answers its id. */
    public String create_Check(AuthCtx authCtx, String deploymentId, String publishedProjectKey, String infraId, String bundleId,
                               String deployedProjectKey, String projectFolderId) throws DKUSecurityException {
        // build only fills in the fields; checking and saving happen in the inherited
        // create_Check.
        return create_Check(authCtx, build(deploymentId, publishedProjectKey, infraId, bundleId, deployedProjectKey, projectFolderId));
    }

    public static ProjectDeployment build(String deploymentId, String publishedProjectKey, String infraId, String bundleId,
                                          String deployedProjectKey, String projectFolderId) {
        // deployedProjectKey and projectFolderId may be null. A null key falls back to the
        // published key, and a null folder is left out of the project-creation request.
        ProjectDeployment d = new ProjectDeployment();
        d.id = deploymentId;
        d.publishedProjectKey = publishedProjectKey;
        d.infraId = infraId;
        d.bundleId = bundleId;
        d.deployedProjectKey = deployedProjectKey;
        d.projectFolderId = projectFolderId;
        return d;
    }

    @Override
    public void switchVersion(String deploymentId, String newBundleId, AuthCtx authCtx) throws DKUSecurityException {
        // Changes only the stored bundle id. The nodes receive the new bundle at the next update,
        // not here.
        AbstractProjectDeployment d = getSettingsMandatoryUnsafe_Check(deploymentId, authCtx);
        d.bundleId = newBundleId;
        save_Check(d, authCtx, false);
    }

    public FutureResponse<AbstractProjectDeploymentManager.ProjectDeploymentReport> executeOneStepSync_NT_Check(AuthCtx authCtx, String deploymentId) throws Exception {
        // The TypeToken carries the generic report type, so Gson can rebuild the future's response
        // as a ProjectDeploymentReport.
        return startUpdate_NT_Check(authCtx, deploymentId, new AbstractProjectDeploymentManager.ProjectDeploymentReport(),
                new TypeToken<FutureResponse<AbstractProjectDeploymentManager.ProjectDeploymentReport>>() {});
    }

    @Override
    protected void deploy_NT(AbstractProjectDeployment d, AbstractProjectDeploymentInfra infra, AuthCtx authCtx, DeploymentReport report) throws Exception {
        // Relies on the update having been started with a ProjectDeploymentReport, as
        // executeOneStepSync_NT_Check does. Any other report type would throw ClassCastException
        // here.
        AbstractProjectDeploymentManager.ProjectDeploymentReport r = (AbstractProjectDeploymentManager.ProjectDeploymentReport) report;
        // Filled in before any node call, so the report names the bundle and project even when a
        // node fails.
        r.bundleId = d.bundleId;
        r.deployedProjectKey = d.getDeployedProjectKey();
        // Fetched once and uploaded to every node.
        File archive = publishedProjectsService.getBundleArchiveMandatory(d.publishedProjectKey, d.bundleId);
        // Checked up front so that an infra with no nodes fails the update instead of reporting
        // success with nothing deployed.
        if (infra.getAutomationNodes().isEmpty()) throw ErrorContext.iaef("Infra %s has no automation node", infra.id);
        for (AbstractProjectDeploymentInfra.AutomationNode node : infra.getAutomationNodes()) {
            // Nodes are processed in order, and an exception stops the loop. Earlier nodes keep
            // what they received, and later nodes are left as they were.
            AbstractProjectDeploymentManager.deployOnNode(node, d, infra, archive, r);
        }
    }

    @Override
    protected void undeploy_NT(AbstractProjectDeployment d, AbstractProjectDeploymentInfra infra, AuthCtx authCtx) {
        // The deployed projects stay on the automation nodes: deleting a deployment only forgets it.
    }

    /** Asks each automation node of the deployment's infra about the deployed project. */
    public ProjectDeploymentHeavyStatus getHeavyStatus_Unsafe_NT_Check(AuthCtx authCtx, String deploymentId) throws Exception {
        AbstractProjectDeployment d;
        AbstractProjectDeploymentInfra infra;
        // The transaction closes before any node is contacted, so none stays open during the HTTP
        // calls.
        try (Transaction t = transactionService.beginRead()) {
            d = getSettingsMandatoryUnsafe_Check(deploymentId, authCtx);
            infra = infrasDAO.getMandatoryUnsafe(d.infraId);
        }
        ProjectDeploymentHeavyStatus ret = new ProjectDeploymentHeavyStatus();
        ret.deploymentId = d.id;
        ret.deployedProjectKey = d.getDeployedProjectKey();
        ret.bundleId = d.bundleId;
        for (AbstractProjectDeploymentInfra.AutomationNode node : infra.getAutomationNodes()) {
            AbstractProjectDeploymentHeavyStatus.Info info = new AbstractProjectDeploymentHeavyStatus.Info();
            try (NodeHTTPClient client = new NodeHTTPClient(node.url, node.apiKey)) {
                JsonObject p = AbstractProjectDeploymentManager.getProjectOrNull(client, ret.deployedProjectKey);
                // A 404 gives projectExists false and leaves activeBundleId null, which then marks
                // the deployment out of sync.
                info.projectExists = p != null;
                if (p != null) {
                    info.name = p.has("name") && !p.get("name").isJsonNull() ? p.get("name").getAsString() : null;
                    info.activeBundleId = AbstractProjectDeploymentManager.getActiveBundleIdOrNull(client, ret.deployedProjectKey);
                }
                // OUT_OF_SYNC only replaces HEALTHY, never ERROR, while ERROR replaces either.
                // With node A out of sync and node B failing the result is ERROR, and with node A
                // failing and node B out of sync it stays ERROR.
                if (!d.bundleId.equals(info.activeBundleId) && ret.health == ProjectDeploymentHeavyStatus.Health.HEALTHY) {
                    ret.health = ProjectDeploymentHeavyStatus.Health.OUT_OF_SYNC;
                }
            } catch (Exception e) {
                // A failure on one node is recorded on that node's info, and the loop goes on to
                // the next node.
                info.errorMessage = e.getMessage();
                ret.health = ProjectDeploymentHeavyStatus.Health.ERROR;
            }
            // Every node gets an entry, failed or not. If two nodes share the same key, only the
            // later info is kept.
            ret.nodesStatus.put(node.id == null ? node.url : node.id, info);
        }
        return ret;
    }

    /**
     * The deployment array is an out-parameter: its first slot returns the deployment read inside
     * the transaction.
     */
    private AbstractProjectDeploymentInfra.AutomationNode getNode(AuthCtx authCtx, String deploymentId, String automationNodeId, boolean forDeploy,
                                                                  AbstractProjectDeployment[] deployment) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AbstractProjectDeployment d = getSettingsMandatoryUnsafe_Check(deploymentId, authCtx);
            // Only test runs pass true. Reading the testing status needs only what
            // getSettingsMandatoryUnsafe_Check checks.
            if (forDeploy) checkDeployPermissions(deploymentId, authCtx);
            deployment[0] = d;
            for (AbstractProjectDeploymentInfra.AutomationNode n : infrasDAO.getMandatoryUnsafe(d.infraId).getAutomationNodes()) {
                // A null node id selects the first node of the infra.
                if (automationNodeId == null || automationNodeId.equals(n.id)) return n;
            }
        }
        // Reached when no node id matches, including when the infra has no nodes.
        throw ErrorContext.iaef("No automation node %s in the infra of deployment %s", automationNodeId, deploymentId);
    }

    /** The testing status of the deployed project, from its automation node. */
    public TestingStatus getTestingStatus(AuthCtx authCtx, String deploymentId, String bundleId, String automationNodeId) throws Exception {
        AbstractProjectDeployment[] d = new AbstractProjectDeployment[1];
        AbstractProjectDeploymentInfra.AutomationNode node = getNode(authCtx, deploymentId, automationNodeId, false, d);
        try (NodeHTTPClient client = new NodeHTTPClient(node.url, node.apiKey)) {
            // bundleId is optional; when it is null the query string is left off.
            return client.getJSON("/publicapi/projects/" + d[0].getDeployedProjectKey() + "/scenarios/testing-status"
                    + (bundleId == null ? "" : "?bundleId=" + bundleId), TestingStatus.class);
        }
    }

    /** Runs the test scenarios of the deployed project on its automation node. */
    public TestingStatus runTestScenarios(AuthCtx authCtx, String deploymentId, String automationNodeId) throws java.io.IOException, DKUSecurityException {
        AbstractProjectDeployment[] d = new AbstractProjectDeployment[1];
        // Passes true so that deploy permission is checked before any test scenarios are started.
        AbstractProjectDeploymentInfra.AutomationNode node = getNode(authCtx, deploymentId, automationNodeId, true, d);
        try (NodeHTTPClient client = new NodeHTTPClient(node.url, node.apiKey)) {
            return client.postJSON("/publicapi/projects/" + d[0].getDeployedProjectKey() + "/scenarios/run-test-scenarios", "{}", TestingStatus.class);
        }
    }
}
