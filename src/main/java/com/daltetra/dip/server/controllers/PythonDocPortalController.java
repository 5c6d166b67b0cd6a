/*
 * Serves the Python documentation portal: package docs, package lists, the projects that carry
 * libraries, and a full-text search over documentation pages. Every endpoint goes through
 * checkPermissions, which requires the caller to be allowed to write code. For the project scope
 * it also requires configuration read rights on the project. Search first gathers the keys of
 * projects the user may see, inside one read transaction. It then runs outside that transaction,
 * restricted to those projects, and writes the hits as JSON.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.docportal.PythonDocPortalSearchService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PythonDocPortalController extends DIPInternalControllerBase {

    @Autowired
    PythonDocPortalService pythonDocPortalService;

    @Autowired
    TransactionService transactionService;

    @Autowired
    UIAuthService authService;

    @Autowired
    PermissionsService permissionsService;

    @Autowired
    private PythonDocPortalSearchService pythonDocPortalSearchService;

    @AuditedCall({ "msgType", "docportal-get" })
    @RequestMapping("/api/docportal/get-package-doc")
    @ResponseBody
    public PythonDocPortalService.Package getPackageDoc(final HttpServletRequest req, final HttpServletResponse resp,
            @RequestParam(required = false) final String projectKey,
            @RequestParam(required = false) final String packageName,
            @RequestParam final String scope) throws Exception {
        checkPermissions(req, projectKey, scope);
        // projectKey and packageName are optional request parameters and are passed on as given,
        // so either may be null.
        return pythonDocPortalService.getProjectPythonDoc(projectKey, packageName, scope);
    }

    /**
     * Returns the user cast to DSSAuthCtx, so any other AuthCtx type fails with
     * ClassCastException. retrieveOrBeginRead lets this run both on its own and inside the read
     * transaction that search already holds.
     */
    private DSSAuthCtx checkPermissions(final HttpServletRequest req, final String projectKey,
            final String scope) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            DSSAuthCtx u = (DSSAuthCtx) authService.getMandatoryUser(req);
            // The code permission gates every doc portal endpoint, including the read-only
            // listings.
            if (!u.isSafeCodeAllowed()) {
                throw new UnauthorizedException("No permission to write code", "lib-view-action-denied");
            }
            // Scope matching ignores case. For any other scope, such as "global", only the code
            // permission above applies and projectKey may be null.
            if ("project".equalsIgnoreCase(scope)) {
                permissionsService.checkProjectPrivileges(u, projectKey, new Privileges.ProjectLevelPrivilegeType[] { Privileges.ProjectLevelPrivilegeType.READ_CONF });
            }
            return u;
        }
    }

    @AuditedCall({ "msgType", "docportal-list-packages" })
    @RequestMapping("/api/docportal/list-packages")
    @ResponseBody
    public List<String> listPackages(final HttpServletRequest req, final HttpServletResponse resp,
            @RequestParam(required = false) final String projectKey,
            @RequestParam final String scope) throws IOException, DKUSecurityException {
        checkPermissions(req, projectKey, scope);
        return pythonDocPortalService.listPackages(projectKey, scope);
    }

    @AuditedCall({ "msgType", "docportal-list-projects" })
    @RequestMapping("/api/docportal/list-projects")
    @ResponseBody
    public List<PythonDocPortalService.ProjectKeyWithName> listProjectsWithLibs(final HttpServletRequest req,
            final HttpServletResponse resp) throws Exception {
        // Checked with the global scope, so no project rights are needed; the list is built from
        // u.
        DSSAuthCtx u = checkPermissions(req, null, "global");
        return pythonDocPortalService.listProjectsWithLibs(u);
    }

    @AuditedCall({ "msgType", "docportal-list-accessible-projects" })
    @RequestMapping("/api/docportal/list-accessible-projects")
    @ResponseBody
    public List<PythonDocPortalService.ProjectKeyWithName> listAccessibleProjects(final HttpServletRequest req,
            final HttpServletResponse resp,
            @RequestParam final String projectKey) throws Exception {
        // The project scope makes READ_CONF on projectKey mandatory before listing the projects
        // usable from it.
        DSSAuthCtx u = checkPermissions(req, projectKey, "project");
        return pythonDocPortalService.listProjectsUsableByProject(u, projectKey);
    }

    @AuditedCall({ "msgType", "docportal-search" })
    @RequestMapping(value = "/api/docportal/search", method = RequestMethod.GET)
    public void search(
            final HttpServletRequest req,
            final HttpServletResponse resp,
            @RequestParam
            final String query,
            @RequestParam(required = false, defaultValue = "10")
            final int limit) throws Exception {
        final LinkedHashMap<String, LuceneResponseWrapper.Aggregation> aggregations = new LinkedHashMap<>();
        // Surrounding whitespace is removed first, so " pandas " and "pandas" run the same query.
        final String trimmedQuery = query.trim();
        final AuthCtx authCtx;
        final List<String> accessibleProjects;
        // The permission check and the project listing share one read transaction, which
        // checkPermissions reuses.
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = checkPermissions(req, null, "global");
            accessibleProjects = new ArrayList<>();
            for (PythonDocPortalService.ProjectKeyWithName p : pythonDocPortalService.listProjectsWithLibs(authCtx)) {
                accessibleProjects.add(p.projectKey);
            }
        }

        // limit defaults to 10 when absent and is the only option given to the page search.
        final PythonDocPortalSearchService.Options pagesOptions = new PythonDocPortalSearchService.Options(limit);
        final LuceneResponseWrapper response = pythonDocPortalSearchService.search(trimmedQuery, authCtx, pagesOptions, accessibleProjects);

        final List<LuceneResponseWrapper.Hit> searchHits = new ArrayList<>(response.hits);

        // Only the hits of the search response are used; the aggregation map passed here is always
        // empty.
        final String jsonOutput = LuceneResponseWrapper.serializeHits(searchHits, null, aggregations, false);
        writeJSONString(resp, jsonOutput);
    }
}
