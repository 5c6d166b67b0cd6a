/*
 * Exposes admin-only endpoints that run the sanity check and list its message codes. Each handler
 * resolves the caller and runs the admin check inside a read transaction, then delegates to
 * SanityCheckService after that transaction is closed.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.sanitycheck.SanityCheckService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPISanityCheckController extends PublicAPIControllerBase {

    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private SanityCheckService sanityCheckService;

    /**
     * The exclusion set comes from the JSON request body and is passed unchanged, with the
     * caller's auth context, to the service. Its FutureResponse is returned as the response body.
     */
    @AuditedCall({ "msgType", "admin-sanity-check-run" })
    @RequestMapping(value = { "/publicapi/admin/sanity-check/run" }, method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<InfoMessage.InfoMessages> run(HttpServletRequest req, @RequestBody Set<String> exclusionList) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        return sanityCheckService.run(authCtx, exclusionList);
    }

    /**
     * The mapping sets no HTTP method, so this path answers any method. The code list comes from
     * the service without using the caller's context beyond the admin check.
     */
    @AuditedCall({ "msgType", "admin-sanity-check-get-codes" })
    @RequestMapping(value = { "/publicapi/admin/sanity-check/codes" })
    @ResponseBody
    public List<InfoMessage.MessageCode> getCodes(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        return sanityCheckService.getCodes();
    }
}
