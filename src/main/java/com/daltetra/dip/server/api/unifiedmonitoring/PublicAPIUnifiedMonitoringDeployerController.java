/*
 * Exposes deployer-level unified monitoring endpoints under
 * /publicapi/unified-monitoring/deployer. They list monitored project deployments and API
 * endpoints, return activity metrics, and return Prometheus metrics as a string. Each handler
 * resolves the caller's AuthCtx from the request inside a short read transaction, then calls
 * UnifiedMonitoringDeployerService with that user outside it. This controller makes no privilege
 * check of its own. The two POST handlers write their result to the response through
 * writeJSONWithNoNaNAndNull instead of returning a @ResponseBody value.
 */
package com.daltetra.dip.server.api.unifiedmonitoring;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringDeployerService;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.AbstractMonitoredApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.payloads.EndpointIdentifier;
import com.daltetra.dip.unifiedmonitoring.project.AbstractMonitoredProjectDeployment;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIUnifiedMonitoringDeployerController extends PublicAPIControllerBase {

    @Autowired TransactionService transactionService;

    @Autowired MetaAuthService authService;

    @Autowired UnifiedMonitoringDeployerService unifiedMonitoringDeployerService;

    @AuditedCall(value = { "msgType", "unified-monitoring-projects-list" })
    @RequestMapping(value = "/publicapi/unified-monitoring/deployer/projects", method = RequestMethod.GET)
    public @ResponseBody List<AbstractMonitoredProjectDeployment> listMonitoredProjectDeployments(
            HttpServletRequest req
    ) throws Exception {
    	// Declared before the try so that the resolved user outlives the transaction, which is
    	// closed before the service call.
    	AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
        	user = authService.getTicketOrKey(req);
        }
        return unifiedMonitoringDeployerService.listMonitoredProjectDeployments(user);
    }

    @AuditedCall(value = { "msgType", "unified-monitoring-api-endpoints-list" })
    @RequestMapping(value = "/publicapi/unified-monitoring/deployer/api-endpoints", method = RequestMethod.GET)
    public @ResponseBody List<AbstractMonitoredApiEndpoint> listMonitoredApiEndpoints(
            HttpServletRequest req,
            @RequestParam(required = false, defaultValue = "true") boolean removeDuplicatedExternalEndpoints
    ) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getTicketOrKey(req);
        }
        // removeDuplicatedExternalEndpoints is true unless the caller explicitly passes false, and
        // it is forwarded unchanged together with the user.
        return unifiedMonitoringDeployerService.listMonitoredApiEndpoints(user, removeDuplicatedExternalEndpoints);
    }

    @AuditedCall(value = { "msgType", "unified-monitoring-api-endpoints-with-activity-metrics-list" })
    @RequestMapping(value = "/publicapi/unified-monitoring/deployer/api-endpoints-with-activity-metrics", method = RequestMethod.POST)
    public void listMonitoredApiEndpointsWithActivityMetrics(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestBody(required = false) List<EndpointIdentifier> endpointsToFilterOn,
            @RequestParam(required = false, defaultValue = "true") boolean removeDuplicatedExternalEndpoints
    ) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getTicketOrKey(req);
        }
        // The request body is optional, so endpointsToFilterOn is null when no body is sent. The
        // filter list and the duplicate flag are both passed to the service unchanged.
        writeJSONWithNoNaNAndNull(resp,
                unifiedMonitoringDeployerService.listMonitoredApiEndpointWithActivityMetrics(user, endpointsToFilterOn, removeDuplicatedExternalEndpoints)
        );
    }

    @AuditedCall(value = { "msgType", "unified-monitoring-api-endpoint-activity-metrics-get" })
    @RequestMapping(value = "/publicapi/unified-monitoring/deployer/activity-metrics", method = RequestMethod.POST)
    public void getActivityMetrics(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestBody EndpointIdentifier endpointIdentifier
    ) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getTicketOrKey(req);
        }
        // Here the body is required, so Spring rejects a request without one before this method
        // runs. The single identifier is handed to the service together with the user.
        writeJSONWithNoNaNAndNull(resp,
                unifiedMonitoringDeployerService.getActivityMetrics_Check(user, endpointIdentifier)
        );
    }

    @AuditedCall(value = { "msgType", "unified-monitoring-prometheus-metrics" })
    @RequestMapping(value = "/publicapi/unified-monitoring/deployer/metrics-prometheus", method = RequestMethod.GET)
    public @ResponseBody String getPrometheusMetrics(
            HttpServletRequest req,
            @RequestParam(defaultValue = "") String name
    ) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getTicketOrKey(req);
        }
        // name defaults to an empty string when the parameter is missing and is passed on as is.
        // The string the service returns becomes the raw response body.
        return unifiedMonitoringDeployerService.getPrometheusMetrics(user, name);
    }

}
