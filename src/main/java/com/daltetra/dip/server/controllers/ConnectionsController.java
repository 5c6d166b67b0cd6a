/*
 * Serves the HTTP endpoints that list connections and their SQL tables and fields, let
 * administrators read, save, delete and index connection definitions, and test one submitted
 * connection definition at a time. Nearly every handler first resolves the calling user and checks
 * rights inside a short read transaction from transactionService, then does the slow work (remote
 * listing, indexing, testing) after that transaction has closed. Saving, deleting and switching
 * the active connection run in a UI write transaction and persist through t.commit. Each test
 * handler calls parseConnection, then authenticateAndPrepareConnection, then the matching
 * ConnectionsTestService method, and turns a RuntimeException into an error result object instead
 * of an HTTP failure.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AnthropicConnection;
import com.daltetra.dip.connections.AzureAIFoundryConnection;
import com.daltetra.dip.connections.AzureAISearchConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.AzureLLMConnection;
import com.daltetra.dip.connections.AzureMLConnection;
import com.daltetra.dip.connections.AzureOpenAIConnection;
import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.connections.CassandraConnection;
import com.daltetra.dip.connections.CohereConnection;
import com.daltetra.dip.connections.ConnectionWithOAuth2ConfigDiscoverySupport;
import com.daltetra.dip.connections.ConnectionWithOAuth2DCRSupport;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksLLMConnection;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.connections.DatabricksVolumeConnection;
import com.daltetra.dip.connections.DynamoDBConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.HuggingFaceInferenceAPIConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.connections.MetastoreDBBasedConnection;
import com.daltetra.dip.connections.MilvusConnection;
import com.daltetra.dip.connections.MistralAIConnection;
import com.daltetra.dip.connections.MongoDBConnection;
import com.daltetra.dip.connections.MosaicMLConnection;
import com.daltetra.dip.connections.NvidiaNimConnection;
import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.connections.PineconeConnection;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.connections.RemoteMCPConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQSConnection;
import com.daltetra.dip.connections.SageMakerConnection;
import com.daltetra.dip.connections.SageMakerGenericLLMConnection;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
import com.daltetra.dip.connections.TeradataConnection;
import com.daltetra.dip.connections.TwitterConnection;
import com.daltetra.dip.connections.VertexAILLMConnection;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsSynchronizer;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.local.HuggingFaceKernelPool;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.ConnectionCredentialsCRUDService;
import com.daltetra.dip.security.model.OAuth2DCRHelper;
import com.daltetra.dip.server.connections.ConnectionsIndexingService;
import com.daltetra.dip.server.services.ConnectionUsagesService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.TwitterConnectorsService;
import com.daltetra.dip.server.services.catalog.CatalogCodes;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The writeJSON, checkNotNull and checkNotBlank helpers called below are not declared in this
 * class and there are no static imports, so they are inherited through DIPInternalControllerBase.
 */
@Controller
public class ConnectionsController extends DIPInternalControllerBase {

    /**
     * Only listSQLTablesFromProject uses this logger, to trace which datasets match a
     * metastore-backed connection and to record the datasets it skips.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.connections.controller");

    /**
     * Resolves the calling user from the request. Most handlers call it inside a read transaction
     * before doing anything else.
     */
    @Autowired
    private UIAuthService authService;

    @Autowired
    private ConnectionsTestService connectionsTestService;

    /**
     * Holds catalog indexing state. Its metadata map is merged into the admin listings, and its
     * methods ending in _NT are always called here after the read transaction has closed.
     */
    @Autowired
    private ConnectionsIndexingService indexingService;

    @Autowired
    private TwitterConnectorsService twitterConnectorsService;

    /**
     * Every transaction in this controller comes from here: beginRead for lookups and permission
     * checks, and beginWriteForUI for the save, delete and active-connection handlers.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private ConnectionsService connectionsService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Runs the asynchronous table listing for the future variant of listSQLTables.
     */
    @Autowired
    private FutureService futureService;

    @Autowired
    private MetastoreInspectionService metastoreInspectionService;

    @Autowired
    private ConnectionUsagesService connectionUsagesService;

    /**
     * Supplies the global and per-login variables that authenticateAndPrepareConnection expands
     * into a tested connection's parameters.
     */
    @Autowired
    private VariablesService variablesService;

    /**
     * Only used to build the OAuth callback URL passed to dynamic client registration.
     */
    @Autowired
    private ConnectionCredentialsCRUDService connectionCredentialsService;

    /**
     * Kernel pool that the status, log, metrics and kill endpoints near the end of the class read
     * from or act on.
     */
    @Autowired
    private HuggingFaceKernelPool hfKernelPool;

