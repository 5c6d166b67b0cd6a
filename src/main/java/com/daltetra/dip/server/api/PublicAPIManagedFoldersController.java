/*
 * Exposes the public REST API for one project's managed folders: folder configuration (list,
 * create, read, update, delete), folder contents (list, download, upload, delete item), metrics
 * (last values, history, computation) and copying one folder onto another. Every handler first
 * resolves the caller's auth context from the request and checks a project privilege, READ_CONF to
 * view and WRITE_CONF to change. Configuration changes run inside a write transaction opened as
 * that user and committed with a descriptive message. Content, metrics and copy work is mostly
 * handed to the kernels, metrics and copier services after the checking transaction closes.
 * Results are written to the response as JSON or returned through @ResponseBody.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FSProviderizableConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderCopier;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler.ManagedFolderListing;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.metrics.DisplayedMetricsSet;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricUtils;
import com.daltetra.dip.metrics.MetricUtils.CustomMetricsSet;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsComputationService.MetricsComputationEnvironment;
import com.daltetra.dip.metrics.MetricsEngineDesc.MetricsEngineContext;
import com.daltetra.dip.metrics.MetricsLaunchService;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.metrics.MetricsService.ComputedMetrics;
import com.daltetra.dip.metrics.MetricsService.MetricHistoryData;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/managedfolders")
public class PublicAPIManagedFoldersController extends PublicAPIControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    /**
     * Handles folder configuration here: lookups, creation, saving and deletion.
     */
    @Autowired private ManagedFoldersService managedFolderService;
    /**
     * Handles the project listing and all content operations (listing, download, upload, item
     * deletion).
     */
    @Autowired private KernelsManagedFolderService kernelsManagedFolderService;
    /**
     * Used only by the two metrics read endpoints, in place of managedFolderService.
     */
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private MetricsService metricsService;
    @Autowired private MetricsLaunchService metricsLaunchService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private FutureService futureService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private FlowGraphService flowGraphService;

    /**
     * Written to only by the two metric computation endpoints.
     */
    static DKULogger logger = DKULogger.getLogger("dip.api.managedfolders");

    /**
     * Despite its name, this returns the project's managed folders as a JSON array, and READ_CONF
     * is required to see them.
     */
    @AuditedCall({"msgType", "managedfolders-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method=RequestMethod.GET)
    public void listJobs(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.READ_CONF });

            List<ManagedFolder> ret = kernelsManagedFolderService.list(projectKey);

            // The JSON is written while the read transaction is still open, unlike get, which
            // serialises after closing it.
            writeJSON(resp, ret);
        }
    }

    /**
     * Validates the raw JSON before binding it, so a missing name, params or connection fails with
     * a specific message rather than a binding error.
     */
    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void add(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        JsonObject mfObject = getRequestBodyAs(req, JsonObject.class);
        require(mfObject.has("name") && StringUtils.isNotBlank(mfObject.get("name").getAsString()), "Required field 'name' is missing.");
        // A non-empty projectKey in the body must equal the URL's. A missing, null or empty one is
        // filled in, so a body without projectKey posted under project P1 is stored with
        // projectKey P1.
        if (mfObject.has("projectKey") && !mfObject.get("projectKey").isJsonNull() && mfObject.get("projectKey").getAsString().length() > 0) {
            require(mfObject.get("projectKey").getAsString().equals(projectKey), "Managed folder projectKey does not match the requested URL");
        } else {
            mfObject.addProperty("projectKey", projectKey);
        }
        require(mfObject.has("params") && !mfObject.get("params").isJsonNull(), "Required field 'params' is missing.");
        // getAsJsonObject throws if params is present but is not a JSON object, for example a
        // string.
        JsonObject mfParamsObject = mfObject.get("params").getAsJsonObject();
        require(mfParamsObject.has("connection"), "Required field 'params.connection' is missing.");

        // Resolved once, before any transaction, and reused for the connection lookup and for the
        // write transaction below.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try(Transaction t = transactionService.beginRead()) {
            // The connection named in params.connection must support file-system providers; any
            // other connection type is rejected with its type in the message.
            DSSConnection c = connectionsDAO.getMandatoryConnection(authCtx, mfParamsObject.get("connection").getAsString());
            if (!(c instanceof FSProviderizableConnection)) {
                throw new IllegalArgumentException("Invalid connection type for managed folders : " + c.getType());
            }
            FSProviderizableConnection fspc = (FSProviderizableConnection)c;
            // A given type must be one of the connection's provider types. Otherwise the first
            // listed provider type is used, so a connection offering [X, Y] with no type in the
            // body yields type X.
            if (mfObject.has("type") && !mfObject.get("type").isJsonNull()) {
                if (!fspc.getProviderTypes().contains(mfObject.get("type").getAsString())) {
                    throw new IllegalArgumentException("Managed folder type does not match the connection");
                }
            } else {
                mfObject.addProperty("type", fspc.getProviderTypes().get(0));
            }
        }

        // The bound object is only a source of values. Its listed fields are copied onto a fresh
        // folder built from the URL projectKey, so fields not copied here, such as metrics, are
        // not taken from the body.
        ManagedFolder mf = JSON.parse(mfObject, ManagedFolder.class);
        // A blank or missing id is replaced by one from SecretKeyGenerator.generate(8); otherwise
        // the client's id is kept.
        ManagedFolder created = new ManagedFolder(projectKey, StringUtils.isBlank(mf.id) ? SecretKeyGenerator.generate(8) :  mf.id);
        created.name = mf.name;
        created.contentType = mf.contentType;
        created.type = mf.type;
        created.checklists = mf.checklists;
        created.creationTag = mf.creationTag;
        created.versionTag = mf.versionTag;
        created.tags = mf.tags;
        created.description = mf.description;
        created.shortDesc = mf.shortDesc;
        created.flowOptions = mf.flowOptions;
        created.params = mf.getParams();
        // Built before the write so the same text serves as the commit message and the response
        // message.
        String commitMessage = "Created managed folder " + created.id + " (named " + created.name + ") in " + created.projectKey;

        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The WRITE_CONF check happens inside the write transaction, so nothing is created for
            // a caller without that privilege.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.WRITE_CONF });
            // Rejects duplicates explicitly, so a client-supplied id that is already taken fails
            // instead of overwriting the existing folder.
            if (managedFolderService.getOrNull(created.projectKey, created.id) != null) {
                throw new IllegalArgumentException("The managed folder '" + created.id + "' already exists in project " + created.projectKey);
            }
            managedFolderService.create(created, authCtx);

            // Reached only if the privilege check, duplicate check and create all succeed.
            t.commit(commitMessage);
        }

        // Emitted only after the commit. mf.projectKey equals the URL key here because the earlier
        // step either verified or set it.
        auditTrailService.generic("managedfolder-create")
            .with("projectKey", mf.projectKey)
            .with("folderId", created.id)
            .with("name", mf.name)
            .emit();

        // The id is returned so clients learn the generated id when they sent none.
        writeJSON(resp, new ResponseMessageWithId(created.id, commitMessage));
    }

    /**
     * The .+ pattern captures ids containing dots whole, rather than cutting them at the last dot.
     */
    @AuditedCall({"msgType", "managedfolder-get", "folderId", "${odbId}"})
    @RequestMapping(value="/{odbId:.+}", method=RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String odbId) throws Exception {
        ManagedFolder mf;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.READ_CONF });

            // Read inside the transaction and serialised after it closes.
            mf = managedFolderService.getMandatoryUnsafe(projectKey, odbId);
        }
        writeJSON(resp, mf);
    }

    /**
     * Replaces the stored configuration with the full folder sent in the body; it cannot change a
     * folder's project or id.
     */
    @AuditedCall({"msgType", "managedfolder-save", "projectKey", "${projectKey}", "folderId", "${odbId}"})
    @RequestMapping(value="/{odbId:.+}", method=RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String odbId) throws Exception {
        ManagedFolder mf = getRequestBodyAs(req, ManagedFolder.class);

        // projectKey, name and id must all be present, and projectKey and id must equal the URL's
        // values.
        require(StringUtils.isNotBlank(mf.projectKey), "Required field 'projectKey' is missing.");
        require(StringUtils.isNotBlank(mf.name), "Required field 'name' is missing.");
        require(StringUtils.isNotBlank(mf.id), "Required field 'id' is missing.");
        require(mf.projectKey.equals(projectKey), "Managed folder projectKey does not match the requested URL");
        require(mf.id.equals(odbId), "Managed folder id does not match the requested URL");

        String commitMessage = "Updated managed folder " + mf.projectKey + "." + mf.id;
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.WRITE_CONF });
            // The stored folder is read so its params can be kept.
            ManagedFolder oldMf = managedFolderService.getMandatory(mf.projectKey, mf.id);
            // A body without params keeps the stored connection parameters; every other field is
            // taken from the body as sent.
            if (mf.getParams() == null) {
                mf.params = oldMf.getParams();
            }
            managedFolderService.save(mf, false, false);
            t.commit(commitMessage);
        }

        writeMessage(resp, commitMessage);
    }

    /**
     * Deletes the folder configuration and refreshes the project's flow graph cache in the same
     * transaction.
     */
    @AuditedCall({"msgType", "managedfolder-delete", "projectKey", "${projectKey}", "folderId", "${odbId}"})
    @RequestMapping(value="/{odbId:.+}", method=RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String odbId) throws Exception {
        String commitMessage = "Deleted managed folder " + projectKey + "." + odbId;
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.WRITE_CONF });
            // The trailing argument is passed as null.
            managedFolderService.performDeletion(authCtx, projectKey, odbId, null);
            // Invalidated before the commit, inside the same transaction, so later flow graph
            // reads rebuild the graph without the deleted folder.
            flowGraphService.invalidateCache(projectKey);
            t.commit(commitMessage);
        }

        writeMessage(resp, commitMessage);
    }

    /**
     * Unlike the configuration routes, odbId here has no .+ pattern. The folder is loaded under a
     * read transaction, and the listing runs after it closes.
     */
    @AuditedCall({"msgType", "managedfolder-list-content", "projectKey", "${projectKey}", "folderId", "${odbId}"})
    @RequestMapping(value="/{odbId}/contents",method=RequestMethod.GET)
    public void listItems(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String odbId) throws Exception {
        AuthCtx authCtx;
        ManagedFolder mf;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.READ_CONF });

            mf = managedFolderService.getMandatoryUnsafe(projectKey, odbId);
        }
        // Lists with the partition from Partition.newNP() and a false flag, so this endpoint has
        // no partition selection.
        ManagedFolderListing contents =  kernelsManagedFolderService.handleListFSRequest_NT(authCtx, mf, Partition.newNP(), false);

        writeJSON(resp, contents);
    }

    /**
     * The item path is everything after /contents/ and is read from the request by
     * extractPathFromRequest.
     */
    @AuditedCall({"msgType", "managedfolder-list-content", "projectKey", "${projectKey}", "folderId", "${odbId}"})
    @RequestMapping(value="/{odbId}/contents/**",method=RequestMethod.GET)
    public void getItem(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String odbId) throws Exception {
        String itemPath = extractPathFromRequest(req);
        AuthCtx authCtx;
        // Only the privilege check runs in the transaction; resolving the folder and item is left
        // to the download handler.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.READ_CONF });
        }
        // The download handler writes the item straight to the response, so nothing else is
        // written here.
        kernelsManagedFolderService.handleDownloadRequest_NT(projectKey, odbId, itemPath, resp, authCtx);
    }

    /**
     * Uploads the multipart part named file to the folder, either at the path after /contents/ or,
     * when that is empty, under the uploaded file's own name.
     */
    @AuditInline
    @RequestMapping(value="/{odbId}/contents/**",method=RequestMethod.POST)
    public void putItem(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String odbId, @RequestParam("file") MultipartFile filePart) throws Exception {
        String itemPath = extractPathFromRequest(req);
        // A leading slash is always added. For example, an empty item path and an uploaded file
        // named a.csv give the target path /a.csv.
        String path = "/" + (itemPath.isEmpty() ? filePart.getOriginalFilename() : itemPath);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The write transaction only guards the WRITE_CONF check and is closed without a commit.
        // The upload itself happens after it closes.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.WRITE_CONF });
        }
        // The audit event is emitted before the upload runs, so it is recorded even if the upload
        // later fails.
        auditTrailService.generic("managedfolder-upload")
            .with("projectKey", projectKey)
            .with("folderId", odbId)
            .emit();

        // The upload result is returned as JSON; the stream comes straight from the multipart
        // part.
        writeJSON(resp, kernelsManagedFolderService.handleUploadRequest_NT(projectKey, odbId, filePart.getInputStream(), path, true, authCtx));
    }

    /**
     * WRITE_CONF is checked under a read transaction, and the folder is looked up there before any
     * item deletion is launched.
     */
    @AuditInline
    @RequestMapping(value="/{odbId}/contents/**",method=RequestMethod.DELETE)
    public void deleteItem(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String odbId) throws Exception {
        String itemPath = extractPathFromRequest(req);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.WRITE_CONF });
            managedFolderService.getMandatory(projectKey, odbId);
        }

        // The single item path is wrapped in a one-element array because the service accepts
        // several paths.
        FutureResponse<KernelsManagedFolderService.FSDeleteResult> deleteItem= kernelsManagedFolderService.handleDeleteItemsRequest(projectKey, odbId, new String[] {itemPath}, authCtx);
        // Audited after the deletion is launched but before waiting for its outcome.
        auditTrailService.generic("managedfolder-delete-item")
            .with("projectKey", projectKey)
            .with("folderId", odbId)
            .with("itemPath", itemPath)
            .emit();
        // Blocks until the deletion future completes. No body is written to the response.
        futureService.waitForFinalResponse(deleteItem);
    }

    /**
     * Returns the latest computed metrics. The folder's displayed metrics set is passed when the
     * folder has a metrics configuration, and null otherwise.
     */
    @AuditedCall({"msgType", "managedfolder-read-status", "projectKey", "${projectKey}", "folderId", "${odbId}"})
    @RequestMapping(value="/{odbId}/metrics/last", method=RequestMethod.GET)
    @ResponseBody
    public ComputedMetrics getLastValuesOnFolder(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String odbId
    ) throws Exception {

        ManagedFolder folder;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.READ_CONF });

            folder = managedFolderDAO.getMandatoryUnsafe(projectKey, odbId);
        }
        // folder.metrics may be null, so its displayedState is read only when it exists.
        DisplayedMetricsSet dms = folder.metrics != null ? folder.metrics.displayedState : null;
        return metricsService.listComputedMetrics_NT(folder, MetricTargetType.MANAGED_FOLDER, dms, true);
    }

    /**
     * metricLookup is a required query parameter and is resolved against the folder's last known
     * metrics before any history is fetched.
     */
    @AuditedCall({"msgType", "managedfolder-read-status", "projectKey", "${projectKey}", "folderId", "${odbId}"})
    @RequestMapping(value="/{odbId}/metrics/history", method=RequestMethod.GET)
    @ResponseBody
    public MetricHistoryData getHistoryValuesOnFolder(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String odbId,
            @RequestParam String metricLookup
    ) throws Exception {
        ManagedFolder folder;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.READ_CONF });

            folder = managedFolderDAO.getMandatory(projectKey, odbId);
        }

        Map<String, Metric> lastMetrics = metricsService.getLastKnownMetrics_NT(folder, MetricTargetType.MANAGED_FOLDER);
        // An unknown lookup yields null and becomes a NotFoundException naming the metric and the
        // folder.
        Metric lookedUpMetric = MetricsService.lookupMetric(metricLookup, lastMetrics);
        if (lookedUpMetric == null) {
            throw new NotFoundException("Metric: '" + metricLookup + "' does not exist on managed folder " + projectKey + "." + odbId + ".");
        }

        // History is fetched by the resolved metric's id rather than the raw lookup string,
        // passing null and true as the other arguments.
        return metricsService.getMetricData_NT(folder, MetricTargetType.MANAGED_FOLDER, null, lookedUpMetric.getId(), true);
    }

    /**
     * Launches a metrics computation on one folder and blocks until it finishes, then writes the
     * final future response as JSON.
     */
    @AuditedCall({"msgType", "managedfolder-compute-status", "projectKey", "${projectKey}", "folderId", "${odbId}"})
    @RequestMapping(value="/{odbId}/actions/computeMetrics", method=RequestMethod.POST)
    public void computeMetrics(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String odbId,
            @RequestParam(defaultValue = "") String partition) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.WRITE_CONF });

            ManagedFolder mf = managedFolderService.getMandatory(projectKey, odbId);

            ProbesSet probesToCompute = null;
            // The whole request body is read as text. A non-empty body must be a ProbesSet JSON
            // that overrides the folder's configured probes.
            String body = IOUtils.toString(req.getInputStream());
            if (body != null && body.length() > 0) {
                probesToCompute = JSON.parse(body, ProbesSet.class);
            } else {
                logger.info("Probes to compute not specified, using the ones from the folder config");
                probesToCompute = mf.metrics;
            }

            Partition p = MetricsComputationService.makePartitionFromId(mf.getPartitioningSchema(), partition);

            MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
            // Marks the run as not started from a build. The Graphite server URL and metric prefix
            // come from the general settings.
            environment.startedFromBuild = false;

            GeneralSettings generalSettings = generalSettingsDAO.read();
            environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
            environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;

            // The launch and the wait both run while the write transaction is open.
            FutureResponse<?> fr = metricsLaunchService.launchComputeMetrics(authCtx, mf, p, probesToCompute, new MetricsEngineContext(authCtx), environment);
            fr = futureService.waitForFinalResponse(fr);

            writeJSON(resp, fr);
        }
    }

    /**
     * Like computeMetrics, but the body names metric ids, and only the folder's configured probes
     * that produce those metrics are computed.
     */
    @AuditedCall({"msgType", "managedfolder-compute-status", "projectKey", "${projectKey}", "folderId", "${odbId}"})
    @RequestMapping(value="/{odbId}/actions/computeMetricsFromIds", method=RequestMethod.POST)
    public void computeMetricsFromIds(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String odbId,
            @RequestParam(defaultValue = "") String partition) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.WRITE_CONF });

            ManagedFolder mf = managedFolderService.getMandatory(projectKey, odbId);

            logger.info("Start to compute");
            // The body must be a CustomMetricsSet; its metricIds select probes out of mf.metrics.
            CustomMetricsSet cms = getRequestBodyAs(req, CustomMetricsSet.class);

            ProbesSet datasetProbes = mf.metrics;
            ProbesSet probesToCompute = MetricUtils.probesSetFromMetricIds(datasetProbes, cms.metricIds);
            Partition p = MetricsComputationService.makePartitionFromId(mf.getPartitioningSchema(), partition);

            // The selected probes are logged as JSON before the launch, which is useful when a
            // selection yields unexpected probes.
            logger.info("Will compute: " + JSON.log(probesToCompute));

            MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
            environment.startedFromBuild = false;

            GeneralSettings generalSettings = generalSettingsDAO.read();
            environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
            environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;

            // Same environment, launch and blocking wait as computeMetrics, all inside the open
            // write transaction.
            FutureResponse<?> fr = metricsLaunchService.launchComputeMetrics(authCtx, mf, p, probesToCompute, new MetricsEngineContext(authCtx), environment);
            fr = futureService.waitForFinalResponse(fr);

            writeJSON(resp, fr);
        }
    }

    /**
     * Request body for copyTo. When writeMode is not sent, it stays OVERWRITE.
     */
    static class ManagedFolderCopyRequest {
        public String targetProjectKey;
        public String targetFolderId;
        public WriteMode writeMode = WriteMode.OVERWRITE;
    }

    /**
     * Copies the contents of an existing source folder into an existing target folder, which may
     * be in another project. Neither folder may be partitioned.
     */
    @AuditedCall({"msgType", "dataset-copy", "projectKey", "${projectKey}", "folderId", "${folderId}"})
    @RequestMapping(value="/{folderId}/actions/copyTo", method=RequestMethod.POST)
    public void copyTo(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String folderId
    ) throws Exception {
        ManagedFolderCopyRequest fcr = getRequestBodyAs(req, ManagedFolderCopyRequest.class);

        ManagedFolder source, target;
        DSSAuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            // The auth context is cast to DSSAuthCtx because it is handed to the copier below.
            authCtx = (DSSAuthCtx)authService.getTicketOrKey(req);
            // The caller needs READ_CONF on the source project and WRITE_CONF on the target
            // project from the request body.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.READ_CONF });
            permissionsService.checkProjectPrivileges(authCtx, fcr.targetProjectKey, new ProjectLevelPrivilegeType[] { ProjectLevelPrivilegeType.WRITE_CONF });
            source = managedFolderService.getMandatoryUnsafe(projectKey, folderId);
            // The target folder must already exist; this endpoint does not create it.
            target = managedFolderService.getMandatoryUnsafe(fcr.targetProjectKey, fcr.targetFolderId);

            // Partitioned folders are rejected on either side, and the error names the offending
            // folder's full id.
            if (source.getPartitioningSchema().isPartitioned()) {
                throw ErrorContext.iaef("Folder %s is partitioned, this is not supported for the copy API", source.getFullId());
            }
            if (target.getPartitioningSchema().isPartitioned()) {
                throw ErrorContext.iaef("Folder %s is partitioned, this is not supported for the copy API", target.getFullId());
            }
        }

        ManagedFolderCopier copier = new ManagedFolderCopier();
        // The copy starts after the read transaction has closed. Whatever startCopy_NT returns is
        // written as JSON without waiting here.
        writeJSON(resp, copier.startCopy_NT(authCtx, source.getFullId(), target.getFullId(), fcr.writeMode));
    }
}
