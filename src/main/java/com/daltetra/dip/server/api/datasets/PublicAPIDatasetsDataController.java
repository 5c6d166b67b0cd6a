/*
 * Serves the public API routes for reading, clearing, uploading, copying, describing and searching
 * one dataset inside a project. Every handler opens a read transaction to resolve the caller's
 * AuthCtx from the request and check a dataset-level privilege, and most also load the Dataset
 * there. Several handlers also set a compute resource usage context on the current thread before
 * the transaction closes. The heavy work (streaming, clearing, copying, listing, searching) runs
 * after the transaction closes, mostly through `_NT` service calls. Results are either streamed by
 * DatasetStreamService or written as JSON through the base class's writeJSON.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetCopier;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex.ESQueryBuilder;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex.ESQueryBuilder.PaginatedInteractiveSearchQuery;
import com.daltetra.dip.datasets.elasticsearch.InteractiveSearchService;
import com.daltetra.dip.datasets.fs.UploadedFilesDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.DatasetLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils.DatasetStreamingRequestSettings;
import com.daltetra.dip.server.datasets.FileUploadService;
import com.daltetra.dip.server.datasets.FileUploadService.UploadedFile;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.DatasetStreamService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.NavigatorService.DatasetFullInfo;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

import static com.daltetra.dip.datasets.DatasetSelection.PartitionSelectionMethod.SELECTED;
import static com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback;
import static com.daltetra.dip.security.Privileges.DatasetLevelPrivilegeType.WRITE_DATA;
import static com.daltetra.dip.server.datasets.DatasetReadAPIUtils.columnsListFromString;
import static com.daltetra.dip.server.datasets.DatasetReadAPIUtils.formatParamsFromString;
import static com.daltetra.dip.server.datasets.DatasetReadAPIUtils.samplingParamFromString;
import static com.daltetra.dip.util.DatasetLocUtils.resolveSmart;
import static com.daltetra.dip.utils.ErrorContext.iaef;

/**
 * All routes below are relative to this prefix, so each handler receives projectKey from the path,
 * and most also receive datasetName through the {datasetName} segment.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/datasets")
public class PublicAPIDatasetsDataController extends PublicAPIControllerBase {

    /**
     * Used only by uploadedAddFile in this class, to log each uploaded file name and its target
     * dataset.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.api.datasets");
    /**
     * Spring-injected services shared by all handlers; authService turns the HTTP request into an
     * AuthCtx, and permissionsService checks that context against a DatasetLoc.
     */
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private DatasetDeletionService deletionService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ConnectionsService connectionsService;
    @Autowired
    private FileUploadService fileUploadService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private NavigatorService navigatorService;
    @Autowired
    private DatasetStreamService datasetStreamService;
    @Autowired
    private InteractiveSearchService interactiveSearchService;

    /**
     * Query-string variant of the data read: empty-string defaults stand for "not given" and are
     * turned into typed settings by the DatasetReadAPIUtils helpers just before streaming.
     */
    @AuditedCall({"msgType", "dataset-read-data", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/data", method = RequestMethod.GET)
    public void getData(HttpServletRequest req, HttpServletResponse resp,
                        @PathVariable String projectKey,
                        @PathVariable String datasetName,
                        @RequestParam(value = "format", defaultValue = "json") String format,
                        @RequestParam(value = "formatParams", defaultValue = "") String formatParams,
                        @RequestParam(value = "sampling", defaultValue = "") String sampling,
                        @RequestParam(value = "columns", defaultValue = "") String columns,
                        @RequestParam(value = "partitions", defaultValue = "") String partitions,
                        @RequestParam(value = "filter", defaultValue = "") String filterExpression,
                        @RequestParam(required = false) String readSessionId) throws Exception {

        // Declared outside the try block so that the dataset and auth context loaded inside the
        // transaction remain usable once it has closed.
        Dataset dataset = null;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            DatasetLoc loc = new DatasetLoc(projectKey, datasetName);
            // The returned AuthCtxUsage carries both the auth context and the usage information
            // that the compute resource usage context is built from further down.
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
            authCtx = authCtxUsage.getAuthCtx();
            // The dataset is fetched only after this check, so a caller needs READ_DATA on the
            // exact project and dataset named in the path.
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.READ_DATA);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // Sets the compute resource usage context on the current thread; doStream runs later
            // on the same thread, so the streaming work is accounted under this read-data context.
            setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage, u -> ComputeResourceUsageContext.forReadData(u, projectKey, datasetName));
        }
        // Runs after the transaction has closed, so the read transaction is not held for the
        // length of the stream; formatParams, columns and sampling are parsed here, while
        // partitions and the filter expression are passed through as raw strings.
        datasetStreamService.doStream(resp, authCtx, dataset,
                format, formatParamsFromString(formatParams), columnsListFromString(columns), partitions, filterExpression, samplingParamFromString(sampling), readSessionId);
    }

    /**
     * Same flow as getData, but the settings come from a JSON body already mapped to typed fields,
     * so no string parsing is done and no query-string defaults apply.
     */
    @AuditedCall({"msgType", "dataset-read-data", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/data", method = RequestMethod.POST)
    public void getData2(HttpServletRequest req, HttpServletResponse resp,
                        @PathVariable String projectKey,
                        @PathVariable String datasetName) throws Exception {

        // The body is parsed before any authentication, so a malformed body fails the request
        // before the transaction is opened.
        DatasetStreamingRequestSettings settings = getRequestBodyAs(req, DatasetStreamingRequestSettings.class);

        Dataset dataset = null;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            DatasetLoc loc = new DatasetLoc(projectKey, datasetName);
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
            authCtx = authCtxUsage.getAuthCtx();
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.READ_DATA);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage, u -> ComputeResourceUsageContext.forReadData(u, projectKey, datasetName));
        }
        datasetStreamService.doStream(resp, authCtx, dataset,
                settings.format, settings.formatParams, settings.columns, settings.partitions, settings.filterExpression, settings.sampling, settings.readSessionId);
    }

    /**
     * Completes a streaming session: the readSessionId here is the one a client passed to getData
     * or getData2, and verifyRead checks that read for that session id.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/{datasetName}/finish-streaming", method = RequestMethod.GET)
    public void finishStreaming(HttpServletRequest req, HttpServletResponse resp,
                                @PathVariable String projectKey,
                                @PathVariable String datasetName,
                                @RequestParam String readSessionId)
            throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            DatasetLoc loc = new DatasetLoc(projectKey, datasetName);
            // Only an auth context is needed, since no compute resource usage context is set for
            // this call.
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.READ_DATA);
        }
        // Runs outside the transaction, after the READ_DATA check has passed for the dataset named
        // in the path.
        datasetStreamService.verifyRead(readSessionId);
        // Set explicitly because the handler writes no body.
        resp.setStatus(200);
    }

    /**
     * Clears either the whole dataset or only the partitions named in the partitions parameter,
     * and writes the deletion result as JSON.
     */
    @AuditedCall({"msgType", "dataset-clear-data", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/data", method = RequestMethod.DELETE)
    public void clear(HttpServletRequest req, HttpServletResponse resp,
                      @PathVariable String projectKey,
                      @PathVariable String datasetName,
                      @RequestParam(defaultValue = "") String partitions) throws Exception {

        Dataset ds = null;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // The location for the privilege check comes from resolveSmart, while the dataset
            // itself is loaded by getMandatory from the raw path values.
            DatasetLoc loc = resolveSmart(projectKey, datasetName);
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
            authCtx = authCtxUsage.getAuthCtx();
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.WRITE_DATA);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage, u -> ComputeResourceUsageContext.forDatasetClearing(u, projectKey, datasetName));
        }

        // A blank or whitespace-only partitions string selects the whole-dataset branch. Otherwise
        // the spec is resolved against the dataset's own partitioning schema into Partition
        // objects, and only their ids are passed on; for example, a spec naming two partitions
        // yields a two-element id list.
        if (StringUtils.isNotBlank(partitions)) {
            List<String> pids = new ArrayList<>();
            for (Partition partition : PartitionFactory.fromPartitionSpec(ds.getPartitioningSchema(), partitions)) {
                pids.add(partition.id());
            }
            writeJSON(resp, deletionService.clearPartitions_NT(authCtx, ds, pids));
        } else {
            // The two boolean flags are passed as given to clearDatasetData_NT, and its result is
            // written as the JSON response.
            writeJSON(resp, deletionService.clearDatasetData_NT(authCtx, ds, true, true));
        }
    }

    @AuditedCall({"msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/partitions", method = RequestMethod.GET)
    public void listPartitions(HttpServletRequest req, HttpServletResponse resp,
                               @PathVariable String projectKey,
                               @PathVariable String datasetName) throws Exception {

        // Filled with the id of each partition in the order listPartitions returns them, then
        // written as a JSON array.
        List<String> partitionNames = new ArrayList<>();

        Dataset ds = null;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            DatasetLoc loc = resolveSmart(projectKey, datasetName);
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
            authCtx = authCtxUsage.getAuthCtx();
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.READ_DATA);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage, u -> ComputeResourceUsageContext.forReadData(u, projectKey, datasetName));
        }

        // The handler is built outside the transaction with the caller's auth context;
        // try-with-resources closes it even if listing partitions throws.
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, ds)) {
            for (Partition p : dh.listPartitions()) {
                partitionNames.add(p.id());
            }
        }
        writeJSON(resp, partitionNames);
    }

    /**
     * Audit is emitted inline at the end, so a record is written only when every step before it,
     * including the upload itself, completed without throwing.
     */
    @AuditInline
    @RequestMapping(value = "/{datasetName}/uploaded/files", method = RequestMethod.POST)
    public void uploadedAddFile(HttpServletRequest req, HttpServletResponse resp,
                                @PathVariable String projectKey,
                                @PathVariable String datasetName,
                                @RequestParam MultipartFile file) throws Exception {
        AuthCtx authCtx = null;
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, new DatasetLoc(projectKey, datasetName), WRITE_DATA);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // The connection check runs only when the dataset has a connection set; without one,
            // the WRITE_DATA check is the only access check.
            if (dataset.getParams().getConnection() != null) {
                connectionsService.checkUserForConnection(authCtx, dataset.getParams().getConnection());
            }
            // Rejected inside the transaction, before the cache is cleared or a handler is built,
            // so any other dataset type never reaches the cast below.
            if (!dataset.getType().equals("UploadedFiles")) {
                throw iaef("Dataset type (%s) does not allow uploaded files", dataset.getType());
            }
        }
        deletionService.clearCache_NT(dataset); // NT is safe because we checked the privileges and connection access
        // The cast to UploadedFilesDatasetHandler relies on the "UploadedFiles" type check above;
        // the handler is closed once the file has been added.
        try (UploadedFilesDatasetHandler dh = (UploadedFilesDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            logger.info("Uploading file "+file.getOriginalFilename()+" to dataset "+dataset.getName());
            // The multipart content is passed as a stream together with the client's original file
            // name, which is also what appears in the log line and the audit record.
            fileUploadService.addFileToDataset(authCtx, dh, file.getInputStream(), file.getOriginalFilename());
        }
        // The audit record adds the file name to the project and dataset that an annotation-based
        // audit would carry.
        auditTrailService.generic("dataset-upload-add-file").with("projectKey", projectKey).with("datasetName", dataset.getName()).with("filename", file.getOriginalFilename()).emit();
    }

    /**
     * Lists the files stored in an UploadedFiles dataset, sorted by path, as JSON; only READ_DATA
     * is required.
     */
    @AuditedCall({"msgType", "dataset-upload-list-files", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/uploaded/files", method = RequestMethod.GET)
    public void uploadedListFiles(HttpServletRequest req, HttpServletResponse resp,
                                  @PathVariable String projectKey,
                                  @PathVariable String datasetName) throws Exception {
        AuthCtx authCtx = null;
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, new DatasetLoc(projectKey, datasetName), DatasetLevelPrivilegeType.READ_DATA);
            // NT ok because we checked permissions
            dataset = datasetAccessService.getMandatoryUnsafe(projectKey, datasetName);
        }

        // Unlike uploadedAddFile, the type check here runs after the transaction has closed, but
        // still before the handler cast.
        if (!dataset.getType().equals("UploadedFiles")) {
            throw iaef("Dataset type (%s) does not allow uploaded files", dataset.getType());
        }

        // Assigned inside the try block, so it is non-null once listFilesInDataset returns
        // normally.
        List<UploadedFile> files = null;
        try (UploadedFilesDatasetHandler dh = (UploadedFilesDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
            files = fileUploadService.listFilesInDataset(dh);
        }
        // Sorts in place by plain String.compareTo on path, which is case-sensitive: "B.csv" sorts
        // before "a.csv" because uppercase letters come first in that ordering.
        Collections.sort(files, new Comparator<UploadedFile>() {
            @Override
            public int compare(UploadedFile first, UploadedFile second) {
                return first.path.compareTo(second.path);
            }
        });
        writeJSON(resp, files);
    }

    /**
     * JSON body of copyTo; syncSchema is false unless the body sets it, and the initializer makes
     * OVERWRITE the write mode when the body leaves that field unset.
     */
    static class DatasetCopyRequest {
        public String targetProjectKey;
        public String targetDatasetName;
        public boolean syncSchema;

        public Output.WriteMode writeMode = Output.WriteMode.OVERWRITE;
    }

    /**
     * Copies one unpartitioned dataset into another, possibly in a different project; the caller
     * needs READ_DATA on the source and WRITE_DATA on the target.
     */
    @AuditedCall({"msgType", "dataset-copy", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/actions/copyTo", method = RequestMethod.POST)
    public void copyTo(HttpServletRequest req, HttpServletResponse resp,
                       @PathVariable String projectKey,
                       @PathVariable String datasetName) throws Exception {

        DatasetCopyRequest dcr = getRequestBodyAs(req, DatasetCopyRequest.class);

        // Both locations are built before the transaction; the target's project and name come from
        // the request body, not from the path.
        DatasetLoc sourceLoc = new DatasetLoc(projectKey, datasetName);
        DatasetLoc targetLoc = new DatasetLoc(dcr.targetProjectKey, dcr.targetDatasetName);

        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
            authCtx = (DSSAuthCtx) authCtxUsage.getAuthCtx();
            permissionsService.checkDatasetPrivileges(authCtx, sourceLoc, DatasetLevelPrivilegeType.READ_DATA);
            // Both checks must pass before either dataset is loaded, so the caller cannot read the
            // source's configuration without rights on both ends.
            permissionsService.checkDatasetPrivileges(authCtx, targetLoc, DatasetLevelPrivilegeType.WRITE_DATA);

            // NT getting allowed because of permission checks
            Dataset source = datasetAccessService.getMandatoryUnsafe(projectKey, datasetName);
            Dataset target = datasetAccessService.getMandatoryUnsafe(dcr.targetProjectKey, dcr.targetDatasetName);

            // Partitioning is checked on both ends inside the transaction, so a partitioned source
            // or target is rejected before any copy starts.
            if(source.getPartitioningSchema().isPartitioned()) {
                throw iaef("Dataset %s is partitioned, this is not supported for the copy API", sourceLoc.toString());
            }
            if(target.getPartitioningSchema().isPartitioned()) {
                throw iaef("Dataset %s is partitioned, this is not supported for the copy API", targetLoc.toString());
            }

            // The usage context is built with forReadData for the source project and dataset, even
            // though the copy also writes to the target.
            setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage, u -> ComputeResourceUsageContext.forReadData(u, projectKey, datasetName));
        }
        // A new copier is created for each request; whatever startCopy_NT returns for this copy is
        // written back as JSON.
        DatasetCopier copier = new DatasetCopier();
        writeJSON(resp, copier.startCopy_NT(authCtx, sourceLoc, targetLoc, dcr.syncSchema, dcr.writeMode));
    }

    /**
     * Only the privilege check runs inside the transaction; the dataset is looked up afterwards by
     * getDatasetFullInfo_NT, using the same location.
     */
    @AuditedCall({"msgType", "dataset-get-full-info", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/info", method = RequestMethod.GET)
    public void getFullInfo(HttpServletRequest req, HttpServletResponse resp,
                            @PathVariable String projectKey,
                            @PathVariable String datasetName) throws Exception {
        DatasetLoc loc = new DatasetLoc(projectKey, datasetName);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.READ_DATA);
        }
        DatasetFullInfo info = navigatorService.getDatasetFullInfo_NT(loc, projectKey, authCtx);
        writeJSON(resp, info);
    }

    /**
     * Runs a paginated Elasticsearch query on the dataset; start defaults to 0 and size to 128, so
     * with no paging parameters the first 128 hits are requested.
     */
    @AuditedCall({"msgType", "dataset-search-data-elastic", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/search-data-elastic", method = RequestMethod.GET)
    public void searchData(HttpServletRequest req, HttpServletResponse resp,
                           @PathVariable String projectKey,
                           @PathVariable String datasetName,
                           @RequestParam String queryString,
                           @RequestParam(required = false, defaultValue = "0") int start,
                           @RequestParam(required = false, defaultValue = "128") Integer size,
                           @RequestParam(required = false) List<ESQueryBuilder.PaginatedInteractiveSearchQuery.SortParameter> sortColumns,
                           @RequestParam(required = false) List<String> partitions) throws Exception {
        Dataset dataset = null;
        DSSAuthCtx authCtx = null;

        try (Transaction t = transactionService.beginRead()) {
            DatasetLoc loc = new DatasetLoc(projectKey, datasetName);
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.READ_DATA);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        // Check it is a dataset on ES
        if (!DatasetInspector.isElasticSearch(dataset.serialize())) {
            // Rejects other dataset types with an IllegalArgumentException that names the dataset,
            // before any query object is built.
            throw new IllegalArgumentException(datasetName+" is not an Elasticsearch dataset");
        }

        // The request parameters map directly onto the query object: start becomes from, and
        // sortColumns (null when absent) becomes sortParameters.
        PaginatedInteractiveSearchQuery paginatedInteractiveSearchQuery = new PaginatedInteractiveSearchQuery();
        paginatedInteractiveSearchQuery.queryString = queryString;
        paginatedInteractiveSearchQuery.from = start;
        paginatedInteractiveSearchQuery.size = size;
        paginatedInteractiveSearchQuery.sortParameters = sortColumns;

        // A fresh selection is always attached. The partition list and the SELECTED method are set
        // only when at least one partition is given; otherwise DatasetSelection's own defaults
        // apply.
        paginatedInteractiveSearchQuery.datasetSelection = new DatasetSelection();
        if (partitions != null && !partitions.isEmpty()) {
            paginatedInteractiveSearchQuery.datasetSelection.selectedPartitions = partitions;
            paginatedInteractiveSearchQuery.datasetSelection.partitionSelectionMethod = SELECTED;
        }

        // The JSON response is whatever startPublicAPISearchFuture returns for this query, the
        // caller's auth context and the dataset.
        writeJSON(
            resp,
            interactiveSearchService.startPublicAPISearchFuture(authCtx, dataset, paginatedInteractiveSearchQuery)
        );
    }

}
