/*
 * Serves REST endpoints for one project's datasets: list, create, read, update, delete, create a
 * managed dataset, and fetch blank templates. Most handlers follow the same order. They parse and
 * validate the request, check privileges inside a transaction, call the DAO or a service, commit
 * with a message, and only then write the response. Read-only work runs in read transactions, and
 * changes run in write transactions opened through the API request. Slower side effects run after
 * or between transactions: post-create handler work, clearing data before deletion, and writing
 * SQL table comments. Auditing is declared by annotation, or emitted inline where the handler
 * records extra fields itself.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler.AbstractFSConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService.ManagedDatasetCreationSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.DatasetLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.UsabilityComputer;
import com.daltetra.dip.server.UsabilityComputer.ListSettings;
import com.daltetra.dip.server.UsabilityComputer.UsableComputable;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.datasets.DatasetSaveService.DatasetCreationContext;
import com.daltetra.dip.server.datasets.SQLCommentService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionOptions;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every route is relative to the project URL prefix. The projectKey path variable is checked
 * against body fields wherever a body names a project.
 */
@Controller
@RequestMapping(value="/publicapi/projects/{projectKey}/datasets")
public class PublicAPIDatasetsCRUDController extends PublicAPIControllerBase {

    @Autowired private IPermissionsService permissionsService;
    @Autowired private MetaAuthService authService;
    /**
     * Both this field and flowGraphService receive a FlowGraphService. This one is used by list
     * and the other by delete.
     */
    @Autowired private FlowGraphService graphService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetDeletionService deletionService;
    @Autowired private DatasetSaveService saveService;
    @Autowired protected TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private ManagedDatasetsCreationService mdcService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private SQLCommentService sqlCommentService;

