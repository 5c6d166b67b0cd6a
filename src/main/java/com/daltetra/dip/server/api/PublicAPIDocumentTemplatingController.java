/*
 * Exposes one POST endpoint that renders a document template for a project. The caller is
 * authenticated and checked for READ_CONF inside a short read transaction, and
 * DocumentTemplatingService then renders outside that transaction. Render errors are logged and
 * returned inside the DocumentTemplatingOutput instead of being thrown.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.documenttemplating.DocumentTemplatingInput;
import com.daltetra.dip.documenttemplating.DocumentTemplatingOutput;
import com.daltetra.dip.documenttemplating.DocumentTemplatingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIDocumentTemplatingController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private DocumentTemplatingService documentTemplatingService;

    @AuditedCall({"msgType", "document-templating-render", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-templating/actions/render-template", method = RequestMethod.POST)
    @ResponseBody
    public DocumentTemplatingOutput renderTemplate(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable String projectKey, @RequestBody DocumentTemplatingInput renderRequest) throws Exception {
        AuthCtx authCtx;
        // Authentication and privilege failures are thrown from this block and propagate to the
        // caller, unlike render failures, which are caught below.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        DocumentTemplatingOutput output = null;
        try {
            output = documentTemplatingService.render(authCtx, projectKey, renderRequest);
            // ok is set to true on success whatever value the service left in it.
            output.ok = true;
        } catch (Exception e) {
            logger.error("Error during document templating render request", e);
            // A new object is built because output is still null when render throws. The response
            // carries only ok=false and the serialized error.
            output = new DocumentTemplatingOutput();
            output.ok = false;
            output.error = new SerializedError(e, false);
        }

        return output;
    }

    /**
     * This logger receives the render failures caught above.
     */
    static DKULogger logger = DKULogger.getLogger("dku.documenttemplating.api");
}
