/*
 * Provides admin-only monitoring endpoints: one builds and returns a global usage summary, the
 * other accepts pushed activity metrics. Both resolve the caller and run the admin check inside a
 * short read transaction. The actual work happens after that transaction is closed, so building
 * the report or saving metrics does not run inside it.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.activity.GlobalUsageSummaryBuilder;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiEndpointActivityMonitoringService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIMonitoringController extends PublicAPIControllerBase {


    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private ApiEndpointActivityMonitoringService apiEndpointActivityMonitoringService;


    /**
     * withPerProject defaults to false when the query parameter is absent and is passed straight
     * to the summary builder.
     */
    @AuditedCall({"msgType", "monitoring-global-usage" })
    @RequestMapping(value = { "/publicapi/admin/monitoring/global-usage-summary" }, method = RequestMethod.GET)
    public void getGlobalUsageSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required=false, defaultValue="false") boolean withPerProject) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // A new builder is created per request; any failure is logged with its cause and then
        // rethrown, so the client still receives the error.
        try {
            writeJSON(resp, new GlobalUsageSummaryBuilder().buildGlobalSummary(withPerProject));
        } catch(Exception e) {
            logger.warn("Failed to build global report", e);
            throw e;
        }
    }


    @AuditedCall({"msgType", "monitoring-activity-metrics" })
    @RequestMapping(value = { "/publicapi/admin/monitoring/activity-metrics" }, method = RequestMethod.POST)
    @ResponseBody
    public void receiveActivity(HttpServletRequest req, @RequestParam String graphitePayload) throws DKUSecurityException {
        // Runs before authentication, so a null payload is rejected before any transaction or
        // admin check takes place.
        Preconditions.checkNotNull(graphitePayload);
        // Declared outside the read block so the resolved caller can be handed to the save call
        // after the transaction closes.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(user);
        }
        // The raw payload string is passed on unparsed, together with the caller, outside any
        // transaction opened here.
        apiEndpointActivityMonitoringService.saveGraphitePayloadFromPush_NT(user, graphitePayload);
    }
}
