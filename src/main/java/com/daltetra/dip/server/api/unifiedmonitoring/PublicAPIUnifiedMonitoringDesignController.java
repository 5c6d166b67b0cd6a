/*
 * Serves two design-side unified monitoring endpoints under /publicapi: one model's status within
 * a project, and a list of proxy model versions with their model status. Both resolve the caller's
 * AuthCtx and run their permission check inside a read transaction. They then call
 * UnifiedMonitoringDesignComputationService after that transaction closes. The model-status
 * endpoint requires READ_CONF on the project, while the list endpoint requires administrator
 * rights.
 */
package com.daltetra.dip.server.api.unifiedmonitoring;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.ModelStatus;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringDesignComputationService;
import com.daltetra.dip.unifiedmonitoring.payloads.UnifiedMonitoringProxySMVWithModelStatus;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi")
public class PublicAPIUnifiedMonitoringDesignController extends PublicAPIControllerBase {

    @Autowired UnifiedMonitoringDesignComputationService unifiedMonitoringDesignComputationService;

    @Autowired TransactionService transactionService;

    @Autowired MetaAuthService authService;

    @Autowired ProjectsService projectsService;

    @Autowired PermissionsService permissionsService;

    @AuditedCall(value = {"msgType", "unified-monitoring-design-model-status-get", "projectKey", "${projectKey}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/projects/{projectKey}/unified-monitoring-design/model-status/{fullModelId}", method = RequestMethod.GET)
    public @ResponseBody ModelStatus getModelStatus(HttpServletRequest req,
                                                    @PathVariable String projectKey, @PathVariable String fullModelId, @RequestParam(required = false) List<String> mesToFilterOn) throws Exception {
        // Same gate as the automation controller's model-status endpoint, but the result comes
        // from the design computation service instead.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // fullModelId is parsed from the path segment before the call. mesToFilterOn is null when
        // the query parameter is absent, since it is not required.
        return unifiedMonitoringDesignComputationService.getOrComputeModelStatus(projectKey, FullModelId.parse(fullModelId), mesToFilterOn);
    }

    @AuditedCall(value = {"msgType", "unified-monitoring-design-proxy-model-versions-with-model-status"})
    @RequestMapping(value = "/unified-monitoring-design/proxy-model-versions-with-model-status", method = RequestMethod.GET)
    public @ResponseBody List<UnifiedMonitoringProxySMVWithModelStatus> getCachedProxyModelVersionsList(
            HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The list is not tied to any project, so the check is for an administrator rather
            // than for a project privilege.
            permissionsService.checkAdmin(authCtx);
        }
        // Takes no arguments, so nothing about the caller or a project reaches the service; the
        // admin check above is the only gate.
        return unifiedMonitoringDesignComputationService.listProxySmvWithModelStatus();
    }

}
