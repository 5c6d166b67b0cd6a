/*
 * Serves HTTP endpoints that return data directory disk footprints as JSON, plus two admin
 * endpoints that swap the directory walker used to compute them. Each endpoint opens a read
 * transaction only long enough to resolve the caller's ticket or key and check rights. It then
 * closes the transaction, asks DataDirectoriesFootprintService for the result and writes that to
 * the response. The per-project endpoint needs READ_CONF on that project, and every other endpoint
 * needs admin rights. The /projects, /orphan-projects and /all-dss endpoints also read the project
 * key list inside the same transaction and hand it to the service.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintHierarchy;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintListingWalker;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(path = "/publicapi/directories-footprint")
public class PublicAPIDataDirectoriesFootprintController extends PublicAPIControllerBase {

    // Supporting services.
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;

    @Autowired private DataDirectoriesFootprintService dataDirectoriesFootprintService;
    @Autowired private ProjectsService projectsService;

    /**
     * Message for the admin check on the read endpoints; the two walker endpoints pass their own
     * message instead.
     */
    private static final String NEED_ADMIN_RIGHT = "You need admin rights to get directories footprints";

    // RO

    @AuditedCall({"msgType", "project-directories-footprint-compute",
                  "projectKey","${projectKey}"})
    @RequestMapping(value = "/projects/{projectKey}", method = RequestMethod.GET)
    @ResponseBody
    public void getProjectDataDirectoriesFootprint(HttpServletRequest req, HttpServletResponse resp,
                                                   @PathVariable String projectKey) throws Exception {
        // Checked before any transaction or authentication, so a malformed key fails with
        // IllegalArgumentException without calling the auth or permission services.
        if (!ProjectsService.isValidProjectKey(projectKey)) {
            throw new IllegalArgumentException("Invalid project key: " + projectKey);
        }

        // Declared outside the try so it outlives the transaction; the footprint computation below
        // runs with no transaction open.
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            // Requires READ_CONF on this one project rather than admin rights, unlike every other
            // endpoint in this controller.
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                                                      Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        writeJSON(resp, dataDirectoriesFootprintService.getProjectFootprint(authCtx, projectKey));
    }

    @AuditedCall({"msgType", "projects-directories-footprint-compute",
                  "summaryOnly", "${summaryOnly}"})
    @RequestMapping(value = "/projects", method = RequestMethod.GET)
    @ResponseBody
    public void getAllProjectsDataDirectoriesFootprint(HttpServletRequest req, HttpServletResponse resp,
                                                       @RequestParam(defaultValue = "false") boolean summaryOnly) throws Exception {
        DSSAuthCtx authCtx;
        List<String> projects;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx, NEED_ADMIN_RIGHT);
            // The key list is read under the same transaction as the auth check and passed to the
            // service, so the computation uses the keys as they were at that moment.
            projects = projectsService.listProjectKeys();
        }

        // summaryOnly defaults to false when the query parameter is absent and is forwarded to the
        // service unchanged.
        writeJSON(resp, dataDirectoriesFootprintService.getAllProjectsFootprint(authCtx, projects, summaryOnly));
    }

    @AuditedCall({"msgType", "orphan-projects-directories-footprint-compute",
        "summaryOnly", "${summaryOnly}"})
    @RequestMapping(value = "/orphan-projects", method = RequestMethod.GET)
    @ResponseBody
    public void getOrphanProjectsDataDirectoriesFootprint(HttpServletRequest req, HttpServletResponse resp,
                                                          @RequestParam(defaultValue = "false") boolean summaryOnly) throws Exception {
        DSSAuthCtx authCtx;
        List<String> projects;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx, NEED_ADMIN_RIGHT);
            projects = projectsService.listProjectKeys();
        }

        // Uses the same key list as the /projects endpoint; the service gets it together with
        // summaryOnly to compute the orphan footprint.
        writeJSON(resp, dataDirectoriesFootprintService.getOrphanProjectsFootprint(authCtx, projects, summaryOnly));
    }

    @AuditedCall({"msgType", "unknown-directories-footprint-compute",
                  "summaryOnly", "${summaryOnly}"})
    @RequestMapping(value = "/unknown", method = RequestMethod.GET)
    @ResponseBody
    public void getUnknownDataDirectoriesFootprint(HttpServletRequest req, HttpServletResponse resp,
                                                   @RequestParam(defaultValue = "false") boolean summaryOnly) throws Exception {
        // No project list is read here; the service receives only the auth context and
        // summaryOnly.
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx, NEED_ADMIN_RIGHT);
        }

        writeJSON(resp, dataDirectoriesFootprintService.getUnknownFootprint(authCtx, summaryOnly));
    }

    @AuditedCall({"msgType", "all-dss-directories-footprint-compute"})
    @RequestMapping(value = "/all-dss", method = RequestMethod.GET)
    @ResponseBody
    public void getAllDSSDataDirectoriesFootprint(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        DSSAuthCtx authCtx;
        List<String> projects;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx, NEED_ADMIN_RIGHT);
            projects = projectsService.listProjectKeys();
        }

        // Unlike the /projects, /orphan-projects and /unknown endpoints, this one accepts and
        // forwards no summaryOnly flag.
        writeJSON(resp, dataDirectoriesFootprintService.getAllDSSFootprint(authCtx, projects));
    }

    @AuditedCall({"msgType", "global-directories-footprint-compute"})
    @RequestMapping(value = "/global", method = RequestMethod.GET)
    @ResponseBody
    public void getGlobalDataDirectoriesFootprint(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx, NEED_ADMIN_RIGHT);
        }

        writeJSON(resp, dataDirectoriesFootprintService.getGlobalFootprint(authCtx));
    }

    // RW

    /** Set a fake DataDirectoriesFootprintHierarchy walker that uses the given datadir listing file as
     * source of directories and files.
     */
    @AuditedCall({"msgType", "fake-directories-footprint-setup"})
    @RequestMapping(value = "/fake-fs-walk-with-datadir-listing", method = RequestMethod.POST)
    public void fakeFSWalk(HttpServletRequest req,
                           @RequestParam String datadirListing,
                           @RequestParam String datadirRoot) throws Exception {
        // Only an admin may replace the walker; the transaction is closed before the file is
        // checked, so no transaction is held during file access.
        try (Transaction ignored = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx, "not-admin");
        }

        File datadirListingFile = new File(datadirListing);
        // Fails with IOException before any walker is built if the path is missing or unreadable,
        // so a walker already forced stays in place.
        if (!datadirListingFile.exists() || !datadirListingFile.canRead()) {
            throw new IOException("Datadir listing " + datadirListing + " doesn't exist or can't be read");
        }
        // The walker is given the listing file, the datadirRoot parameter exactly as sent, and the
        // application's base folder.
        DataDirectoriesFootprintListingWalker walker =
            new DataDirectoriesFootprintListingWalker(
                datadirListingFile,
                datadirRoot,
                DKUApp.getBaseFolder());
        // Installed through a class-level call on DataDirectoriesFootprintHierarchy rather than on
        // anything tied to this request, and stays until it is replaced again or unfakeFSWalk
        // runs.
        DataDirectoriesFootprintHierarchy.forceDefaultWalker(walker);
    }

    @AuditedCall({"msgType", "fake-directories-footprint-teardown"})
    @RequestMapping(value = "/unfake-fs-walk-with-datadir-listing", method = RequestMethod.POST)
    public void unfakeFSWalk(HttpServletRequest req) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx, "not-admin");
        }

        // Passes null where fakeFSWalk passes its listing walker, making this the teardown
        // counterpart of that endpoint.
        DataDirectoriesFootprintHierarchy.forceDefaultWalker(null);
    }
}
