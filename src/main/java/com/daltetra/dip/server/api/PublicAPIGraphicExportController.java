/*
 * Serves POST endpoints that render a dashboard, the project flow, one wiki article or the whole
 * wiki to a file and send it back as a download. Each endpoint parses the JSON body into its
 * request type with getExportRequest and builds an export format from it. It wraps that format in
 * the matching export model and hands it to genericExport together with the matching service.
 * genericExport reads the general settings and the caller's auth in one read transaction. If
 * graphics exports are enabled, it runs the export and waits for it, streams the file with status
 * 201, and then calls the service's clean.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dashboards.export.DashboardExportFormatBuilder;
import com.daltetra.dip.dashboards.export.DashboardsExportService;
import com.daltetra.dip.dashboards.export.model.DashboardExport;
import com.daltetra.dip.dashboards.export.model.DashboardExportRequest;
import com.daltetra.dip.dataflow.export.FlowExportFormatBuilder;
import com.daltetra.dip.dataflow.export.FlowExportService;
import com.daltetra.dip.dataflow.export.model.FlowExport;
import com.daltetra.dip.dataflow.export.model.FlowExportFormat;
import com.daltetra.dip.dataflow.export.model.FlowExportRequest;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportRequest;
import com.daltetra.dip.graphicsexport.wikis.WikiExportFormatBuilder;
import com.daltetra.dip.graphicsexport.wikis.WikiExportService;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExport;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExportRequest;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}")
public class PublicAPIGraphicExportController extends PublicAPIControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private DashboardsExportService dashboardsExportService;
    @Autowired private FlowExportService flowExportService;
    @Autowired private WikiExportService wikiExportService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    @AuditedCall({"msgType", "create-single-dashboard-export", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
    @RequestMapping(value = "/dashboards/{dashboardId}/actions/export", method = RequestMethod.POST)
    public void createDashboardExport(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey,
                                      @PathVariable String dashboardId) throws Exception {
        // getExportRequest turns a body that cannot be parsed into IllegalArgumentException before
        // any export work starts.
        var exportRequest = getExportRequest(req, DashboardExportRequest.class);
        // A missing filtersBySlide becomes an empty list, so the target never holds null for it.
        // slideIndex is passed on exactly as sent.
        List<String> filtersBySlide = Optional.ofNullable(exportRequest.filtersBySlide).orElseGet(Collections::emptyList);
        ExportFormat exportFormat = new DashboardExportFormatBuilder(exportRequest).build();
        genericExport(req, resp, new DashboardExport(projectKey,
                new DashboardExport.Target(dashboardId, filtersBySlide, exportRequest.slideIndex, exportFormat)), dashboardsExportService);
    }

    @AuditedCall({"msgType", "create-flow-export", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/flow/actions/export", method = RequestMethod.POST)
    public void createFlowExport(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey) throws Exception {
        // The cast narrows the builder's result to the FlowExportFormat that FlowExport takes. It
        // throws ClassCastException if the builder returns another format type.
        genericExport(req, resp, new FlowExport(projectKey,
                (FlowExportFormat) new FlowExportFormatBuilder(getExportRequest(req, FlowExportRequest.class)).build()), flowExportService);
    }

    @AuditedCall({"msgType", "create-wiki-article-export", "projectKey", "${projectKey}", "articleId", "${articleId}"})
    @RequestMapping(value = "/wiki/{articleId}/actions/export", method = RequestMethod.POST)
    public void createWikiArticleExport(HttpServletRequest req, HttpServletResponse resp,
                                        @PathVariable String projectKey,
                                        @PathVariable String articleId) throws Exception {
        var exportRequest = getExportRequest(req, WikiExportRequest.class);
        // The article export passes the articleId and the exportChildren flag as well as
        // exportAttachments.
        genericExport(req, resp,
                new WikiExport(projectKey, new WikiExportFormatBuilder(exportRequest).build(), articleId, exportRequest.exportChildren, exportRequest.exportAttachments),
                wikiExportService);
    }

    @AuditedCall({"msgType", "create-wiki-export", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/wiki/actions/export", method = RequestMethod.POST)
    public void createWikiExport(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey) throws Exception {
        var exportRequest = getExportRequest(req, WikiExportRequest.class);
        // The whole-wiki export uses the constructor without an article id or exportChildren. Only
        // the attachments flag is taken from the request.
        genericExport(req, resp,
                new WikiExport(projectKey, new WikiExportFormatBuilder(exportRequest).build(), exportRequest.exportAttachments),
                wikiExportService);
    }

    /**
     * The shared type parameter T ties each export model to a service that accepts that same
     * model, so an export cannot be paired with the wrong service.
     */
    private <T extends BaseExport> void genericExport(HttpServletRequest req, HttpServletResponse resp,
                                                     T export,
                                                     BaseExportService<T, ? extends ExportFormat, ? extends EnrichedExport> exportService) throws Exception {
        GeneralSettingsDAO.GeneralSettings settings;
        AuthCtx authCtx;
        // Settings and auth are read inside the transaction. exportAndWait and the download both
        // run after it has closed, so no transaction stays open while the export is waited on.
        try (Transaction ignored = transactionService.beginRead()) {
            settings = generalSettingsDAO.read();
            authCtx = authService.getTicketOrKey(req);
        }
        // When exports are disabled, the reply is a JSON string with the default status rather
        // than an error code, and no export is created or cleaned.
        if (settings.graphicsExportsEnabled) {
            try {
                File file = exportService.exportAndWait(authCtx, export).exportFile;
                // The 201 status is set before the file body is written, because the status cannot
                // change once the response has started.
                resp.setStatus(HttpServletResponse.SC_CREATED);
                // The MIME type is probed from the produced file, with a fallback if probing gives
                // no answer.
                String mimeType = DKUtils.probeContentTypeWithFallback(file);
                writeFileForDownload(resp, file, mimeType, file.getName());
            } finally {
                // clean is called in finally with the export's project key and export id. It
                // therefore runs after the file has been fully written, and also when
                // exportAndWait or the write throws.
                exportService.clean(export.projectKey, export.exportId);
            }
        } else {
            writeJSON(resp, "The graphics export feature is not installed on the instance.");
        }
    }

    /**
     * An IOException while reading the body becomes IllegalArgumentException. The original message
     * is kept in the text and the exception is kept as the cause.
     */
    private <T extends ExportRequest> T getExportRequest(HttpServletRequest req, Class<T> clazz) {
        try {
            return getRequestBodyAs(req, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid request body: " + e.getMessage(), e);
        }
    }
}
