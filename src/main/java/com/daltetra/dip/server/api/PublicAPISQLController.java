/*
 * Runs ad hoc SQL-like queries over HTTP in three calls that share a query id. A POST checks which
 * target fields the request may set, turns them into a connection name, checks the caller's SQL
 * privilege and starts a streaming session whose info is returned as JSON. A GET then streams that
 * query's rows in a chosen format, and a second GET confirms the stream was read. Each call
 * authenticates the caller inside a read transaction, and the streaming service holds the session
 * state between calls, so the start call must come first.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils;
import com.daltetra.dip.server.services.SQLQueryStreamService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/sql")
public class PublicAPISQLController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private SQLQueryStreamService service;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Mutates queryRequest in place: connection is always overwritten with a resolvable name, and
     * for Hive-capable datasets database is filled in as well. Lookup and privilege check happen
     * inside the read transaction, but the query itself is started only after that transaction has
     * closed.
     */
    private void start_(HttpServletRequest req, HttpServletResponse resp, SQLQueryStreamService.SQLQueryRequest queryRequest) throws Exception {

        AbstractSQLConnection connection;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {

            authCtx = authService.getTicketOrKey(req);

            boolean hasConnection = !StringUtils.isBlank(queryRequest.connection);
            boolean hasDatabase = !StringUtils.isBlank(queryRequest.database);
            boolean hasDataset = !StringUtils.isBlank(queryRequest.datasetFullName);

            String dbType;

            // For "sql", database is rejected and exactly one of connection or dataset is
            // required. For hive, impala and spark, exactly one of connection, dataset or database
            // is required. For example, type "hive" with only database "sales" passes, while
            // connection plus database fails. Blankness is judged with isBlank, so whitespace-only
            // values count as absent.
            if (queryRequest.type.equalsIgnoreCase("sql")) {
                dbType = "sql";
                if (hasDatabase) {
                    throw new Exception("Specify dataset or connection for sql queries");
                } else if (hasConnection && hasDataset) {
                    throw new Exception("Only one of connection or dataset can be specified");
                } else if (!hasConnection && !hasDataset) {
                    throw new Exception("At least one of connection or dataset must be specified");
                }
            } else if (queryRequest.type.equalsIgnoreCase("hive")) {
                dbType = "hive-jdbc";
                if ((hasConnection && hasDataset) || (hasConnection && hasDatabase) || (hasDatabase && hasDataset)) {
                    throw new Exception("Only one of connection or dataset or database can be specified");
                } else if (!hasConnection && !hasDataset && !hasDatabase) {
                    throw new Exception("At least one of connection or dataset or database must be specified");
                }
            } else if (queryRequest.type.equalsIgnoreCase("impala")) {
                dbType = "impala-jdbc";
                if ((hasConnection && hasDataset) || (hasConnection && hasDatabase) || (hasDatabase && hasDataset)) {
                    throw new Exception("Only one of connection or dataset or database can be specified");
                } else if (!hasConnection && !hasDataset && !hasDatabase) {
                    throw new Exception("At least one of connection or dataset or database must be specified");
                }
            } else if (queryRequest.type.equalsIgnoreCase("spark")) {
                dbType = "spark-livy";
                if ((hasConnection && hasDataset) || (hasConnection && hasDatabase) || (hasDatabase && hasDataset)) {
                    throw new Exception("Only one of connection or dataset or database can be specified");
                } else if (!hasConnection && !hasDataset && !hasDatabase) {
                    throw new Exception("At least one of connection or dataset or database must be specified");
                }
            } else {
                throw new Exception("Unknown sql type '" + queryRequest.type + "', should be among {sql, hive, impala, spark}");
            }

            // Order of precedence is connection, then dataset, then database. The validation above
            // leaves at most one of them set for the branch to use.
            if (queryRequest.connection != null && queryRequest.connection.length() > 0) {
                // Plain "sql" connections are used by name as given. The other types are wrapped
                // as virtual names, so type "impala" with connection "c1" becomes
                // "@virtual(impala-jdbc):connection:c1".
                if (dbType.equals("hive-jdbc") || dbType.equals("impala-jdbc") || dbType.equals("spark-livy")) {
                    queryRequest.connection = "@virtual(" + dbType + "):connection:" + queryRequest.connection;
                }


            } else if (queryRequest.datasetFullName!= null && queryRequest.datasetFullName.length() > 0) {
                DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveFull(queryRequest.datasetFullName);
                SerializedDataset sd = datasetsDAO.getMandatory(datasetLoc);
                // For a Hive-capable dataset, the schema of its resolved Hive table becomes the
                // database. The connection then becomes "@virtual(<dbType>):<schema>", and a blank
                // schema is refused.
                if (DatasetInspector.canHiveTable(sd)) {
                    queryRequest.database = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(Dataset.fromSerialized(sd)).getSchemaNullIfBlank();
                    if (queryRequest.database == null) {
                        throw new Exception("The hive database is not configured on the connection of dataset " + sd.name);
                    }
                    queryRequest.connection = "@virtual(" + dbType + "):" + queryRequest.database;
                }  else if (sd.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
                    // SQL datasets reuse the connection named in their own params, without any
                    // virtual wrapping.
                    queryRequest.connection = sd.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).connection;
                } else {
                    throw new Exception("Dataset " + queryRequest.datasetFullName + " is neither of SQL nor HDFS type.");
                }
            } else {
                // Reached only with a database set, which validation allows just for hive, impala
                // and spark. For example, type "spark" with database "db1" gives
                // "@virtual(spark-livy):db1".
                queryRequest.connection = "@virtual(" + dbType + "):"  +queryRequest.database;
            }
            connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, queryRequest.connection, AbstractSQLConnection.class);
            permissionsService.checkSQLikePrivilege(authCtx, connection);
        }
        // The boolean flags, when non-null, override the enum read modes: true gives AS_STRING and
        // false gives AS_DATE. When a flag is null, the mode sent in the request is kept.
        AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode = queryRequest.datetimenotzReadMode;
        AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode = queryRequest.dateonlyReadMode;
        if (queryRequest.readTimestampWithoutTimezoneAsString != null) {
            datetimenotzReadMode = queryRequest.readTimestampWithoutTimezoneAsString ? AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING : AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE;
        }
        if (queryRequest.readDateAsString != null) {
            dateonlyReadMode = queryRequest.readDateAsString ? AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING : AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE;
        }
        // The returned session info carries the queryId that the client must pass to the stream
        // and finish-streaming calls.
        SQLQueryStreamService.SQLStreamingSessionInfo info = service.startStreamingSQLQuery(connection, queryRequest.query, queryRequest.preQueries, queryRequest.postQueries, queryRequest.extraConf, queryRequest.scriptSteps, queryRequest.scriptInputSchema, queryRequest.scriptOutputSchema, queryRequest.scriptReportLocation, authCtx, datetimenotzReadMode, dateonlyReadMode,queryRequest.projectKey);
        // The audit event records the resolved connection name, not the raw connection or dataset
        // the client sent.
        auditTrailService.generic("sql-query-started")
                .with("connection", connection.name)
                .with("query", queryRequest.query)
                .with("queryId", info.queryId).emit();

        writeJSON(resp, info);
    }

    @AuditInline
    @RequestMapping(value = "/queries/", method = RequestMethod.POST)
    public void startStreaming(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The JSON body is parsed into a SQLQueryRequest, and all validation and resolution are
        // left to start_.
        SQLQueryStreamService.SQLQueryRequest qreq = getRequestBodyAs(req, SQLQueryStreamService.SQLQueryRequest.class);
        start_(req, resp, qreq);
    }

    @AuditInline
    @RequestMapping(value = "/queries/{queryId}/stream", method = RequestMethod.GET)
    public void stream(HttpServletRequest req, HttpServletResponse resp, @PathVariable String queryId,
            @RequestParam(value = "format", defaultValue = "json") String format,
            @RequestParam(value = "formatParams", defaultValue = "") String formatParams) throws Exception {

        // The connection is looked up from the query id, so the privilege check below applies to
        // the connection the query was started on.
        DSSConnection connInfo = service.getConnection(queryId);
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkSQLikePrivilege(authCtx, connInfo);
        }
        auditTrailService.generic("sql-query-fetch").with("queryId", queryId).emit();
        // The format defaults to json with empty params. The format string and the params string
        // together become the format definition used for the streamed output.
        service.streamSQLQuery(resp, authCtx, queryId, DatasetReadAPIUtils.getFormatDef(format, DatasetReadAPIUtils.formatParamsFromString(formatParams)));
    }

    /*
     * Confirms the completion of the stream after reading
     */
    @AuditNotNeeded
    @RequestMapping(value = "/queries/{queryId}/finish-streaming", method = RequestMethod.GET)
    public void finishStreaming(HttpServletRequest req, HttpServletResponse resp, @PathVariable String queryId) throws Exception {
        // This call only authenticates the caller, and the returned context is not used
        // afterwards.
        try (Transaction t = transactionService.beginRead()) {
            authService.getTicketOrKey(req);
        }
        // The query id is passed to the service for verification, and the response is a bare 200
        // with no body.
        service.verifySQLQuery(queryId);
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    static DKULogger logger = DKULogger.getLogger("dip.api.sql");
}