    /**
     * Returns either the project's own datasets or, with foreign=true, the datasets the
     * UsabilityComputer reports from the project flow graph. Tag filtering happens after the read
     * transaction has closed, on the in-memory list.
     */
    @RequestMapping(value="/", method=RequestMethod.GET)
    @AuditedCall({"msgType", "datasets-list", "projectKey", "${projectKey}"})
    public @ResponseBody List<SerializedDataset> list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam(defaultValue="false") boolean foreign, @RequestParam(required=false) String[] tags) throws Exception {
        List<SerializedDataset> datasets;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // A project-level READ_CONF check covers the whole listing, so no dataset-level check
            // is made per dataset.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            
            if (!foreign) {
                datasets = datasetsDAO.listUnsafe(projectKey);
            } else {
                // With datasetsOnly set, the computed usables are expected to carry a dataset,
                // which is copied out into the result in the order computed.
                ListSettings settings = new ListSettings();
                settings.datasetsOnly = true;
                FlowGraph graph = graphService.getProjectGraphUnsafe(projectKey);
                UsabilityComputer uc = new UsabilityComputer(null, graph, settings, true, projectKey);
                List<UsableComputable> computables = uc.computeUnsafe(null);
                datasets = new ArrayList<>();
                for(UsableComputable comp : computables) {
                    datasets.add(comp.dataset);
                }
            }
        }
        // A missing or empty tags parameter leaves the list unfiltered. Otherwise a dataset is
        // kept if it has at least one of the tags. For example, with tags=[a,b], a dataset tagged
        // [b,c] is kept and one tagged [c] is dropped.
        if (tags != null && tags.length > 0) {
            List<SerializedDataset> unfilteredDatasets = datasets;
            datasets = new ArrayList<>();
            for (SerializedDataset ds : unfilteredDatasets) {
                for (String tag : tags) {
                    if (ds.tags.contains(tag)) {
                        datasets.add(ds);
                        // Stops after the first matching tag, so a dataset carrying several of the
                        // requested tags is added only once.
                        break;
                    }
                }
            }
        }
        return datasets;
    }

    /**
     * Creates a dataset from a full SerializedDataset JSON body in two phases. The first saves the
     * definition. The second runs the handler's post-create operations and saves again if they
     * changed the dataset.
     */
    @RequestMapping(value="/", method=RequestMethod.POST)
    @AuditInline
    public void add(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        SerializedDataset sds = getRequestBodyAs(req, SerializedDataset.class);
        // All validation happens before any transaction opens. A body whose projectKey differs
        // from the URL is rejected, so a dataset cannot be created in another project through this
        // route.
        require(StringUtils.isNotBlank(sds.projectKey), "Required field 'projectKey' is missing.");
        require(StringUtils.isNotBlank(sds.name), "Required field 'name' is missing.");
        require(StringUtils.isNotBlank(sds.type), "Required field 'type' is missing.");
        require(sds.projectKey.equals(projectKey), "Dataset projectKey does not match the requested URL");
        DatasetUtils.checkName(sds.name);

        String fullName = sds.projectKey + "." + sds.name;

        // Dataset schema can be null, we put a default one 
        if(sds.getSchema() == null) {
            sds.setSchema(new Schema());
        }

        AuthCtx authCtx;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The user is kept outside the transaction because the post-creation handler below is
            // built after this transaction has closed.
            authCtx = t.getUser();
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            saveService.create(
                    sds.projectKey,
                    sds,
                    DatasetCreationContext.buildDefault(),
                    t.getUser()
            );
            t.commit("Created dataset "+fullName);
        }

        // Execute slow post-creation operations, and maybe push changes
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, Dataset.fromSerialized(sds))) {
            // A true return means the handler changed the dataset. It is then re-serialized and
            // saved in a second write transaction, without events, and sds is replaced so the
            // audit record below reflects the saved version.
            if (dh.executeSlowPostCreateOperations_NT()) {
                try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                    sds = dh.getDataset().serialize();
                    saveService.saveWithoutEvents(projectKey, dh.getDataset().getName(), sds, t.getUser());
                    t.commit("Created dataset " + dh.getDataset().getFullName() + " (post-creation auto-commit)");
                }
            }
        }

        // Emitted only after both phases succeed. An exception in either phase propagates before
        // this point, so no creation is recorded here.
        auditTrailService.generic("dataset-create")
            .with("projectKey", projectKey)
            .with("datasetName", sds.name)
            .with("type", sds.type)
            .emit();

        writeMessage(resp, "Create dataset %s", fullName);
    }

    /**
     * Resolves the dataset location first so the privilege check is made at dataset level
     * (READ_METADATA) rather than project level. The JSON is written after the read transaction
     * closes.
     */
    @RequestMapping(value="/{datasetName:.+}", method=RequestMethod.GET)
    @AuditedCall({"msgType", "dataset-get", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {
        SerializedDataset sds;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.READ_METADATA);

            sds = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }
        writeJSON(resp, sds);
    }

    /**
     * Replaces a dataset definition with the PUT body. Both projectKey and name must match the
     * URL, so this route cannot move or rename a dataset.
     */
    @RequestMapping(value = "/{datasetName:.+}", method = RequestMethod.PUT)
    @AuditedCall({"msgType", "dataset-save", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {
        SerializedDataset newSds; 
        SerializedDataset oldSds;

        JsonObject body;
        try {
            // The body is parsed once into a JsonObject so it can be read twice: as a
            // SerializedDataset and as the legacy shape used by
            // enrichSerializedDatasetWithLegacyParams. Any failure in either step is reported as a
            // malformed request.
            body = JSON.parse(req.getInputStream(), JsonObject.class);
            newSds = JSON.parse(body, SerializedDataset.class);
        } catch (Exception e) {
            throw new DKUControllerBase.MalformedRequestException(String.format("Could not parse a %s from request body", SerializedDataset.class.getSimpleName()), e);
        }

        require(StringUtils.isNotBlank(newSds.projectKey), "Required field 'projectKey' is missing.");
        require(StringUtils.isNotBlank(newSds.name), "Required field 'name' is missing.");
        require(StringUtils.isNotBlank(newSds.type), "Required field 'type' is missing.");
        require(newSds.projectKey.equals(projectKey), "Dataset projectKey does not match the requested URL");
        require(newSds.name.equals(datasetName), "Dataset name does not match the requested URL");

        String fullName = newSds.projectKey + "." + newSds.name;

        // Runs before the save so that legacy runOnBuild values are applied to the rules that get
        // stored.
        enrichSerializedDatasetWithLegacyParams(newSds, body);

        AuthCtx authCtx;
        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = t.getUser();
            DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.WRITE_METADATA);

            // The previous version is read inside the same write transaction before saving, so the
            // description comparison below compares against the stored state this save replaced.
            oldSds = datasetsDAO.getMandatoryUnsafe(newSds.projectKey, newSds.name);
            saveService.save(newSds.projectKey, newSds.name, newSds, authCtx);
            t.commit("Updated dataset " + fullName);
        }

        // The SQL table comment is only rewritten when the description changed, and this happens
        // after the commit. Because Objects.equals is used, going from null to an empty
        // description counts as a change.
        if (!Objects.equals(newSds.description, oldSds.description)) {
            sqlCommentService.addCommentToTable(newSds, newSds.description, authCtx);
        }

        writeMessage(resp, "Updated dataset %s", fullName);
    }

    /**
     * The minimal shape needed to read metricsChecks.runOnBuild from a request body that uses the
     * older layout. The other fields in the body are ignored by this parse.
     */
    private static class LegacyChecksDataset {
        static class LegacyMetricsChecksParams {
            Boolean runOnBuild;
        }
        LegacyMetricsChecksParams metricsChecks;
    }

    /**
     * If the body contains metricsChecks.runOnBuild, its value overwrites autoRun on every rule in
     * the dataset's data quality rule set. For example, {"metricsChecks":{"runOnBuild":false}}
     * sets every rule's autoRun to false. A missing block, a null value or a JsonSyntaxException
     * leaves the rules as parsed.
     */
    private void enrichSerializedDatasetWithLegacyParams(SerializedDataset sd, JsonObject body) {
        LegacyChecksDataset legacyDataset;
        try {
            legacyDataset = JSON.parse(body, LegacyChecksDataset.class);
        } catch (JsonSyntaxException ignored) {legacyDataset = null;}
        if (legacyDataset != null && legacyDataset.metricsChecks != null && legacyDataset.metricsChecks.runOnBuild != null) {
            // The lambda needs an effectively final variable, and legacyDataset is assigned in two
            // places.
            LegacyChecksDataset finalLegacyDataset = legacyDataset;
            sd.getDataQualityRuleSet().getRules().forEach(r -> r.autoRun = finalLegacyDataset.metricsChecks.runOnBuild);
        }
    }

    /**
     * Deletes in three steps. A read transaction checks project-level WRITE_CONF and loads the
     * dataset. The data is then cleared outside any transaction. Finally a write transaction
     * removes the definition.
     */
    @RequestMapping(value="/{datasetName:.+}", method=RequestMethod.DELETE)
    @AuditedCall({"msgType", "dataset-delete", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String datasetName,
                       @RequestParam(required = false, defaultValue = "false") boolean dropData) throws Exception {
        AuthCtx authCtx;
        Dataset ds;

        String fullName;

        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);

            fullName = ds.getFullName();
        }

        DeletionOptions opts = new DeletionOptions();
        // A single dropData flag controls both dropping the stored data and dropping the metastore
        // table. With the default false, only the definition is removed.
        opts.dropData = dropData;
        opts.dropMetastoreTable = dropData;
        // This runs with no transaction open, between the read and the write transactions. If it
        // throws, the definition is left in place.
        deletionService.clearDatasetForDeletion_NT(authCtx, ds, opts);

        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            deletionService.performDeletion(ds, null, authCtx, false);
            saveService.delete(projectKey, datasetName);
            // The cached flow graph is invalidated so later graph-based reads, such as list with
            // foreign=true, no longer include the deleted dataset.
            flowGraphService.invalidateCache(projectKey);
            t.commit("Deleted dataset "+fullName);
        }

        writeMessage(resp, "Deleted dataset %s", fullName);
    }

    /**
     * Request body for creating a managed dataset: a name plus the creation settings passed
     * unchanged to ManagedDatasetsCreationService.
     */
    public static class ProtoManagedDataset {
        public String name;
        public ManagedDatasetCreationSettings creationSettings;
    }

    /**
     * Creates a managed dataset through ManagedDatasetsCreationService and returns the resulting
     * definition. Success and failure are both audited inline with the connection id.
     */
    @RequestMapping(value="/managed", method=RequestMethod.POST)
    @AuditInline
    public void createManaged(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        ProtoManagedDataset pmd = getRequestBodyAs(req, ProtoManagedDataset.class);
        checkNotNull(pmd.name, "Name not given");
        checkNotNull(pmd.creationSettings, "Creation settings not given");
        // A connection is only required when the dataset is not inline. For an inline dataset, a
        // null connectionId is allowed and is audited as such.
        if (!pmd.creationSettings.inlineDataset) {
            checkNotNull(pmd.creationSettings.connectionId, "Connection not given");
        }

        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            SerializedDataset sd = mdcService.create(t.getUser(), projectKey, pmd.name, pmd.creationSettings);
            t.commit("Created managed dataset: " + projectKey + "." + pmd.name);
            // The response is written inside the transaction but after the commit, so a client
            // only sees the definition once it is stored.
            writeJSON(resp, sd);

            auditTrailService.generic("dataset-create")
                .with("projectKey", projectKey)
                .with("datasetName", pmd.name)
                .with("connection", pmd.creationSettings.connectionId)
                .emit();

        } catch (Exception e) {
            auditTrailService.failure("dataset-create", e)
                .with("projectKey", projectKey)
                .with("datasetName", pmd.name)
                .with("connection", pmd.creationSettings.connectionId)
                .emit();
            throw e;
        }

    }




    /**
     * A response bundle of default-constructed configuration objects that clients can use as
     * starting points when building dataset definitions.
     */
    public static class DatasetTemplates {
        public SerializedDataset dataset;
        public AbstractSQLConfig abstractSQLConfig;
        public AbstractFSConfig abstractFSConfig;
        public CSVFormatConfig csvFormat;
        public ParquetFormatConfig parquetFormat;
        public ORCFileFormatConfig orcFormat;

    }

    /**
     * Builds fresh templates on every call, with no transaction and no privilege check. The
     * projectKey in the URL is not read.
     */
    @AuditNotNeeded
    @RequestMapping(value="/templates", method=RequestMethod.GET)
    public void getTemplate(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        DatasetTemplates ret = new DatasetTemplates();

        ret.dataset = new SerializedDataset();
        ret.dataset.partitioning = new PartitioningScheme();
        // The template dataset gets an empty partitioning scheme, then has its fields set to
        // non-raw mode before serialization.
        ret.dataset.setAllFieldsToNonRawMode();

        ret.abstractFSConfig = new AbstractFSConfig();
        ret.abstractSQLConfig = new AbstractSQLConfig();

        // The CSV template comes from the standard tab Excel preset rather than a plain
        // constructor like the other format configs.
        ret.csvFormat = CSVFormatConfig.getStandardTabExcelFormat();
        ret.parquetFormat = new ParquetFormatConfig();
        ret.orcFormat = new ORCFileFormatConfig();

        writeJSON(resp, ret);
    }

    static DKULogger logger = DKULogger.getLogger("dip.api.datasets");
}