    @AuditedCall({ "msgType", "connections-list" })
    @RequestMapping("/api/connections/get-names")
    public void listNames(HttpServletRequest req, HttpServletResponse resp,
                          String type,
                          @RequestParam(defaultValue = "false", required = false) boolean checkAllowManagedFolders) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            List<String> ret = connectionsDAO.getConnectionNames(type, liu, checkAllowManagedFolders);
            // Sorting happens in place, so the DAO's list must be mutable. Names use natural
            // String order, which is case-sensitive: "B" sorts before "a".
            Collections.sort(ret);
            writeJSON(resp, ret);
        }
    }

    @AuditedCall({ "msgType", "connections-list" })
    @RequestMapping("/api/connections/get-type-and-names")
    public void listTypeAndNames(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String connectionType,
                                 @RequestParam(defaultValue = "false", required = false) boolean checkAllowManagedFolders) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            List<ConnectionsDAO.ConnectionTypeAndName> ret = connectionsDAO.getConnectionTypesAndNames(connectionType, liu,
                    checkAllowManagedFolders);
            // Orders by type, then by name: entries (b, x), (a, z), (a, y) come out as (a, y), (a,
            // z), (b, x). The explicit type witnesses on comparing let the chained thenComparing
            // resolve the lambda parameter types.
            Collections.sort(ret, Comparator.<ConnectionsDAO.ConnectionTypeAndName, String>comparing(a -> a.type).thenComparing(a -> a.name));
            writeJSON(resp, ret);
        }
    }

    @AuditedCall({ "msgType", "connections-list" })
    @RequestMapping(value = "/api/connections/get-hive-names")
    public void listHiveNames(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey) throws Exception {
        // Only the user lookup runs inside the transaction. The cluster selection and metastore
        // query below run after it has closed.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        List<String> ret = Lists.newArrayList();
        // When Hadoop support is off, no cluster is consulted and the response is an empty JSON
        // array.
        if (HadoopLoader.hadoopEnabled()) {
            // if project level call, give selection details and not just global
            String clusterId = (projectKey == null) ? new ClusterSelector().selectGlobal().getClusterId()
                    : new ClusterSelector().selectForProject(authCtx, projectKey).getClusterId();
            // The selected cluster id is passed to the inspector together with the literal
            // "default" and the project key. The returned names are sorted before they are
            // written.
            ret.addAll(metastoreInspectionService.newInspector(authCtx, projectKey)
                    .listHiveDatabase(clusterId, "default", authCtx, projectKey));
        }

        Collections.sort(ret);
        writeJSON(resp, ret);
    }

    @AuditedCall({ "msgType", "connection-sql-list-tables", "connectionName", "${connectionName}", "catalog", "${catalog}", "schema", "${schema}" })
    @RequestMapping("/api/connections/list-sql-tables")
    public void listSQLTables(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String connectionName,
            @RequestParam(required = false) String catalog,
            @RequestParam(required = false) String schema) throws Exception {

        // liu and conn are each assigned once inside the transaction block and are then used after
        // it closes, when the table listing runs.
        AuthCtx liu;
        DSSConnection conn;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            conn = connectionsDAO.getMandatoryConnection(liu, connectionName);
            // A connection that isFreelyUsableBy rejects aborts the call with
            // java.lang.SecurityException before any table is listed. The same check appears in
            // the future variant and in listSQLFields.
            if (!conn.isFreelyUsableBy(liu)) {
                throw new SecurityException("You may not list tables on connection " + connectionName);
            }
        }

        // Blank values such as "" or "  " become null, so the service receives either a non-blank
        // catalog and schema or null.
        catalog = StringUtils.defaultIfBlank(catalog, null);
        schema = StringUtils.defaultIfBlank(schema, null);

        // The listing runs outside any transaction and uses the connection object captured during
        // the check above.
        List<ConnectionsService.SQLTableWithQuotedName> res = connectionsService.listSQLTableForConnection(conn, liu, projectKey, catalog, schema);
        writeJSON(resp, res);
    }

    @RequestMapping("/api/connections/list-sql-tables-future")
    @ResponseBody
    @AuditedCall({ "msgType", "connection-sql-list-tables", "connectionName", "${connectionName}", "catalog", "${catalog}", "schema", "${schema}" })
    public FutureResponse<List<ConnectionsService.SQLTableWithQuotedName>> listSQLTables(HttpServletRequest req,
                                                                                         @RequestParam String projectKey,
                                                                                         @RequestParam String connectionName,
                                                                                         @RequestParam(required = false) String catalog,
                                                                                         @RequestParam(required = false) String schema) throws Exception {
        // Same checks as the synchronous variant. The caller gets a FutureResponse tracked by
        // futureService instead of the table list written directly.
        AuthCtx liu;
        DSSConnection conn;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            conn = connectionsDAO.getMandatoryConnection(liu, connectionName);
            if (!conn.isFreelyUsableBy(liu)) {
                throw new SecurityException("You may not list tables on connection " + connectionName);
            }
        }
        // The normalised values go into new final locals instead of back into catalog and schema,
        // because the anonymous class below can only capture effectively final variables.
        final String finalCatalog = StringUtils.defaultIfBlank(catalog, null);
        final String finalSchema = StringUtils.defaultIfBlank(schema, null);

        // The thread is built with the user context and captures conn, liu, projectKey and the two
        // final locals. The anonymous TypeToken subclass keeps the full generic FutureResponse
        // type, which a plain Class object cannot express.
        return futureService.runFuture(new SimpleFutureThread<List<ConnectionsService.SQLTableWithQuotedName>>(liu) {
            @Override
            protected List<ConnectionsService.SQLTableWithQuotedName> compute() throws Exception {
                return connectionsService.listSQLTableForConnection(conn, liu, projectKey, finalCatalog, finalSchema);
            }

            // Builds the label for the running task. A null catalog prints as 'null': with catalog
            // null, schema public and connection pg, the label reads "Listing all tables in
            // catalog 'null' and schema 'public' for connection pg".
            public FuturePayload getPayload() {
                String displayName = String.format("Listing all tables in catalog '%s' and schema '%s' for connection %s",
                        finalCatalog, finalSchema, conn.name);
                return FuturePayload.newSimple("list_SQL_tables_for_connection", displayName);
            }
        }, 500L, new TypeToken<FutureResponse<List<ConnectionsService.SQLTableWithQuotedName>>>() {
        });
    }

    @AuditedCall({ "msgType", "connection-sql-list-tables", "connectionName", "${connectionName}" })
    @RequestMapping("/api/connections/list-sql-tables-from-project")
    public void listSQLTablesFromProject(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String connectionName,
            @RequestParam String projectKey) throws Exception {
        // Both parameters are checked before any transaction opens, so an empty value fails
        // without a lookup.
        ErrorContext.checkNotEmpty(connectionName, "connection name");
        ErrorContext.checkNotEmpty(projectKey, "projectKey");
        // Collects SQLTableWithQuotedNameAndDataset entries from either branch below. The whole
        // dataset scan runs inside a single read transaction.
        List<ConnectionsService.SQLTableWithQuotedName> tables = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            // The project-level READ_CONF check runs before the user and the connection are
            // resolved.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            AuthCtx liu = authService.getMandatoryUser(req);
            DSSConnection conn = connectionsDAO.getMandatoryConnection(liu, connectionName);
            if (!conn.isFreelyUsableBy(liu)) {
                throw new SecurityException("You may not list tables on connection " + connectionName);
            }
            // Metastore-backed connections match datasets by database name. Every other connection
            // is treated as SQL and matched by the connection name stored in each dataset's SQL
            // config.
            if (conn instanceof MetastoreDBBasedConnection) {
                MetastoreDBBasedConnection hconn = (MetastoreDBBasedConnection) conn;
                SQLDialect dialect = new HiveSQLDialect();
                // The database tied to the virtual connection. Each matching table is reported
                // under this schema with a null catalog and the metastore dialect.
                String connectionHiveDb = HiveSchemaHandler.getHiveDatabaseFromVirtualConnection(hconn);
                logger.infoV("Listing datasets of project %s in virtual connection %s (hive db: %s)", projectKey, connectionName, connectionHiveDb);
                // Each serialized dataset of the project is examined on its own, so a dataset that
                // fails to resolve does not stop the rest.
                for (SerializedDataset sds : datasetsDAO.listUnsafe(projectKey)) {
                    // Only datasets the inspector accepts as having a metastore table are
                    // resolved. All others are ignored without logging.
                    if (DatasetInspector.canHiveTable(sds)) {
                        try {
                            SQLUtils.SQLTable datasetHiveTable = HiveSchemaHandler
                                    .getResolvedHiveTableRefFromDataset(Dataset.fromSerializedUnsafe(sds));
                            logger.infoV(" dataset %s database %s", sds.name, datasetHiveTable.getSchemaNullIfBlank());
                            // connectionHiveDb is the receiver, so a dataset whose schema is blank
                            // (turned into null by getSchemaNullIfBlank) does not match.
                            if (connectionHiveDb.equals(datasetHiveTable.getSchemaNullIfBlank())) {
                                tables.add(new ConnectionsService.SQLTableWithQuotedNameAndDataset(null, connectionHiveDb,
                                        datasetHiveTable.getTable(), sds.name, dialect, true));
                            }
                        } catch (IllegalArgumentException e) {
                            // A dataset whose table reference cannot be resolved is logged at info
                            // level, with the exception's causes, and skipped.
                            logger.infoV(" did not find Hive table for " + sds.name + ": " + ExceptionUtils.getMessageWithCauses(e));
                        }
                    }
                }
            } else {
                /* Not tied to an explicit hive location */
                AbstractSQLConnection sqlConnection = SQLConnectionProvider.getDSSConnection(liu, connectionName);
                // The dialect comes from a second lookup through SQLConnectionProvider, not from
                // conn. That connection also supplies the default catalog used below.
                SQLDialect dialect = sqlConnection.getDialect();
                for (SerializedDataset sds : datasetsDAO.listUnsafe(projectKey)) {
                    if (sds.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
                        // Params are resolved against the project before the connection, schema,
                        // catalog and table fields are compared or copied.
                        AbstractSQLDatasetHandler.AbstractSQLConfig config = ((AbstractSQLDatasetHandler.AbstractSQLConfig) sds.getParams()).getResolved(projectKey);
                        if (config.connection != null) {
                            // Only datasets on exactly this connection name with a non-blank table
                            // produce an entry. A blank table yields nothing.
                            if (config.connection.equals(connectionName) && !StringUtils.isBlank(config.table)) {
                                try {
                                    String catalog = null;
                                    // A blank schema gives a null catalog even if the config names
                                    // one. Schema "s" with catalog "c" gives "c". Schema "s" with
                                    // a blank catalog falls back to the connection's default
                                    // catalog.
                                    if (StringUtils.isNotBlank(config.schema)) { // catalog must be null when schema is null
                                        if (StringUtils.isNotBlank(config.catalog)) {
                                            catalog = config.catalog;
                                        } else {
                                            // default catalog defined on the connection
                                            catalog = sqlConnection.getDefaultCatalog();
                                        }
                                    }
                                    // If building the entry throws IllegalArgumentException, the
                                    // exception is logged as a warning and that dataset is
                                    // skipped.
                                    tables.add(new ConnectionsService.SQLTableWithQuotedNameAndDataset(catalog, config.schema, config.table, sds.name, dialect, true));
                                } catch (IllegalArgumentException e) {
                                    logger.warn(e);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Written after the transaction has closed. When nothing matched, the response is [].
        writeJSON(resp, tables);
    }

    @AuditedCall({ "msgType", "connection-sql-list-tables", "connectionName", "${connection}" })
    @RequestMapping("/api/connections/get-sql-table-mapping")
    public void tableDatasetMapping(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connection)
            throws IOException, DKUSecurityException {
        // Only the user lookup happens here. Any further access rules for the connection are left
        // to getTableDatasetMapping.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            writeJSON(resp, connectionsService.getTableDatasetMapping(authCtx, connection));
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/connections/get-twitter-config")
    public void getActiveTwitterConnection(HttpServletRequest req, HttpServletResponse resp) throws IOException, DKUSecurityException {
        // The result of getMandatoryUser is discarded; the call is made for its effect. The
        // service's config is then written to any user it accepts.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            writeJSON(resp, twitterConnectorsService.getConfig());
        }
    }

    @AuditedCall({ "msgType", "get-default-assumed-timezone", "connectionName", "${connectionName}" })
    @RequestMapping("/api/connections/get-default-assumed-timezone")
    public void getDefaultAssumedTimezone(HttpServletRequest req, HttpServletResponse resp, String connectionName) throws IOException, DKUSecurityException {
        // Writes a JSON object keyed by parameter name. For a connection that is not an
        // AbstractSQLConnection, the object is empty: {}.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            DSSConnection conn = connectionsDAO.getMandatoryConnection(liu, connectionName);
            Map<String, String> output = new HashMap<>();
            if (conn instanceof AbstractSQLConnection) {
                AbstractSQLConnection sqlConnection = (AbstractSQLConnection) conn;
                output.put("defaultAssumedTzForUnknownTz", sqlConnection.getParams().defaultAssumedTzForUnknownTz);
                // One SQL subclass adds a second key, defaultAssumedDbTzForUnknownTz, read from
                // its own params field instead of getParams().
                if (sqlConnection instanceof TeradataConnection) {
                    output.put("defaultAssumedDbTzForUnknownTz", ((TeradataConnection) conn).params.defaultAssumedDbTzForUnknownTz);
                }
            }
            writeJSON(resp, output);
        }
    }


    @AuditedCall({"msgType", "connection-twitter-set-active", "connectionName", "${name}"})
    @RequestMapping("/api/admin/connections/set-active-twitter-connection")
    public void setActiveTwitterConnection(HttpServletRequest req, HttpServletResponse resp,
                                           String name) throws IOException, DKUSecurityException {
        // Admin-only. The response is true when the named connection is already active or is made
        // active, and false when it is not of the expected connection class.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx liu = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(liu);
			String connName=twitterConnectorsService.getConfig().connection;
			// When the name already equals the configured connection, true is written and the
			// method returns before commit, because there is nothing to save.
			if (name.equals(connName)) {
                writeJSON(resp, true);
                return;
            }

            // The connection is looked up only after the admin check. The commit below runs
            // whether or not the type matched.
            DSSConnection conn = connectionsDAO.getMandatoryConnection(liu, name);
            if (conn instanceof TwitterConnection) {
                twitterConnectorsService.setActiveConnection(name);
                writeJSON(resp, true);
            } else {
                writeJSON(resp, false);
            }
            t.commit("Set active Twitter connection to " + name);
        }
    }

    /** lists the fields of all the given tables */
    @AuditedCall({ "msgType", "connection-sql-list-fields", "connectionName", "${name}" })
    @RequestMapping("/api/connections/list-sql-fields")
    public void listSQLFields(HttpServletRequest req, HttpServletResponse resp,
                              String projectKey,
                              String name, /* The name of the connection */
                              String tables) throws Exception {
        // The tables JSON is parsed into a FieldsRequest before authentication, so malformed JSON
        // fails before the user or the connection is checked.
        ConnectionsService.FieldsRequest fr = JSON.parse(tables, ConnectionsService.FieldsRequest.class);
        AuthCtx liu;
        DSSConnection conn;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            conn = connectionsDAO.getMandatoryConnection(liu, name);
            if (!conn.isFreelyUsableBy(liu)) {
                throw new SecurityException("You may not list tables on connection " + name);
            }
        }
        // Fields are fetched after the read transaction has closed, using the user and connection
        // captured inside it.
        List<SQLUtils.SQLField> res = connectionsService.listSQLFields(conn, fr, liu, projectKey);
        writeJSON(resp, res);
    }

    @AuditedCall({ "msgType", "connections-list" })
    @RequestMapping(value = "/api/connections/list-connections-for-thirdparty-logging", method = RequestMethod.GET)
    @ResponseBody
    public List<ConnectionsDAO.CloudStorageConnectionWithPredictionLogsRoot> listCloudStorageConnectionWithPredictionLogsRoot(HttpServletRequest req,
                                                                                                                              @RequestParam String type,
                                                                                                                              @RequestParam(defaultValue = "false", required = false) boolean checkAllowManagedFolders) throws Exception {
        // The DAO's list is returned for Spring to serialise. The return expression is evaluated
        // inside the block, the transaction closes after that, and the body is written once the
        // method has returned.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            return connectionsDAO.listCloudStorageConnectionWithPredictionLogsRoot(type, liu, checkAllowManagedFolders);
        }
    }

    /* ************** ADMIN API ************** */
    @AuditedCall({ "msgType", "admin-connections-list" })
    @RequestMapping("/api/admin/connections/list")
    public void adminList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Admins get every connection. Other users need mayCreateAuthenticatedConnections, and
        // they see only connections whose owner equals their identifier. A null owner never
        // matches.
        Map<String, DSSConnection> connections = new HashMap<>();
        try (Transaction t = transactionService.beginRead()) {
            // The cast to DSSAuthCtx gives access to getPermissions and getIdentifier, which both
            // branches need.
            DSSAuthCtx liu = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (permissionsService.isAdmin(liu)) {
                // list all
                connections = connectionsDAO.list();
            } else {
                if (!liu.getPermissions().mayCreateAuthenticatedConnections()) {
                    throw new SecurityException("You do not have required privileges");
                }
                // list only own conns
                for (Map.Entry<String, DSSConnection> c : connectionsDAO.list().entrySet()) {
                    DSSConnection connection = c.getValue();
                    if (connection.owner != null && connection.owner.equals(liu.getIdentifier())) {
                        connections.put(c.getKey(), connection);
                    }
                }
            }
        }
        // Indexing state is fetched after the transaction and attached to each listed connection
        // by its map key. A connection with no entry gets null indexingMetadata.
        Map<String, ConnectionMetadataDAO.ConnectionMetadataWithState> cmws = indexingService.getAllMetadataWithState();
        for (Map.Entry<String, DSSConnection> e : connections.entrySet()) {
            e.getValue().indexingMetadata = cmws.get(e.getKey());
        }
        writeJSON(resp, connections);
    }

    @AuditedCall({ "msgType", "admin-connections-list" })
    @RequestMapping("/api/admin/connections/list-hive-virtual")
    public void adminListVirtualHive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The metadata map is read before the admin check runs. It is only used after that check
        // has passed.
        Map<String, ConnectionMetadataDAO.ConnectionMetadataWithState> cmws = indexingService.getAllMetadataWithState();
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
        }
        Map<String, DSSConnection> result = new HashMap<>();
        // The database list comes from the indexing service, outside any transaction.
        for (String db : indexingService.getHiveDatabases_NT(authCtx)) {
            // Each database becomes a virtual connection name with a fixed prefix: database sales
            // gives "@virtual(hive-jdbc):sales". The same key is used for the lookup, the metadata
            // and the result map.
            String name = "@virtual(hive-jdbc):"+db;
            DSSConnection connection = connectionsDAO.getConnection(authCtx, name);
            connection.indexingMetadata = cmws.get(name);
            result.put(name, connection);
        }
        writeJSON(resp, result);
    }

    @AuditedCall({ "msgType", "admin-connections-metadata" })
    @RequestMapping("/api/admin/connections/metadata")
    public void getConnectionsMetadata(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Admin gate inside the read transaction. The indexing state map is written after the
        // transaction has closed.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, indexingService.getAllMetadataWithState());
    }

    @AuditedCall({ "msgType", "admin-connections-scan" })
    @RequestMapping("/api/admin/connections/scan")
    public void startScan(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        // The connection names are parsed before the admin check, so a malformed body fails first.
        // Duplicate names in the JSON array collapse into one entry of the Set.
        Set<String> connections = JSON.parse(data, new TypeToken<Set<String>>() {});
        AuthCtx liu;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(liu);
        }
        // Writes whatever startScanAndIndex returns for the parsed names and the checked admin
        // user.
        writeJSON(resp, indexingService.startScanAndIndex(connections, liu));
    }

    @AuditedCall({ "msgType", "admin-connections-abort-indexation" })
    @RequestMapping("/api/admin/connections/abort-indexation")
    public void abortIndexation(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx liu;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(liu);
        }
        // The abort runs first. The state written afterwards is whatever the indexing service
        // reports once the abort call has returned.
        indexingService.abortAllIndexation(liu);
        writeJSON(resp, indexingService.getAllMetadataWithState());
    }

    @AuditedCall({ "msgType", "admin-connections-index" })
    @RequestMapping("/api/admin/connections/index")
    public void index(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        // A blank data parameter becomes an empty set instead of being parsed. What an empty set
        // means is decided by startIndex.
        Set<String> connections = StringUtils.isNotBlank(data)
                                                               ? JSON.parse(data, new TypeToken<Set<String>>() {})
                                                               : new HashSet<String>();
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);
        }
        writeJSON(resp, indexingService.startIndex(connections, user));
    }

    @AuditedCall({ "msgType", "admin-connections-list" })
    @RequestMapping("/api/admin/connections/list-indexable-connections")
    public void listIndexableConnections(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String data) throws Exception {
        // data is optional here. When it is absent or blank, no filtering is applied to the
        // response below.
        Set<String> selectedConnections = StringUtils.isNotBlank(data)
                                                                       ? JSON.parse(data, new TypeToken<Set<String>>() {})
                                                                       : new HashSet<String>();
        // When dku.catalog.enabled is false (it defaults to true), no user is resolved and no
        // admin check runs. A fresh response carrying only the WARN_CATALOG_DISABLED warning is
        // written.
        if (!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.enabled", true)) {
            ConnectionsIndexingService.ListIndexableConnectionsResponse ret = new ConnectionsIndexingService.ListIndexableConnectionsResponse();
            ret.messages.withWarning(CatalogCodes.WARN_CATALOG_DISABLED,
                    "Catalog indexing is disabled, check dku.catalog.enabled parameter in your configuration");
            writeJSON(resp, ret);
        } else {
            AuthCtx user;
            try (Transaction t = transactionService.beginRead()) {
                user = authService.getMandatoryUser(req);
                permissionsService.checkAdmin(user);
            }
            ConnectionsIndexingService.ListIndexableConnectionsResponse ret = indexingService.getIndexableConnections_NT(user);
            // A non-empty selection narrows both sets: scannable {a, b, c} with selection {b, d}
            // becomes {b}. Sets.intersection returns a live view over its two arguments, not a
            // copy.
            if (!selectedConnections.isEmpty()) {
                ret.scannableConnections = Sets.intersection(ret.scannableConnections, selectedConnections);
                ret.indexableConnections = Sets.intersection(ret.indexableConnections, selectedConnections);
            }
            writeJSON(resp, ret);
        }
    }

    @AuditedCall({ "msgType", "connections-list-names" })
    @RequestMapping("/api/connections/count-indexed-and-unindexed")
    public void countIndexedAndUnindexed(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Any resolved user may call this; there is no admin check. The counting runs after the
        // transaction has closed.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, indexingService.countIndexedAndUnindexed_NT(user));
    }

    @AuditedCall({ "msgType", "admin-connection-get", "connectionName", "${name}" })
    @RequestMapping("/api/admin/connections/get")
    public void adminGet(HttpServletRequest req, HttpServletResponse resp, String name) throws IOException, UnauthorizedException, DKUSecurityException {
        // A blank name is rejected before any transaction opens.
        checkNotBlank(name, "Connection name not specified");
        try(Transaction t = transactionService.beginRead()) {
            DSSAuthCtx liu = (DSSAuthCtx) authService.getMandatoryUser(req);
            // When getForDisplayUnsafe returns null, the handler throws NotFoundException carrying
            // the requested name.
            DSSConnection c = connectionsService.getForDisplayUnsafe(name);
            if (c == null) {
                throw new NotFoundException("Connection does not exist: " + name);
            }
            // Same visibility rule as adminList. Admins see any connection. Others need
            // mayCreateAuthenticatedConnections and must be the recorded owner, and a null owner
            // is refused.
            if (permissionsService.isAdmin(liu)) {
                writeJSON(resp, c);
            } else {
                if (!liu.getPermissions().mayCreateAuthenticatedConnections()) {
                    throw new SecurityException("You do not have required privileges");
                }
                if (c.owner == null || !c.owner.equals(liu.getIdentifier())) {
                    throw new SecurityException("You do not have required privileges on this connection");
                }
                writeJSON(resp, c);
            }
        }
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/save")
    public void adminSave(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data, @RequestParam(defaultValue = "false") boolean creation) throws Exception {
        // The body is parsed outside the try, so a parse failure never reaches the failure audit
        // below.
        DSSConnection c = JSON.parse(data, DSSConnection.class);
        String name = c.name;
        // Success is audited only after commit returns. An exception from the user lookup, the
        // save or the commit emits a failure audit with the name and type, and is then rethrown
        // unchanged.
        try {
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                AuthCtx liu = authService.getMandatoryUser(req);
                // The creation flag defaults to false when the request omits it, and is passed to
                // the service as given.
                connectionsService.save(liu, c, creation);
                t.commit("Saved connection: " + name);
                auditTrailService.generic("admin-connection-save").with("connectionName", name).with("connectionType", c.type).emit();
            }
        } catch (Exception e) {
            auditTrailService.failure("admin-connection-save", e).with("connectionName", name).with("connectionType", c.type).emit();
            throw e;
        }
    }

    @AuditedCall({ "msgType", "admin-connection-delete", "connectionName", "${name}" })
    @RequestMapping("/api/admin/connections/delete")
    public void adminDelete(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        // data is a JSON array of names, e.g. ["a", "b"]. All names go to a single delete call
        // within one write transaction, and the raw JSON text becomes part of the commit message.
        List<String> connections = JSON.parse(data, new TypeToken<List<String>>() {});
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The admin gate runs inside the write transaction. The transaction's own user, not a
            // separately resolved one, is passed to delete.
            authService.failIfNotAdmin(req);
            connectionsService.delete(connections, t.getUser());
            t.commit("Deleted a connection: " + data);
        }
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-sql")
    @ResponseBody
    public ConnectionsTestService.SQLConnectionTestResult adminTestSQL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data, @RequestParam(required = false) String massImportTargetProjectKey) throws Exception {
        // Pattern shared by the test handlers: parse and type-check the body, resolve the user and
        // prepare the connection, run the test, audit. A RuntimeException in any of the first
        // three steps becomes an error result. Checked exceptions such as IOException escape and
        // skip the audit.
        ConnectionsTestService.SQLConnectionTestResult res;
        try {
            AbstractSQLConnection connection = parseConnection(data, AbstractSQLConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            // massImportTargetProjectKey is optional. It is passed to the test call as given,
            // which is null when the request omits it.
            res = connectionsTestService.testSQL_NOTRANSACTION(massImportTargetProjectKey, connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.SQLConnectionTestResult.error(e);
        }
        // This audit event is emitted both when the test returns normally and when a
        // RuntimeException was turned into an error result.
        auditTrailService.generic("connection-test-sql").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-postgresql")
    @ResponseBody
    public ConnectionsTestService.SQLConnectionTestResult adminTestPostgreSQL(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        ConnectionsTestService.SQLConnectionTestResult res;
        try {
            // Same flow as adminTestSQL without the project key. The body must deserialize to
            // PostgreSQLConnection or a subclass, otherwise parseConnection rejects it before any
            // user lookup.
            PostgreSQLConnection connection = parseConnection(data, PostgreSQLConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testPostgreSQL(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.SQLConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-postgresql").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-ec2")
    @ResponseBody
    public ConnectionsTestService.EC2LikeConnectionTestResult adminTestEC2(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // data has no @RequestParam here, so Spring binds it as an optional parameter. A missing
        // body passes null on to parseConnection.
        ConnectionsTestService.EC2LikeConnectionTestResult res;
        try {
            EC2Connection connection = parseConnection(data, EC2Connection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testEC2(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.EC2LikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-ec2").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-databricks-volume")
    @ResponseBody
    public ConnectionsTestService.DatabricksLikeConnectionTestResult adminTestDatabricksVolume(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // Unlike most test handlers, this one builds the error result from the message text with
        // its causes, not from the exception object.
        ConnectionsTestService.DatabricksLikeConnectionTestResult res;
        try {
            DatabricksVolumeConnection connection = parseConnection(data, DatabricksVolumeConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testDatabricksVolume(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.DatabricksLikeConnectionTestResult.error(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-databricks-volume").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-sagemaker")
    @ResponseBody
    public ConnectionsTestService.EC2LikeConnectionTestResult adminTestSageMaker(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.EC2LikeConnectionTestResult res;
        try {
            // Uses the result type shared with the EC2 test. Only the parsed class, the test call
            // and the audit event differ.
            SageMakerConnection connection = parseConnection(data, SageMakerConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testSageMaker_NT(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.EC2LikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-sagemaker").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-gcs")
    @ResponseBody
    public ConnectionsTestService.GCSLikeConnectionTestResult adminTestGCS(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.GCSLikeConnectionTestResult res;
        try {
            GCSConnection connection = parseConnection(data, GCSConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            // The test call takes the connection first and the user context second, the reverse
            // argument order of the EC2 and SQL handlers.
            res = connectionsTestService.testGCS(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.GCSLikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-gcs").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-sharepointonline")
    @ResponseBody
    public ConnectionsTestService.SharePointOnlineLikeConnectionTestResult adminTestSharePointOnline(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.SharePointOnlineLikeConnectionTestResult res;
        try {
            // Same parse, prepare, test and audit flow. The result type and the test method belong
            // to this connection class.
            SharePointOnlineConnection connection = parseConnection(data, SharePointOnlineConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testSharePointOnline(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.SharePointOnlineLikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-sharepointonline").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-vertexaimodeldeployment")
    @ResponseBody
    public ConnectionsTestService.GCSLikeConnectionTestResult adminTestVertexAIModelDeployment(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.GCSLikeConnectionTestResult res;
        try {
            VertexAIModelDeploymentConnection connection = parseConnection(data, VertexAIModelDeploymentConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            // Reuses GCSLikeConnectionTestResult for another connection class. Its audit event
            // name is shorter than the endpoint suffix.
            res = connectionsTestService.testVertexAIModelDeployment(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.GCSLikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-vertexai").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-databricksmodeldeployment")
    @ResponseBody
    public ConnectionsTestService.DatabricksModelDeploymentConnectionTestResult adminTestDatabricksModelDeployment(HttpServletRequest req, String data) throws Exception {
        // This handler has no HttpServletResponse parameter. The returned result is serialised by
        // Spring through @ResponseBody, like the other test handlers.
        ConnectionsTestService.DatabricksModelDeploymentConnectionTestResult res;
        try {
            DatabricksModelDeploymentConnection connection = parseConnection(data, DatabricksModelDeploymentConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testDatabricksModelDeployment(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.DatabricksModelDeploymentConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-databricks").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-azure")
    @ResponseBody
    public ConnectionsTestService.AzureLikeConnectionTestResult adminTestAzure(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.AzureLikeConnectionTestResult res;
        try {
            // The user context comes from preparation and is passed first to the test call, as in
            // the EC2 handler.
            AzureConnection connection = parseConnection(data, AzureConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzure(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.AzureLikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-azure").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-azureml")
    @ResponseBody
    public ConnectionsTestService.AzureLikeConnectionTestResult adminTestAzureML(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.AzureLikeConnectionTestResult res;
        try {
            // The prepared connection, with its variables expanded, is what testAzureML_NT
            // receives.
            AzureMLConnection connection = parseConnection(data, AzureMLConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzureML_NT(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.AzureLikeConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-azureml").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-twitter")
    @ResponseBody
    public ConnectionsTestService.TwitterTestResult adminTestTwitter(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.TwitterTestResult res;
        try {
            TwitterConnection connection = parseConnection(data, TwitterConnection.class);
            // The context returned here is discarded. The call still resolves the user, expands
            // variables and runs the save check, but testTwitter receives only the connection.
            authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testTwitter(connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.TwitterTestResult.error(e);
        }
        auditTrailService.generic("connection-test-twitter").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-pinecone")
    @ResponseBody
    public ConnectionsTestService.VectorStoreConnectionTestResult adminTestPinecone(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.VectorStoreConnectionTestResult res;
        try {
            PineconeConnection connection = parseConnection(data, PineconeConnection.class);
            // As in the previous handler, preparation runs for its checks and side effects, and
            // the test receives only the connection.
            authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testPinecone(connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.VectorStoreConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-pinecone").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-milvus")
    @ResponseBody
    public ConnectionsTestService.VectorStoreConnectionTestResult adminTestMilvus(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.VectorStoreConnectionTestResult res;
        try {
            MilvusConnection connection = parseConnection(data, MilvusConnection.class);
            // Another vector store test that receives only the prepared connection, with the same
            // error result type as the two neighbouring handlers.
            authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testMilvus(connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.VectorStoreConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-milvus").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-azureaisearch")
    @ResponseBody
    public ConnectionsTestService.VectorStoreConnectionTestResult adminTestAzureAISearch(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.VectorStoreConnectionTestResult res;
        try {
            AzureAISearchConnection connection = parseConnection(data, AzureAISearchConnection.class);
            // Unlike the two vector store tests above, this one passes the user context to the
            // test call.
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzureAISearch(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.VectorStoreConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-azureaisearch").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-openai")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestOpenAI(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        // First of the model-provider tests that share LLMConnectionTestResult. They differ only
        // in the parsed class, the test method and the audit event name.
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            OpenAIConnection connection = parseConnection(data, OpenAIConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testOpenAI(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-openai").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-azure-openai")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestAzureOpenAI(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            // The body must deserialize to AzureOpenAIConnection or a subclass. A body of another
            // type is rejected inside parseConnection before any user lookup happens.
            AzureOpenAIConnection connection = parseConnection(data, AzureOpenAIConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzureOpenAI(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-azure-openai").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-azure-ai-foundry")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestAzureAIFoundry(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            AzureAIFoundryConnection connection = parseConnection(data, AzureAIFoundryConnection.class);
            // Variables are expanded in place on the parsed object during preparation, so the test
            // call sees the expanded parameter values.
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzureAIFoundry(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-azure-ai-foundry").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-nvidia-nim")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestNvidiaNim(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            NvidiaNimConnection connection = parseConnection(data, NvidiaNimConnection.class);
            // A blank name in the body is replaced by connection-being-tested during preparation,
            // so the test always receives a named connection.
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testNvidiaNim(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-nvidia-nim").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-cohere")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestCohere(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            // The error result carries the RuntimeException object itself. How it is rendered is
            // decided inside LLMConnectionTestResult.error.
            CohereConnection connection = parseConnection(data, CohereConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testCohere(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-cohere").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-mistralai")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestMistralAI(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            MistralAIConnection connection = parseConnection(data, MistralAIConnection.class);
            // The save check from preparation runs before the test call, so a connection that
            // fails that check never reaches the test.
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testMistralAI(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-mistralai").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-anthropic")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestAnthropic(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            AnthropicConnection connection = parseConnection(data, AnthropicConnection.class);
            // The read transaction opened during preparation is closed before the test call, so
            // the remote check runs outside any transaction.
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAnthropic(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-anthropic").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-bedrock")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestBedrock(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            // Each request parses a fresh connection object from data, so repeated tests share no
            // connection state through this controller.
            BedrockConnection connection = parseConnection(data, BedrockConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testBedrock(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-bedrock").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-sagemaker-generic-llm")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestSageMakerGenericLLM(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            // The audit event name matches the endpoint path suffix, sagemaker-generic-llm.
            SageMakerGenericLLMConnection connection = parseConnection(data, SageMakerGenericLLMConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testSageMakerGenericLLM(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-sagemaker-generic-llm").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-azure-llm")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestAzureLLM(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            // Same flow. The returned result is serialised as the response body by Spring.
            AzureLLMConnection connection = parseConnection(data, AzureLLMConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testAzureLLM(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-azure-llm").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-mosaicml")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestMosaic(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            // The endpoint and audit event use mosaicml as the suffix, while the test call is
            // testMosaic.
            MosaicMLConnection connection = parseConnection(data, MosaicMLConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testMosaic(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-mosaicml").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-vertexaillm")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestVertexAILLM(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            // The audit event here is connection-test-vertex, not the endpoint suffix vertexaillm,
            // and the audit trail records it under that name.
            VertexAILLMConnection connection = parseConnection(data, VertexAILLMConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testVertexAILLM(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-vertex").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-databricksllm")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestDatabricksLLM(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            // Same parse, prepare, test and audit sequence, with the user context passed second.
            DatabricksLLMConnection connection = parseConnection(data, DatabricksLLMConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testDatabricksLLM(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-databricksllm").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-snowflakecortex")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestSnowflakeCortex(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            // The test method name, testSnowflakeCortexLLM, carries an LLM suffix that the parsed
            // class name also has.
            SnowflakeCortexLLMConnection connection = parseConnection(data, SnowflakeCortexLLMConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testSnowflakeCortexLLM(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-snowflakecortex").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-customllm")
    @ResponseBody
    public ConnectionsTestService.LLMConnectionTestResult adminTestCustomLLM(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.LLMConnectionTestResult res;
        try {
            // Same flow for a user-defined model connection class.
            CustomLLMConnection connection = parseConnection(data, CustomLLMConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testCustomLLM(connection, authCtx);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.LLMConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-customllm").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-hugging-face")
    @ResponseBody
    public ConnectionsTestService.HuggingFaceTestResult adminTestHuggingFace(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.HuggingFaceTestResult res;
        try {
            // The user context is passed first, and the result has its own HuggingFaceTestResult
            // type.
            HuggingFaceInferenceAPIConnection connection = parseConnection(data, HuggingFaceInferenceAPIConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testHuggingFace(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.HuggingFaceTestResult.error(e);
        }
        auditTrailService.generic("connection-test-hugging-face").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-kafka")
    @ResponseBody
    public ConnectionsTestService.KafkaTestResult adminTestKafka(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.KafkaTestResult res;
        try {
            // The same KafkaConnection class is parsed by the ksql test below. The two handlers
            // differ in the test call and the result type.
            KafkaConnection connection = parseConnection(data, KafkaConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testKafka(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.KafkaTestResult.error(e);
        }
        auditTrailService.generic("connection-test-kafka").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-ksql")
    @ResponseBody
    public ConnectionsTestService.KsqlTestResult adminTestKsql(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.KsqlTestResult res;
        try {
            // testKsql receives only the connection. The user context from preparation is dropped.
            KafkaConnection connection = parseConnection(data, KafkaConnection.class);
            authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testKsql(connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.KsqlTestResult.error(e);
        }
        auditTrailService.generic("connection-test-ksql").emit();
        return res;
    }

    @AuditInline
    @RequestMapping("/api/admin/connections/test-sqs")
    @ResponseBody
    public ConnectionsTestService.SQSTestResult adminTestSQS(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.SQSTestResult res;
        try {
            // The user context is passed first, and the result type is SQSTestResult.
            SQSConnection connection = parseConnection(data, SQSConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testSQS(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.SQSTestResult.error(e);
        }
        auditTrailService.generic("connection-test-sqs").emit();
        return res;
    }

    @RequestMapping("/api/admin/connections/test-elasticsearch")
    @ResponseBody
    @AuditInline
    public ConnectionsTestService.ElasticSearchConnectionTestResult adminTestElasticSearch (HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        // data is a required @RequestParam here, so Spring rejects a request without it before the
        // method runs, unlike the handlers that bind data without the annotation.
        ConnectionsTestService.ElasticSearchConnectionTestResult res;
        try {
            ElasticSearchConnection connection = parseConnection(data, ElasticSearchConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testElasticSearch(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.ElasticSearchConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-elasticsearch").emit();
        return res;
    }

    @RequestMapping("/api/admin/connections/test-remote-mcp")
    @ResponseBody
    @AuditInline
    public ConnectionsTestService.RemoteMCPConnectionTestResult adminTestRemoteMCP(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        ConnectionsTestService.RemoteMCPConnectionTestResult res;
        try {
            // data is required as in the previous handler. The prepared user context is passed
            // first to the test call.
            RemoteMCPConnection connection = parseConnection(data, RemoteMCPConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testRemoteMCP(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.RemoteMCPConnectionTestResult.error(e);
        }
        auditTrailService.generic("connection-test-remote-mcp").emit();
        return res;
    }

    /** Test connection to MongoDB server. */
    @AuditedCall({ "msgType", "connection-test-mongodb" })
    @RequestMapping("/api/admin/connections/test-mongodb")
    @ResponseBody
    public ConnectionsTestService.MongoDBConnectionTestResult adminTestMongoDB(HttpServletRequest req, HttpServletResponse resp, String data, Integer sequenceId) throws IOException, DKUSecurityException {
        ConnectionsTestService.MongoDBConnectionTestResult res;
        try {
            // A runtime failure becomes a configError built from the message text with causes.
            // sequenceId, which is null when not sent, is copied onto the result on both paths.
            MongoDBConnection connection = parseConnection(data, MongoDBConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testMongoDB(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.MongoDBConnectionTestResult.configError(ExceptionUtils.getMessageWithCauses(e));
        }
        res.sequenceId = sequenceId;
        auditTrailService.generic("connection-test-mongodb").emit();
        return res;
    }

    /** Test connection to DynamoDB. */
    @AuditedCall({ "msgType", "connection-test-dynamodb" })
    @RequestMapping("/api/admin/connections/test-dynamodb")
    @ResponseBody
    public ConnectionsTestService.DynamoDBConnectionTestResult adminTestDynamoDB(HttpServletRequest req, HttpServletResponse resp, String data, Integer sequenceId) throws IOException, DKUSecurityException {
        ConnectionsTestService.DynamoDBConnectionTestResult res;
        try {
            // Same shape as the previous handler. The sequenceId from the request is echoed onto
            // whichever result was produced before the audit is emitted.
            DynamoDBConnection connection = parseConnection(data, DynamoDBConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testDynamoDB(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.DynamoDBConnectionTestResult.configError(ExceptionUtils.getMessageWithCauses(e));
        }
        res.sequenceId = sequenceId;
        auditTrailService.generic("connection-test-dynamodb").emit();
        return res;
    }

    /** Test connection to Iceberg. */
    @AuditedCall({ "msgType", "connection-test-iceberg" })
    @RequestMapping("/api/admin/connections/test-iceberg")
    @ResponseBody
    public ConnectionsTestService.IcebergConnectionTestResult adminTestIceberg(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        ConnectionsTestService.IcebergConnectionTestResult res;
        try {
            // Uses configError like the two handlers above, but takes no sequenceId and sets none
            // on the result.
            IcebergConnection connection = parseConnection(data, IcebergConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testIceberg(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.IcebergConnectionTestResult.configError(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-iceberg").emit();
        return res;
    }

    @AuditedCall({ "msgType", "connection-test-cassandra" })
    @RequestMapping("/api/admin/connections/test-cassandra")
    @ResponseBody
    public ConnectionsTestService.CassandraConnectionTestResult adminTestCassandra(HttpServletRequest req, HttpServletResponse resp, String data) throws IOException, DKUSecurityException {
        ConnectionsTestService.CassandraConnectionTestResult res;
        try {
            // A configError built from the message text reports runtime failures. Checked
            // exceptions propagate, and the audit is then skipped.
            CassandraConnection connection = parseConnection(data, CassandraConnection.class);
            AuthCtx authCtx = authenticateAndPrepareConnection(req, connection);
            res = connectionsTestService.testCassandra(authCtx, connection);
        } catch (RuntimeException e) {
            res = ConnectionsTestService.CassandraConnectionTestResult.configError(ExceptionUtils.getMessageWithCauses(e));
        }
        auditTrailService.generic("connection-test-cassandra").emit();
        return res;
    }
 	
	@AuditedCall({ "msgType", "connection-list-presets-huggingface" })
	@RequestMapping(value = "/api/admin/connections/list-presets-huggingface", method = RequestMethod.POST)
	public void listHuggingFaceModelPresets(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam(required = false) String overriddenConfig) throws Exception {
		// The only check is that getMandatoryUser succeeds. overriddenConfig is optional and is
		// passed to HFLocalPresetsConfig.load as given, null when absent.
		try (Transaction t = transactionService.beginRead()) {
			authService.getMandatoryUser(req);
		}
        var hfLocalPresetsConfig = HuggingFaceLocalConnection.HFLocalPresetsConfig.load(overriddenConfig);
        writeJSON(resp, hfLocalPresetsConfig);
	}

    @RequestMapping("/api/admin/connections/huggingface-kernels-status")
    @ResponseBody
    public HuggingFaceKernelPool.HFStatusDump getHfKernelStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionName) throws Exception {
        // Admin gate in a read transaction. The pool's dump for the named connection is then
        // returned as the response body.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        return hfKernelPool.dumpConnection(connectionName);
    }

    @AuditedCall({ "msgType", "huggingface-kernel-get-log", "kernelId", "${kernelId}" })
    @RequestMapping("/api/admin/connections/huggingface-kernels-logs")
    @ResponseBody
    public SmartLogTail dumpLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam(defaultValue = "") String kernelId) throws Exception {
        // Admin gate, then the log tail for one kernel id is returned. When the parameter is
        // missing, the id defaults to an empty string.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        return hfKernelPool.getKernelLogs(kernelId);
    }

    @AuditedCall({ "msgType", "huggingface-kernel-get-metrics" })
    @RequestMapping("/api/admin/connections/huggingface-kernels-metrics")
    @ResponseBody
    public void getKernelMetrics(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) List<String> kernelIds) throws Exception {
        // kernelIds is optional, null when absent, and is passed to getMetrics unchanged. The
        // method returns void, so the body comes from writeJSON despite @ResponseBody.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, hfKernelPool.getMetrics(kernelIds));
    }

    @AuditedCall({ "msgType", "huggingface-kernel-kill-kernel", "kernelId", "${kernelId}" })
    @RequestMapping("/api/admin/connections/huggingface-kill-kernel")
    public void killKernel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String kernelId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // Kills the kernel with USER_REQUEST as the recorded reason. Nothing is written to the
        // response body.
        hfKernelPool.killKernel(kernelId, KernelPool.DeathReason.USER_REQUEST);
    }

    @AuditedCall({ "msgType", "admin-connection-hdfs-resync-permissions", "connectionName", "${connectionName}" })
    @RequestMapping("/api/admin/connections/hdfs/resync-permissions")
    public void resyncHDFSPermissions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionName) throws Exception {
        // The admin gate, the user lookup and the start of the synchronisation all happen while
        // the read transaction is open. Whatever the start call returns is written.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
            writeJSON(resp, sync.startSetPermissionsOnConnectionDatasets(authCtx, connectionName));
        }
    }

    @AuditedCall({ "msgType", "admin-connection-hdfs-resync-permissions", "connectionName", "${connectionName}" })
    @RequestMapping("/api/admin/connections/hdfs/resync-root-permissions")
    public void resyncHDFSRootPermissions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String connectionName) throws Exception {
        // Same as the dataset resync, but sets permissions on the connection root. Both endpoints
        // use the same audit message type.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
            writeJSON(resp, sync.startSetPermissionsOnConnectionRoot(authCtx, connectionName));
        }
    }

    @AuditedCall({ "msgType", "connections-list" })
    @RequestMapping("/api/connections/list-usages")
    public void listUsages(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws IOException, DKUSecurityException {
        // Requires READ_CONF on the project. Only the values of the usages map are written, as a
        // JSON array, so the keys are dropped. The false flag is passed through as-is.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            writeJSON(resp, connectionUsagesService.listUsages(authCtx, projectKey, false).values());
        }
    }

    /**
     * Discovers the OAuth config for the given connection
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @param data connection
     */
    @AuditedCall({ "msgType", "admin-connection-discover-oauth-config" })
    @RequestMapping(value = "/api/admin/connections/discover-oauth-config", method = RequestMethod.POST)
    @ResponseBody
    public DSSConnection adminDiscoverOAuthConfig(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws IOException, URISyntaxException, DKUSecurityException {
        // Admins pass straight to the save check. Other users need
        // mayCreateAuthenticatedConnections and must appear as owner in the submitted connection
        // JSON. failIfCannotSaveConnection then runs for everyone.
        DSSAuthCtx liu;
        DSSConnection connection;
        try (Transaction t = transactionService.beginRead()) {
            liu = (DSSAuthCtx) authService.getMandatoryUser(req);
            connection = JSON.parse(data, DSSConnection.class);

            if (!permissionsService.isAdmin(liu)) {
                if (!liu.getPermissions().mayCreateAuthenticatedConnections()) {
                    throw new SecurityException("You do not have required privileges");
                }
                if (connection.owner == null || !connection.owner.equals(liu.getIdentifier())) {
                    throw new SecurityException("You do not have required privileges on this connection");
                }
            }
            connectionsService.failIfCannotSaveConnection(liu, connection);
        }

        // Discovery runs after the read transaction has closed and updates the parsed connection
        // in place, and that object is the response. A type without discovery support gets
        // IllegalArgumentException naming the connection and its type.
        if (connection instanceof ConnectionWithOAuth2ConfigDiscoverySupport) {
            var oauthConnection = (ConnectionWithOAuth2ConfigDiscoverySupport) connection;
            oauthConnection.discoverOAuthConfig(liu);
        } else {
            throw new IllegalArgumentException("Connection " + connection.name + "(" + connection.type
                    + ") doesn't support OAuth config discovery");
        }
        return connection;
    }

    /**
     * Register a new OAuth2 client based on the given DSS HTTPs endpoint
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     * @param data connection
     */
    @AuditedCall({ "msgType", "admin-connection-register-dynamic-oauth-client" })
    @RequestMapping(value = "/api/admin/connections/register-dynamic-oauth-client", method = RequestMethod.POST)
    @ResponseBody
    public OAuth2DCRHelper.OAuth2DCRInfo adminRegisterDynamicOAuthClient(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data, @RequestParam String dssExternalURL)
            throws IOException, DKUSecurityException {
        // Same access rules as discovery: admin, or a permitted owner named in the submitted JSON,
        // followed by the save check, all inside a read transaction.
        DSSAuthCtx liu;
        DSSConnection connection;
        try (Transaction t = transactionService.beginRead()) {
            liu = (DSSAuthCtx) authService.getMandatoryUser(req);
            connection = JSON.parse(data, DSSConnection.class);

            if (!permissionsService.isAdmin(liu)) {
                if (!liu.getPermissions().mayCreateAuthenticatedConnections()) {
                    throw new SecurityException("You do not have required privileges");
                }
                if (connection.owner == null || !connection.owner.equals(liu.getIdentifier())) {
                    throw new SecurityException("You do not have required privileges on this connection");
                }
            }
            connectionsService.failIfCannotSaveConnection(liu, connection);
        }

        if (connection instanceof ConnectionWithOAuth2DCRSupport) {
            var oauthConnection = (ConnectionWithOAuth2DCRSupport) connection;
            // The redirect URL is built from dssExternalURL by the credentials service, and
            // registerOAuth2Client's result is returned. Types without registration support get
            // IllegalArgumentException.
            var redirectURL = connectionCredentialsService.buildCallbackEndpoint(dssExternalURL);
            return oauthConnection.registerOAuth2Client(liu, redirectURL);
        }
        throw new IllegalArgumentException("Connection " + connection.name + "(" + connection.type
                + ") doesn't support OAuth DCR");
    }


    /* ************** HELPERS ************** */
    private <T extends DSSConnection> T parseConnection(String data, Class<T> expectedClass) {
        // Parses into the base DSSConnection type and then checks the runtime class. expectedClass
        // or any subclass of it passes; anything else fails with the expected class name and the
        // connection's type string.
        DSSConnection connection = JSON.parse(data, DSSConnection.class);

        // Use the appropriate connection type
        checkNotNull(connection, "Connection not specified");
        // This check runs before any user lookup in the test handlers, so a body of the wrong type
        // is rejected without authenticating.
        if (!expectedClass.isAssignableFrom(connection.getClass())) {
            throw ErrorContext.iaef("Expected %s type, got: %s", expectedClass.getName(), connection.getType());
        }
        return (T) connection;
    }

    /**
     * Uses its own read transaction, which closes on return, so callers run their tests outside
     * it. The steps are: resolve the user, name the connection, expand variables, then the save
     * check.
     */
    private AuthCtx authenticateAndPrepareConnection(HttpServletRequest req, DSSConnection connection) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // The placeholder is set before the save check, so that check sees a non-blank name. A
            // body with name "  " is tested as connection-being-tested.
            connection.name = StringUtils.isBlank(connection.name) ? "connection-being-tested"
                                                                           : connection.name;
            // Expansion mutates the object passed in, which is the same reference the caller
            // holds, so the test receives the expanded parameters.
            connection.expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(variablesService.getForGlobalAndUserLogin(authCtx));
            // The save check runs last, on the named and expanded connection. If it throws, the
            // caller never reaches the test call.
            connectionsService.failIfCannotSaveConnection(authCtx, connection);
            return authCtx;
        }
    }
}
