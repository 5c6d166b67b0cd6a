/*
 * Serves public REST endpoints for one project's web apps. They read a single app or list them
 * all, update an app's definition and code, mark its code as trusted, and stop, restart or query
 * its backend. Most handlers follow the same pattern: open a transaction, resolve the caller's
 * auth context from the request, check project privileges, and load or save the web app. Calls
 * whose names end in _NT run after the transaction has closed. For trust, a code fingerprint is
 * computed inside a transaction and then handed to the trust calls that run after it commits or
 * closes.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.trust.TrustedCodeService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/webapps")
public class PublicAPIWebAppsController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private WebAppsService webAppsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private ProjectsService projectsService;

    /**
     * Precomputes code fingerprints inside transactions, and checks, grants or auto-applies trust
     * after those transactions close.
     */
    @Autowired TrustedCodeService trustedCodeService;

    @AuditedCall({"msgType", "webapps-get", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        // The read transaction stays open across the auth lookup, the READ_CONF check, the fetch
        // and the JSON write.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            WebApp webapp = webAppsService.getOrNullUnsafe(projectKey, webappId);
            // A missing web app is reported as an IllegalArgumentException whose message names
            // both the web app id and the project key.
            if (webapp == null) {
                throw new IllegalArgumentException("Webapp '" + webappId + "' in '" + projectKey + "' doesn't exist");
            }
            writeJSON(resp, webapp);
        }
    }

    @AuditedCall({"msgType", "webapps-trust", "projectKey", "${projectKey}", "webappId", "${webappId}", "trustForEverybody", "${trustForEverybody}"})
    @RequestMapping(value = "/{webappId}/actions/trust", method = RequestMethod.POST)
    @ResponseBody
    public TrustedCodeService.TrustedCodeCheckReport trustWebapp(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId,
            @RequestParam(defaultValue = "false") boolean trustForEverybody) throws Exception {
        AuthCtx authCtx;
        String precomputedFingerprint;
        // Only auth resolution and fingerprint precomputation happen inside the read transaction.
        // The check and the trust call below both receive that same fingerprint.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webappId);
        }
        // If the check throws, trustWebApp_NT is never reached, so nothing is trusted and no
        // report is returned.
        trustedCodeService.checkCanTrust_NT(authCtx, projectKey, webappId, trustForEverybody, precomputedFingerprint);
        return trustedCodeService.trustWebApp_NT(authCtx, projectKey, webappId, trustForEverybody, precomputedFingerprint);
    }

    @AuditedCall({"msgType", "webapps-list-heads", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    @ResponseBody
    public List<WebApp.WebAppListItem> listHeads(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        // The transaction exists only for the auth and privilege check. The listing itself is
        // fetched after it closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return webAppsService.listHeads_NT(projectKey);
    }

    @AuditedCall({"msgType", "webapps-update", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}", method = RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        // The body is parsed and validated before any auth or transaction. Its id and projectKey
        // must equal the path values exactly, so PUT .../webapps/abc with "id":"abd", or with no
        // id at all, is rejected.
        WebApp webApp = getRequestBodyAs(req, WebApp.class);
        if (!Objects.equals(webApp.id, webappId)) {
            throw new IllegalArgumentException("Webapp ID does not match \"id\" property");
        }
        if (!Objects.equals(webApp.projectKey, projectKey)) {
            throw new IllegalArgumentException("Project key does not match \"projectKey\" property");
        }

        AuthCtx authCtx;
        WebAppsService.WebAppSaveResponse ret;
        String precomputedFingerprint;
        // Auth, the WRITE_CONF and web-content permission check, the save, the code-file writes
        // and the fingerprint all run inside one write transaction.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // catch security & licensing violations
            WebAppMeta meta = WebAppRegistry.getMeta(webApp.type);
            // Only non-custom web app types require the webapps license check. Custom types skip
            // it.
            if (!meta.isCustomWebApp()) {
                licenseEnforcementService.checkWebappsAllowed(authCtx);
            }
            // Shiny is tested first, so a Shiny app with a backend enabled needs only the R-code
            // permission. Bokeh, Dash, and any other type with a backend enabled need the
            // Python-code permission.
            if (meta == ShinyWebAppMeta.META) {
                authCtx.failIfNoSafeCode("Write R code");
            } else if (meta == BokehWebAppMeta.META || meta == DashWebAppMeta.META || webApp.params.isBackendEnabled()) {
                authCtx.failIfNoSafeCode("Write Python code");
            }

            ret = webAppsService.save(webApp, false); // do not trigger trust, which will be done after transaction commit

            // save code if needed
            WebAppHandler wah = WebAppHandler.buildHandler(webApp);
            wah.writeCodeFiles();

            // The fingerprint is computed after the code files are written, so it covers the new
            // code, and before commit, while the transaction is still open.
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webappId);

            // For a web app named Sales with id abc in project PROJ, the commit message reads
            // "Update web app Sales (PROJ.abc)".
            t.commitV("Update web app %s (%s.%s)", webApp.name, webApp.projectKey, webApp.id);
        }
        // Auto-trust runs only after the commit. The response is the save result captured inside
        // the transaction.
        trustedCodeService.autoTrustIfNeededWebApp_NT(authCtx, webApp.projectKey, webApp.id, precomputedFingerprint);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "webapp-backend-stop", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/actions/stop", method = RequestMethod.PUT)
    public void stopBackend(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The app is loaded with WRITE_CONF required. The backend is stopped only after the
            // read transaction has closed.
            webApp = webAppsService.getMandatoryUnsafe_noCode(projectKey, webappId);
        }
        webAppsService.stopBackend(webApp);
    }

    @AuditedCall({"msgType", "webapp-backend-restart", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/actions/restart", method = RequestMethod.PUT)
    public void restartBackend(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        AuthCtx authCtx;
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Unlike stop, restart keeps the auth context because restartBackend_NT takes it. The
            // FutureResponse it returns is what gets serialized.
            webApp = webAppsService.getMandatoryUnsafe(projectKey, webappId);
        }
        FutureResponse<WebAppBackendInstance.BackendState> ret = webAppsService.restartBackend_NT(authCtx, webApp);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "webapp-backend", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/state", method = RequestMethod.GET)
    public void backendState(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        // Callers holding WRITE_CONF get the backend state with sensitive information kept. Anyone
        // else must hold READ_CONF, otherwise checkProjectPrivileges throws, and they get the
        // state with keepSensitiveInfo false.
        boolean keepSensitiveInfo = false;
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepSensitiveInfo = true;
            } else {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
            webApp = webAppsService.getMandatoryUnsafe(projectKey, webappId);
        }
        WebAppBackendInstance.BackendState state = webAppsService.getBackendState(webApp, keepSensitiveInfo);
        writeJSON(resp, state);
    }
}
