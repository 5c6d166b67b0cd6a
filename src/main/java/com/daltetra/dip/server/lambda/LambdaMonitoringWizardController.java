/*
 * Backs a wizard under /api/lambda-services/monitoring that creates, lists and deletes monitoring
 * setups for deployment endpoints, each identified by project key, deployment id and endpoint id.
 * Every handler first resolves the user and checks a project privilege inside a transaction:
 * WRITE_CONF for create and delete, READ_CONF for list. Create does its checks in a read
 * transaction, then refuses when no usable local event server exists, and only afterwards calls
 * the service outside any transaction. Delete does everything inside one write transaction that is
 * committed after the service call.
 */
package com.daltetra.dip.server.lambda;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.lambda.mgmt.LambdaMonitoringWizardService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.lambda.model.studioconfig.DeploymentMonitoringConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("/api/lambda-services/monitoring")
@Controller
public class LambdaMonitoringWizardController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private LambdaMonitoringWizardService lambdaMonitoringWizardService;

    @Autowired
    private GeneralSettingsService generalSettingsService;

    @Autowired
    private NodesDirectoryService nodesDirectoryService;

    @RequestMapping(value = "/create", method = RequestMethod.POST)
    @ResponseBody
    public DeploymentMonitoringConfig createMonitoring(HttpServletRequest req,
                                                       HttpServletResponse resp,
                                                       @RequestParam String projectKey, 
                                                       @RequestParam String deploymentId,
                                                       @RequestParam String endpointId) throws Exception {
        // The user and the app config are captured inside the read transaction and used after it
        // closes.
        AuthCtx user; 
        GeneralSettingsService.AppConfig appConfig;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            appConfig = generalSettingsService.getConfigurationInternal(req, resp);
        }

        // Check if the event server is available
        if (!DKUApp.isDaltetraCloud() && !appConfig.eventServerEnabled) {
            NodesDirectory nd = nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();
            // An external event server counts only when the directory is enabled, names an event
            // server node, and that node is not the current one; e.g. current node "n1" with event
            // server node "n2" gives the first message, while "n1" for both gives the generic one.
            boolean hasExternalES = nd.enabled && nd.hasEventServerNode() && !Objects.equals(nd.getCurrentNode().nodeId, nd.eventServerNodeId);
            if (hasExternalES) {
                throw new IllegalArgumentException("The Event Server is managed by Fleet Manager, and configured on another node: \""
                    + nd.eventServerNodeId + "\". Please configure the monitoring loop manually.");
            } else {
                throw new IllegalArgumentException("No Event Server has been enabled on your DSS instance. Please contact your administrator.");
            }
        }
        // Runs after the read transaction has closed, so the service call is not wrapped by any
        // transaction from this handler.
        return lambdaMonitoringWizardService.createMonitoring_NT(projectKey, deploymentId, endpointId, user);
    }

    @RequestMapping(value = "/list", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, DeploymentMonitoringConfig> listMonitorings(HttpServletRequest req,
                                                                   HttpServletResponse resp,
                                                                   @RequestParam String projectKey,
                                                                   @RequestParam List<String> deploymentIds, 
                                                                   @RequestParam String endpointId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The stream is consumed inside the try block, so every lookup happens while the read
            // transaction is still open.
            return deploymentIds.stream().map(deploymentId -> {
                        try {
                            return lambdaMonitoringWizardService.getDeploymentMonitoringMandatoryUnsafe(projectKey, deploymentId, endpointId, user);
                        } catch (Exception e) {
                            // Checked exceptions cannot leave the lambda, so they are wrapped in
                            // RuntimeException, and the first failing deployment aborts the whole
                            // listing.
                            throw new RuntimeException(e);
                        }
                    })
                    .collect(Collectors.toMap(DeploymentMonitoringConfig::getDeploymentId, Function.identity()));
        }
    }

    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    public void deleteMonitoring(HttpServletRequest req,
                                 HttpServletResponse resp, 
                                 @RequestParam String projectKey,
                                 @RequestParam String deploymentId, 
                                 @RequestParam String endpointId,
                                 @RequestParam boolean deleteObjects) throws Exception {
        // The permission check and the deletion run in one write transaction; an exception before
        // commit leaves it uncommitted.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            lambdaMonitoringWizardService.deleteDeploymentMonitoringMandatoryUnsafe(projectKey, deploymentId, endpointId, deleteObjects, user);
            t.commit("Monitoring for deployment " + deploymentId + " deleted");
        }
    }
}
