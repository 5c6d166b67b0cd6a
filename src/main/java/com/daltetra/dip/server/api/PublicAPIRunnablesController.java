/*
 * Serves a public REST API that lists and describes the runnables a caller may run in a project,
 * starts them, and lets the client abort a run, poll its state or fetch its result. Every endpoint
 * first checks the caller's READ_CONF project privilege inside a read transaction, and all but the
 * list endpoint reject a runnable the caller cannot run; the list endpoint leaves such runnables
 * out. A started run is known by a history prefix built from the project key, runnable type and an
 * in-memory counter. run registers the future under that prefix, and abort, peek and getResult
 * parse the client's id back into the same prefix to look up the futures. getResult turns the
 * stored result into a stream through getNonErrorResult, copies it to the response and removes the
 * history entry.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FutureHistoryService.FutureHistoryItem;
import com.daltetra.dip.futures.FutureProgressStateSnapshot;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.InlineHtmlItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.InlineResultTableItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.JsonObjectItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.KeptFileItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.ManagedFolderFileItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.UrlItem;
import com.daltetra.dip.scheduler.runnables.DSSRunnableResult;
import com.daltetra.dip.scheduler.runnables.DSSRunnableResult.ResultType;
import com.daltetra.dip.scheduler.runnables.DSSRunnablesService;
import com.daltetra.dip.scheduler.runnables.LoadedRunnable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.warnings.WarningsContext.SerializedThrowable;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Each endpoint writes its JSON or raw output straight to the HttpServletResponse and returns
 * void; request paths are relative to the project's runnables URL.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/runnables")
public class PublicAPIRunnablesController extends PublicAPIControllerBase {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private DSSRunnablesService dssRunnablesService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private FutureHistoryService futureHistoryService;
    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    // In-memory counter used to build unique run ids
    private int lastRunId = 0;

    /**
     * Synchronized so that concurrent run requests never get the same id; the post-increment hands
     * out 0 first, then 1, 2 and so on until the process restarts.
     */
    private synchronized int makeRunId() {
        return lastRunId++;
    }

    /**
     * JSON view of a loaded runnable's descriptor, returned by the list and get endpoints;
     * adminParams stays an empty list unless withAdminParams is true.
     */
    public static class RunnableItem {
        public String runnableType;
        public String ownerPluginId;
        public DkuComponentMetadata meta;
        public String longDescription;
        public ResultType resultType;
        public String extension;
        public String mimeType;
        public String resultLabel;
        public List<ParamDesc> params = new ArrayList<>();
        public List<ParamDesc> adminParams = new ArrayList<>();

        public RunnableItem(LoadedRunnable<?> runnable, boolean withAdminParams) {
            this.runnableType = runnable.runnableType;
            this.ownerPluginId = runnable.ownerPluginId;
            this.meta = runnable.desc.meta;
            this.longDescription = runnable.desc.longDescription;
            this.resultType = runnable.desc.resultType;
            this.extension = runnable.desc.extension;
            this.mimeType = runnable.desc.mimeType;
            this.resultLabel = runnable.desc.resultLabel;
            // The parameter descriptors are added to this item's own list rather than assigning
            // the descriptor's list.
            params.addAll(runnable.desc.params);
            if (withAdminParams) {
                adminParams.addAll(runnable.desc.adminParams);
            }
        }
    }

    
    /* List runnables*/
    @AuditedCall({"msgType", "runnables-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method=RequestMethod.GET)
    public void listJobs(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            List<RunnableItem> ret = Lists.newArrayList();
            // Only runnables that pass canRun for this caller and project are included, so the
            // list matches what run would accept.
            for (LoadedRunnable<?> runnable: dssRunnablesService.listRunnables()) {
                if (dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                    // Admin parameter descriptors are exposed only to admin callers.
                    ret.add(new RunnableItem(runnable, authCtx.isAdmin()));
                }
            }

            writeJSON(resp, ret);
        }
    }
    
    /* Get runnable*/
    @AuditedCall({"msgType","runnable-get","projectKey","${projectKey}", "runnableType", "${runnableType}"})
    @RequestMapping(value="/{runnableType:.+}", method=RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String runnableType) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Unlike the list endpoint, a runnable the caller cannot run is reported as a
            // SecurityException rather than silently omitted.
            LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
            if (!dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                throw new SecurityException("Insufficient permissions to run " + runnableType);
            }

            writeJSON(resp, new RunnableItem(runnable, authCtx.isAdmin()));
        }
    }
    
    /* Run runnable*/
    public static class RunnableParams {
        /**
         * Request body of run: free-form parameter objects handed to the runnable, both starting
         * as empty objects.
         */
        public JsonObject params = new JsonObject();
        public JsonObject adminParams = new JsonObject();
    }

    /**
     * Response of run; runId holds the full history prefix, for example
     * "runnables:P1:my-macro:3:", which the client passes back to abort, state and result.
     */
    public static class RunnableRunId {
        public String runId;
        public RunnableRunId(String runId) {
            this.runId = runId;
        }
    }

    @AuditedCall({"msgType", "runnable-run", "projectKey", "${projectKey}", "runnableType", "${runnableType}"})
    @RequestMapping(value = "/{runnableType}", method = RequestMethod.POST)
    public void run(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                    @PathVariable String runnableType,
                    @RequestParam(required = false, defaultValue = "false") boolean wait) throws Exception {
        // The body is parsed before the transaction opens, so an unreadable body fails before any
        // permission check.
        RunnableParams params = getRequestBodyAs(req, RunnableParams.class);

        // Declared outside the try so the optional wait and the response can run after the read
        // transaction has closed.
        String historyPrefix;
        FutureResponse<DSSRunnableResult> fr;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
            if (!dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                throw new SecurityException("Insufficient permissions to run " + runnableType);
            }

            // Non-admins can't fool the system by passing admin params
            if (!authCtx.isAdmin()) {
                // Replacing the object drops whatever admin parameters a non-admin sent, so the
                // runnable receives an empty set.
                params.adminParams = new JsonObject();
            }

            int runId = makeRunId();
            // The same path is rebuilt from the run id in getNonErrorResult to locate kept result
            // files, so the two expressions must stay identical.
            File contextDir = ApplicationConfigurator.getFile("tmp/runnables/" + runnableType + "_" + runId);

            historyPrefix = runnableHistoryPrefix(projectKey, runnableType, runId);
            // Clears anything already stored under this prefix before the new future is
            // registered, so later lookups by this prefix see only this run.
            futureHistoryService.removeWithPrefix(historyPrefix);

            // Attaches a macro resource-usage context for this caller, runnable type and project
            // to the current thread before the run starts.
            CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forMacro(authCtx, runnableType, projectKey, null, null, null));
            // Run
            fr = dssRunnablesService.run(runnableType, authCtx, projectKey, params.params, params.adminParams, contextDir);

            // We register the future request
            futureHistoryService.register(historyPrefix, fr,
                    new String[]{
                            "projectKey", projectKey,
                            "runnableType", runnableType,
                            "runId", Integer.toString(runId)
                    });
        }

        // With wait=true the request blocks until the job completes, unless the first response
        // already carried a result; either way only the run id is returned and the outcome is read
        // through state or result.
        if (wait && !fr.hasResult) {
            futureService.waitForCompletion(fr.jobId);
        }
        writeJSON(resp, new RunnableRunId(historyPrefix));
    }

    /**
     * Builds a run id, for example project "P1", type "my-macro", id 3 gives
     * "runnables:P1:my-macro:3:". The closing colon keeps run 1's prefix from matching runs 10-19 and 100+.
     */
    private String runnableHistoryPrefix(String projectKey, String runnableType, int runId) {
        return "runnables:" + projectKey + ":" + runnableType + ":" + runId + ":";
    }
    /**
     * Inverse of runnableHistoryPrefix. Accepts only ids built for this same project and runnable
     * type. For project "P1" and type "my-macro", "runnables:P1:my-macro:12:" (or without its closing
     * colon) gives 12, while an empty suffix or "runnables:P1:my-macro:x" is rejected as malformed.
     */
    private int getRunIdFromRunnableHistoryPrefix(String projectKey, String runnableType, String historyPrefix) {
        String prefix = "runnables:" + projectKey + ":" + runnableType + ":";
        // An id issued for another project or runnable type fails startsWith and is rejected; the
        // length test rejects the bare prefix "runnables:P1:my-macro:" with nothing after it.
        if (historyPrefix == null || !historyPrefix.startsWith(prefix) || historyPrefix.length() <= prefix.length()) {
            throw new IllegalArgumentException("Malformed runId");
        }
        try {
            // removeEnd strips a single trailing colon, so "12:" and "12" both give 12, while
            // "12::" leaves "12:" and fails to parse.
            return Integer.parseInt(StringUtils.removeEnd(historyPrefix.substring(prefix.length()), ":"));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed runId", e);
        }
    }

    /* Abort runnable*/
    @AuditedCall({"msgType","runnable-abort","projectKey","${projectKey}", "runnableType", "${runnableType}"})
    @RequestMapping(value="/{runnableType}/abort/{run:.+}", method=RequestMethod.POST)
    public void abort(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String runnableType, @PathVariable String run) throws Exception {
        // The run-permission check happens before any history lookup, so an unauthorised caller
        // cannot learn whether the run exists.
        try (Transaction t = transactionService.beginRead()) {
            // Just to check ACLs before leaking the fact the macro was running
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // macro runnable permission includes run permission
            LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
            if (!dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                throw new SecurityException("Insufficient permissions to run " + runnableType);
            }
        }

        // Parsing and rebuilding normalises the client value. For example "runnables:P1:m:007"
        // becomes "runnables:P1:m:7:" before the lookup.
        String historyPrefix = runnableHistoryPrefix(projectKey, runnableType,
                getRunIdFromRunnableHistoryPrefix(projectKey, runnableType, run));
        // Any number of entries may share the prefix; an empty list means the run finished and was
        // collected, was aborted, or never existed.
        List<FutureHistoryItem> running = futureHistoryService.getAllByPrefix(historyPrefix);
        if (running.isEmpty()) {
            throw new IllegalArgumentException("Macro is not running anymore");
        }
        // History is removed before the jobs are aborted, so afterwards state reports exists=false
        // and result fails with "not running anymore".
        futureHistoryService.removeWithPrefix(historyPrefix);

        // Every job registered under the prefix is aborted, not just the first.
        for (FutureHistoryItem item : running) {
            futureService.abort(item.jobId);
        }
    }

    /**
     * Polling view of a run: exists is false once history is gone; otherwise storedError, empty or
     * type describe a finished run, and running with progress describes one still in flight.
     */
    public static class RunnableRunState {
        public boolean exists;
        public boolean running;
        public SerializedError storedError;
        public APIError resultError;
        public boolean empty;
        public ResultType type;
        public FutureProgressStateSnapshot progress;
    }

    /* Macro result */
    @AuditedCall({"msgType","runnable-get","projectKey","${projectKey}", "runnableType", "${runnableType}"})
    @RequestMapping(value="/{runnableType}/state/{run:.+}", method=RequestMethod.GET)
    public void peek(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String runnableType, @PathVariable String run) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Just to check ACLs before leaking the fact the macro was running
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // macro runnable permission includes run permission
            LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
            if (!dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                throw new SecurityException("Insufficient permissions to run " + runnableType);
            }
        }

        // Same normalisation as in abort: the client's id is parsed and rebuilt so the lookup uses
        // the canonical prefix.
        String historyPrefix = runnableHistoryPrefix(projectKey, runnableType,
                getRunIdFromRunnableHistoryPrefix(projectKey, runnableType, run));
        RunnableRunState ret = new RunnableRunState();
        List<FutureHistoryItem> running = futureHistoryService.getAllByPrefix(historyPrefix);
        if (running.isEmpty()) {
            ret.exists = false;
        } else {
            // Only the first registered item is inspected; peek never removes history, so it can
            // be called repeatedly.
            FutureHistoryItem item = running.get(0);
            ret.exists = true;
            // A stored error wins over any response, and marks the run finished.
            if (item.storedError != null) {
                ret.running = false;
                ret.storedError = item.storedError;
            } else if (item.lastResponse != null && item.lastResponse.hasResult) {
                // Finished with a null result: reported as empty, matching the empty branch of
                // getResult.
                if (item.lastResponse.result == null) {
                    ret.running = false;
                    ret.empty = true;
                } else {
                    // Finished with a result: running keeps its default false and only the result
                    // type is reported; the result's error and failure fields are read only by
                    // getResult.
                    DSSRunnableResult result = (DSSRunnableResult) item.lastResponse.result;
                    ret.type = result.type;
                }
            } else {
                ret.running = true;
                // Progress is null when no response has been recorded yet.
                ret.progress = item.lastResponse == null ? null : item.lastResponse.progress;
            }
        }
        writeJSON(resp, ret);
    }


    @AuditedCall({"msgType", "runnable-result-get", "projectKey", "${projectKey}", "runnableType", "${runnableType}"})
    @RequestMapping(value = "/{runnableType}/result/{run:.+}", method = RequestMethod.GET)
    public void getResult(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                          @PathVariable String runnableType, @PathVariable String run) throws Exception {
        // Stays null if anything before getNonErrorResult throws, which the finally block checks
        // before touching it.
        ResultInfo result = null;
        try {
            try (Transaction t = transactionService.beginRead()) {
                // Just to check ACLs before leaking the fact the macro was running
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

                // macro runnable permission includes run permission
                LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
                if (!dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                    throw new SecurityException("Insufficient permissions to run " + runnableType);
                }

                String historyPrefix = runnableHistoryPrefix(projectKey, runnableType,
                        getRunIdFromRunnableHistoryPrefix(projectKey, runnableType, run));
                // Throws while the run is still going, before history is removed, so the client
                // can retry once it finishes.
                result = getNonErrorResult(authCtx, projectKey, runnableType, historyPrefix);

                // Removing history makes the result one-shot: a second call fails with "already
                // retrieved".
                futureHistoryService.removeWithPrefix(historyPrefix);
            }
            // Stored errors are checked first, then errors carried in the result, then the empty
            // case; only then is content streamed.
            if (result.storedError != null) {
                returnErrorResult(resp, result.storedError);
            } else if (result.resultError != null) {
                returnErrorResult(resp, result.resultError);
            } else if (result.empty) {
                // An empty result is written as a JSON empty string rather than a raw body.
                writeJSON(resp, "");
            } else {
                if (result.content != null) {
                    resp.setStatus(HttpServletResponse.SC_OK);
                    // A blank MIME type, as for URL and JSON_OBJECT results, falls back to
                    // text/plain.
                    resp.setContentType(StringUtils.defaultIfBlank(result.mimeType, "text/plain"));
                    if (StringUtils.isNotBlank(result.fileName)) {
                        // The download header is only sent when a file name is known, so URL and
                        // JSON results are shown inline.
                        resp.setHeader("Content-Disposition", "attachment; filename=\"" + result.fileName + "\"");
                    }

                    // Closing the buffered stream flushes the last buffered bytes to the response.
                    try (BufferedOutputStream os = new BufferedOutputStream(resp.getOutputStream())) {
                        IOUtils.copy(result.content, os);
                    }
                } else {
                    // Reached when getNonErrorResult set no content and did not mark the result
                    // empty, for example when the result carried no data.
                    throw new IllegalArgumentException("Failed to retrieve the result of the macro, because there is no content");
                }
            }
        } finally {
            // The result stream is closed first, then the folder handler it may have been opened
            // from; close failures are only logged so they don't replace the response already
            // sent.
            if (result != null && result.content != null) {
                if (result.content != null) {
                    try {
                        result.content.close();
                    } catch (Exception e) {
                        logger.error("Failed to close stream of macro result", e);
                    }
                }
                if (result.handler != null) {
                    try {
                        result.handler.close();
                    } catch (Exception e) {
                        logger.error("Failed to close folder handler containing macro result", e);
                    }
                }
            }
        }
    }

    /**
     * Copies the serialized throwable's class, message and stack into an APIError, then uses the
     * shared 500 response below.
     */
    private void returnErrorResult(HttpServletResponse resp, SerializedThrowable resultError) throws IOException {
        APIError error = new APIError();
        error.errorType = resultError.clazz;
        error.message = resultError.message;
        error.stackTraceStr = resultError.stack;
        returnErrorResult(resp, error);
    }

    /**
     * Errors are sent as a JSON body with status 500.
     */
    private void returnErrorResult(HttpServletResponse resp, SerializedError error) throws IOException {
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.setContentType("application/json");
        writeJsonToOutputStream(resp, error);
    }

    /**
     * Outcome of getNonErrorResult: at most one of storedError, resultError, empty or content is
     * set, and getResult checks them in that order.
     */
    private static class ResultInfo {
        boolean empty;
        String mimeType;
        String fileName;
        InputStream content;

        SerializedError storedError;
        SerializedThrowable resultError;
        /**
         * Set only for FOLDER_FILE results, where content is read through this handler and both
         * are closed after streaming.
         */
        ManagedFolderHandler handler;
    }

    private ResultInfo getNonErrorResult(AuthCtx authCtx, String projectKey, String runnableType, String historyPrefix)
            throws Exception {
        // An empty list covers both a run already collected by getResult and one removed by abort.
        List<FutureHistoryItem> running = futureHistoryService.getAllByPrefix(historyPrefix);
        if (running.isEmpty()) {
            throw new IllegalArgumentException("Macro is not running anymore or the result has already been retrieved");
        }
        FutureHistoryItem item = running.get(0);
        // No response, or a response without a result, means the job hasn't finished; this is
        // thrown rather than returned as state.
        if (item.lastResponse == null || !item.lastResponse.hasResult) {
            throw new IllegalArgumentException("Macro is still running");
        }

        ResultInfo ret = new ResultInfo();
        if (item.storedError != null) {
            ret.storedError = item.storedError;
        } else if (item.lastResponse.result == null) {
            ret.empty = true;
        } else {
            DSSRunnableResult result = (DSSRunnableResult) item.lastResponse.result;
            // A result error takes precedence over a failure; both are returned the same way as a
            // 500.
            if (result.error != null) {
                ret.resultError = result.error;
            } else if (result.failure != null) {
                ret.resultError = result.failure;
            } else {
                // The run id is recovered from the already-normalised prefix so the context
                // directory matches the one run created.
                int runId = getRunIdFromRunnableHistoryPrefix(projectKey, runnableType, historyPrefix);
                File contextDir = ApplicationConfigurator.getFile("tmp/runnables/" + runnableType + "_" + runId);

                // With null data nothing is set, and getResult reports that there is no content.
                if (result.data != null) {
                    switch (result.type) {
                        case FILE:
                            KeptFileItem typed = (KeptFileItem) result.data;
                            // Kept file paths are resolved against the run's context directory,
                            // and the download name is the file's last path element.
                            File file = new File(contextDir, typed.path);
                            ret.mimeType = typed.mimeType;
                            ret.fileName = file.getName();
                            ret.content = new FileInputStream(file);
                            break;
                        case FOLDER_FILE:
                            ManagedFolderFileItem folderTyped = (ManagedFolderFileItem) result.data;
                            // The folder may belong to a different project than the one in the
                            // URL; its handler is built with the caller's auth context.
                            ManagedFolder managedFolder = managedFolderDAO.getMandatoryUnsafe(folderTyped.projectKey, folderTyped.folderId);
                            ret.handler = managedFolder.buildHandler(authCtx);

                            // The download name comes from the folder item path, and the MIME type
                            // is guessed from that name's extension.
                            ret.fileName = PathUtils.splitBasename(folderTyped.itemPath).second;
                            ret.mimeType = DKUtils.guessMimeTypeFromExtension(ret.fileName);
                            ret.content = ret.handler.getInputStream(folderTyped.itemPath).rawStream();
                            break;
                        case URL:
                            // The URL is returned as UTF-8 text with no file name, so it is served
                            // inline.
                            ret.content = new ByteArrayInputStream(((UrlItem) result.data).url.getBytes(StandardCharsets.UTF_8));
                            break;
                        case JSON_OBJECT:
                            // JSON results are pretty-printed and, lacking a MIME type, served as
                            // text/plain.
                            ret.content = new ByteArrayInputStream(JSON.pretty(((JsonObjectItem) result.data).object).getBytes(StandardCharsets.UTF_8));
                            break;
                        case HTML:
                            ret.fileName = "result.html";
                            ret.mimeType = "application/html";
                            // HTML may be inline or a kept file; anything not an InlineHtmlItem is
                            // cast to KeptFileItem and read from the context directory.
                            if (result.data instanceof InlineHtmlItem) {
                                ret.content = new ByteArrayInputStream(((InlineHtmlItem) result.data).data.getBytes(StandardCharsets.UTF_8));
                            } else {
                                File htmlFile = new File(contextDir, ((KeptFileItem) result.data).path);
                                ret.content = new FileInputStream(htmlFile);
                            }
                            break;
                        case RESULT_TABLE:
                            ret.fileName = "result.table";
                            ret.mimeType = "application/vnd.daltetra.resulttable";
                            // Same split as HTML: an inline table is serialized to JSON, otherwise
                            // the kept file is streamed.
                            if (result.data instanceof InlineResultTableItem) {
                                ret.content = new ByteArrayInputStream(JSON.json(((InlineResultTableItem) result.data).table).getBytes(StandardCharsets.UTF_8));
                            } else {
                                File tableFile = new File(contextDir, ((KeptFileItem) result.data).path);
                                ret.content = new FileInputStream(tableFile);
                            }
                            break;
                        case NONE:
                            // A NONE result is treated like a null result and written as an empty
                            // JSON string.
                            ret.empty = true;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Used by getResult to log failures when closing the result stream or folder handler.
     */
    static DKULogger logger = DKULogger.getLogger("dip.api.runnables");
}
