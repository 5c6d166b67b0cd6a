/*
 * Serves the public API steps for importing external tables into a project as datasets. These
 * steps list schemas, Iceberg namespaces, tables or ElasticSearch indices on a connection, build
 * import candidates from chosen object keys, and run the import. Every endpoint opens a read
 * transaction, resolves the caller from the request and requires WRITE_CONF on the project. Most
 * endpoints also fetch the named connection there and check its type and that the caller may use
 * it freely. The transaction then closes, and the listing or import runs with the caller context
 * and connection captured inside it.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.connections.ConnectionsImportService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("")
public class PublicAPIDatasetsTablesImportController extends PublicAPIControllerBase {

	@Autowired private PermissionsService permissionsService;
	@Autowired private MetaAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private ConnectionsService connectionsService;
    @Autowired private ConnectionsImportService importService;
    @Autowired private AuditTrailService auditTrailService;
	@Autowired private ConnectionsDAO connectionsDAO;
	@Autowired private MetastoreInspectionService metastoreInspectionService;
	
	/**
	 * Request body of prepare: the database object keys to turn into import candidates. The list
	 * starts out empty rather than null.
	 */
	static class ImportKeys {
		List<DatabaseObjectKey> keys = new ArrayList<>();
	}
	
	/**
	 * Writes the schemas of a connection as JSON. An ordinary SQL connection is listed without
	 * catalog information. A name that parses as a virtual connection is answered with the Hive
	 * databases of the Hadoop cluster chosen for the project.
	 */
	@AuditedCall({"msgType", "tables-import-prepare", "projectKey", "${projectKey}"})
    @RequestMapping(value="/publicapi/projects/{projectKey}/datasets/tables-import/actions/list-schemas", method=RequestMethod.GET)
    public void listSchemas(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
    		 @RequestParam String connectionName) throws Exception {
        AuthCtx authCtx = null;
        AbstractSQLConnection sqlConnection = null;
        // Parsed before the transaction opens. Null means an ordinary named connection, and only
        // in that case is a DSSConnection looked up and checked.
        ConnectionsDAO.VirtualConnectionId virtualConnectionId = ConnectionsDAO.parseVirtualConnection(connectionName);
        try(Transaction t = transactionService.beginRead()) {
        	authCtx = authService.getTicketOrKey(req);
        	permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            
            // For a virtual connection this block is skipped, so sqlConnection stays null and only
            // the else branch below runs.
            if (virtualConnectionId == null) {
            	DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionName);
            	// The checks run in order: existence, SQL type, then whether the caller may use
            	// the connection. Each failure throws before the cast, so the cast cannot fail.
            	if (connection == null) throw ErrorContext.iaef("Connection does not exist: %s", connectionName);
            	if (!(connection instanceof AbstractSQLConnection)) throw ErrorContext.iaef("Expected SQL connection type, got %s", connection.getType());
                if (!connection.isFreelyUsableBy(authCtx)) throw ErrorContext.iaef("Cannot use connection %s", connection.name);
                sqlConnection = (AbstractSQLConnection) connection;
            }
        }
		// Runs after the read transaction has closed, using only the authCtx and connection
		// captured inside it.
		if (virtualConnectionId == null) {
            writeJSON(resp, SQLUtils.listSchemasCatalogUnaware(sqlConnection.getConnectionData_NT(authCtx, projectKey), authCtx, projectKey));
		} else {
			// Cluster the project uses for Hadoop architecture; its id is passed to
			// listHiveDatabase together with the fixed "default" argument.
			String clusterId = new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP);
			writeJSON(resp, metastoreInspectionService.newInspector(authCtx, projectKey).listHiveDatabase(clusterId, "default", authCtx, projectKey));
		}
	}
	
	/**
	 * Iceberg-only counterpart of listSchemas. There is no virtual-connection branch, so the name
	 * must resolve to an IcebergConnection the caller may use freely, otherwise an error is
	 * thrown.
	 */
	@AuditedCall({"msgType", "tables-import-prepare", "projectKey", "${projectKey}"})
    @RequestMapping(value="/publicapi/projects/{projectKey}/datasets/tables-import/actions/list-namespaces", method=RequestMethod.GET)
    public void listNamespaces(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
    		 @RequestParam String connectionName) throws Exception {
        AuthCtx authCtx = null;
        IcebergConnection icebergConnection = null;
        try(Transaction t = transactionService.beginRead()) {
        	authCtx = authService.getTicketOrKey(req);
        	permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionName);
            if (connection == null) throw ErrorContext.iaef("Connection does not exist: %s", connectionName);
            if (!(connection instanceof IcebergConnection)) throw ErrorContext.iaef("Expected Iceberg connection type, got %s", connection.getType());
            if (!connection.isFreelyUsableBy(authCtx)) throw ErrorContext.iaef("Cannot use connection %s", connection.name);
            icebergConnection = (IcebergConnection) connection;

        }
		// The namespaces are listed after the read transaction has closed.
		writeJSON(resp, connectionsService.listIcebergNamespaces_noThread(icebergConnection, authCtx, projectKey));
	}
	
	/**
	 * Same checks and branching as listSchemas, but the result is a list of SQLSchema objects,
	 * which can carry a catalog as well as a schema name.
	 */
	@AuditedCall({"msgType", "tables-import-prepare", "projectKey", "${projectKey}"})
    @RequestMapping(value="/publicapi/projects/{projectKey}/datasets/tables-import/actions/list-schemas-with-catalog", method=RequestMethod.GET)
    public void listSchemasWithCatalog(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
    		 @RequestParam String connectionName) throws Exception {
        AuthCtx authCtx = null;
        AbstractSQLConnection sqlConnection = null;
        ConnectionsDAO.VirtualConnectionId virtualConnectionId = ConnectionsDAO.parseVirtualConnection(connectionName);
        try(Transaction t = transactionService.beginRead()) {
        	authCtx = authService.getTicketOrKey(req);
        	permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            
            if (virtualConnectionId == null) {
            	DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionName);
            	if (connection == null) throw ErrorContext.iaef("Connection does not exist: %s", connectionName);
            	if (!(connection instanceof AbstractSQLConnection)) throw ErrorContext.iaef("Expected SQL connection type, got %s", connection.getType());
                if (!connection.isFreelyUsableBy(authCtx)) throw ErrorContext.iaef("Cannot use connection %s", connection.name);
                sqlConnection = (AbstractSQLConnection) connection;
            }
        }
        
        List<SQLUtils.SQLSchema> schemas = null;
		if (virtualConnectionId == null) {
            schemas = SQLUtils.listSchemasWithCatalogs(sqlConnection.getConnectionData_NT(authCtx, projectKey), authCtx, projectKey);
		} else {
			// Each Hive database name is wrapped in an SQLSchema with null as its first argument,
			// so both branches write a list of the same type.
			schemas = new ArrayList<>();
			String clusterId = new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP);
			for (String database: metastoreInspectionService.newInspector(authCtx, projectKey).listHiveDatabase(clusterId, "default", authCtx, projectKey)) {
				schemas.add(new SQLUtils.SQLSchema(null, database));
			}
		}
		writeJSON(resp, schemas);
	}
	
    /**
     * Starts a table listing and writes what the import service returns. The connection kind
     * decides which optional parameters are used. An SQL connection uses catalogName and
     * schemaName, an Iceberg connection uses namespace, and the rest are ignored. A virtual
     * connection is listed from the metastore.
     */
    @AuditedCall({"msgType", "list-tables", "projectKey", "${projectKey}"})
    @RequestMapping(value="/publicapi/projects/{projectKey}/datasets/tables-import/actions/list-tables", method=RequestMethod.GET)
    public void listTables(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, 
    		@RequestParam String connectionName, 
    		@RequestParam(required=false) String catalogName,
    		@RequestParam(required=false) String schemaName,
    		@RequestParam(required=false) String namespace) throws Exception {
        AuthCtx authCtx = null;
        AbstractSQLConnection sqlConnection = null;
        IcebergConnection icebergConnection = null;
        ConnectionsDAO.VirtualConnectionId virtualConnectionId = ConnectionsDAO.parseVirtualConnection(connectionName);
        try(Transaction t = transactionService.beginRead()) { 
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

        	if (virtualConnectionId == null) {
	            DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionName);
	            if (connection == null) throw ErrorContext.iaef("Connection does not exist: %s", connectionName);
	            // Two connection types are accepted here, so the type test comes before the
	            // usability check, and any other type is rejected.
	            if (connection instanceof AbstractSQLConnection) {
	                sqlConnection = (AbstractSQLConnection) connection;
	            } else if (connection instanceof IcebergConnection) {
		            icebergConnection = (IcebergConnection) connection;
	            } else {
	            	throw ErrorContext.iaef("Expected SQL or Iceberg connection type, got %s", connection.getType());
	            }
	            if (!connection.isFreelyUsableBy(authCtx)) throw ErrorContext.iaef("Cannot use connection %s", connection.name);
        	}
        }
		// Exactly one branch applies. For an ordinary name the lookup either sets one of the two
		// connection variables or throws. When neither is set, virtualConnectionId must therefore
		// be non-null, and it goes to the metastore listing.
		if (sqlConnection != null) writeJSON(resp, importService.startListSQLTables(sqlConnection, catalogName, schemaName, authCtx, projectKey));
		else if (icebergConnection != null) writeJSON(resp, importService.startListIcebergTables(authCtx, projectKey, namespace, icebergConnection));
		else writeJSON(resp, importService.startListMetastoreTables(projectKey, authCtx, virtualConnectionId));
    }
    
    /**
     * Only ElasticSearch connections are accepted; there is no virtual-connection path. Whatever
     * the import service returns for the listing is written as JSON.
     */
    @AuditedCall({"msgType", "list-indices", "projectKey", "${projectKey}"})
    @RequestMapping(value="/publicapi/projects/{projectKey}/datasets/tables-import/actions/list-indices", method=RequestMethod.GET)
    public void listIndicesOrAliases(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, 
    		@RequestParam String connectionName) throws Exception {
        AuthCtx authCtx = null;
        ElasticSearchConnection elasticSearchConnection = null;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            
            DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionName);
            if (connection == null) throw ErrorContext.iaef("Connection does not exist: %s", connectionName);
            if (!(connection instanceof ElasticSearchConnection)) throw ErrorContext.iaef("Expected ElasticSearch connection type, got %s", connection.getType());
            if (!connection.isFreelyUsableBy(authCtx)) throw ErrorContext.iaef("Cannot use connection %s", connection.name);
            elasticSearchConnection = (ElasticSearchConnection) connection;
        }
    	writeJSON(resp, importService.startListElasticSearchIndices(elasticSearchConnection, authCtx));
    }
	
    /**
     * Builds import candidates from the posted object keys once the caller holds WRITE_CONF on the
     * project. The two arguments after the key list are passed as null.
     */
    @AuditedCall({"msgType", "tables-import-prepare", "projectKey", "${projectKey}"})
    @RequestMapping(value="/publicapi/projects/{projectKey}/datasets/tables-import/actions/prepare-from-keys", method=RequestMethod.POST)
    public void prepare(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
    	// The body is parsed before the caller is authenticated, so a malformed body fails before
    	// any permission check.
    	ImportKeys keys = getRequestBodyAs(req, ImportKeys.class);
        AuthCtx authCtx = null;
        try(Transaction t = transactionService.beginRead()) {
        	authCtx = authService.getTicketOrKey(req);
        	permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        writeJSON(resp, importService.startGetTableImportCandidatesFromKeys_NT(projectKey, keys.keys, null, null, authCtx));
    }

    /**
     * Takes a TableImportCandidates body and records one audit event per candidate. It then passes
     * the SQL, Hive, ElasticSearch and Iceberg lists to massImportCandidates in one call and
     * writes the returned FutureResponse as JSON. The audit events are emitted in the body rather
     * than through an AuditedCall message.
     */
    @AuditInline
    @RequestMapping(value="/publicapi/projects/{projectKey}/datasets/tables-import/actions/execute-from-candidates", method=RequestMethod.POST)
    public void execute(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
    	// Parsed before authentication, as in prepare.
    	ConnectionsImportService.TableImportCandidates candidates = getRequestBodyAs(req, ConnectionsImportService.TableImportCandidates.class);
        AuthCtx authCtx = null;
        try(Transaction t = transactionService.beginRead()) {
        	authCtx = authService.getTicketOrKey(req);
        	permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
    	
    	// Every audit event is emitted before the import is started, so the events are recorded
    	// even if massImportCandidates later throws. Each source kind has its own event type and
    	// field names.
    	for (HiveImportabilityChecker.HiveTableImportCandidate hiveCandidate : candidates.hiveImportCandidates) {
    		auditTrailService.generic("table-import-from-hive")
    		.with("projectKey", projectKey)
    		.with("datasetName", hiveCandidate.datasetName)
    		.with("hiveDatabaseName", hiveCandidate.databaseName)
    		.with("hiveTableName", hiveCandidate.table)
    		.emit();
    	}
    	for (ConnectionsImportService.SQLTableImportCandidate sqlCandidate : candidates.sqlImportCandidates) {
    		auditTrailService.generic("table-import-from-sql")
    		.with("projectKey", projectKey)
    		.with("datasetName", sqlCandidate.datasetName)
    		.with("sourceConnection", sqlCandidate.connectionName)
    		.with("tableSchema", sqlCandidate.schema)
    		.with("tableName", sqlCandidate.table)
    		.emit();
    	}
    	for (ConnectionsImportService.ElasticSearchIndexImportCandidate candidate : candidates.elasticSearchImportCandidates) {
    		auditTrailService.generic("table-import-from-elasticsearch")
    		.with("projectKey", projectKey)
    		.with("datasetName", candidate.datasetName)
    		.with("sourceConnection", candidate.connectionName)
    		.with("indexName", candidate.name)
    		.emit();
    	}
    	for (ConnectionsImportService.IcebergTableImportCandidate candidate : candidates.icebergImportCandidates) {
    		auditTrailService.generic("table-import-from-iceberg")
    		.with("projectKey", projectKey)
    		.with("datasetName", candidate.datasetName)
    		.with("sourceConnection", candidate.connectionName)
    		.with("tableSchema", candidate.schema)
    		.with("table", candidate.table)
    		.emit();
    	}
    	
        // The final argument is passed as null.
        FutureResponse<InfoMessage.InfoMessages> res =  importService.massImportCandidates(projectKey, 
				candidates.sqlImportCandidates, 
				candidates.hiveImportCandidates, 
				candidates.elasticSearchImportCandidates, 
				candidates.icebergImportCandidates,
				authCtx, null);
        writeJSON(resp, res);
    }

    static DKULogger logger = DKULogger.getLogger("dip.api.datasets");
}
