/*
 * Serves HTTP endpoints for one table held in an external database connection: a summary of the
 * indexed table with its related projects cut down to what the caller can read, its stored
 * descriptive metadata, a save that stores that metadata and pushes comments back to the database,
 * and a live row sample. Each handler first resolves the caller and checks access to the
 * connection inside a short read transaction, then does its lookups or queries after that
 * transaction has closed. Saving stores the metadata first, then runs the inner future thread
 * through the future service and waits for it. That thread writes SQL comments and publishes an
 * update event. Results are written as JSON straight onto the servlet response.
 */
package com.daltetra.dip.server.services.catalog.external;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.ExternalTable;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.impl.ExternalCatalogInternalDB;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.queries.LimitedTo200QueryExecutor;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.SQLCommentService;
import com.daltetra.dip.server.notifications.backend.ExternalTableUpdatedEvent;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ExternalTableController extends DIPInternalControllerBase {

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    ExternalCatalogInternalDB externalTableDAO;
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ConnectionsService connectionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ExternalDataCatalogService catalogService;

    @Autowired
    private SQLCommentService sqlCommentService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private PubSubService pubSubService;

    @AuditedCall(value={"msgType", "external-table-get-summary", "connection", "${connection}", "catalog", "${catalog}", "schema", "${schema}", "table", "${table}"})
    @RequestMapping("/api/external-table/get-summary")
    public void getSummary(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String connection,
            @RequestParam(required=false) String catalog,
            @RequestParam(required=false) String schema,
            @RequestParam String table) throws Exception {
        // Filled inside the read transaction and used after it closes to filter the related
        // projects.
        Set<String> readableProjects;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Check that user is allowed on connection
            connectionsService.checkUserForConnection(authCtx, connection);
            readableProjects = getAllowedProjects(authCtx);
        }

        // The summary comes from the search index, not the live database; zero hits ends the
        // request with a NotFoundException.
        LuceneResponseWrapper indexedExternalTable = catalogService.getExternalTable(connection, catalog, schema, table);
        if (indexedExternalTable.totalHits.value == 0) {
            throw new NotFoundException("Unknown table");
        }
        // Only the first hit's source map is used, and any further hits are ignored.
        Map<String, Object> source = indexedExternalTable.hits.get(0)._source;

        // "rawTable" is serialised back to JSON and parsed again, which turns the generic map into
        // the typed ExternalTable model.
        ExternalTable externalTable = JSON.parse(JSON.json(source.get("rawTable")), ExternalTable.class);
        ExternalCatalogInternalDB.ExternalTableDSSMetadata dssMetadata = externalTableDAO.getDSSMetadata(externalTable.key);
        // When a record exists in the internal store, its description and tags replace the indexed
        // values; otherwise the indexed values are kept.
        if (dssMetadata != null) {
            externalTable.description = dssMetadata.description;
            externalTable.tags = dssMetadata.tags;
        }

        ExternalTableSummary.DSSItemsResponse itemsResp = JSON.parse(JSON.json(source.get("rawRelatedItems")), ExternalTableSummary.DSSItemsResponse.class);

        // "users" is optional in the indexed document, and a missing key gives an immutable empty
        // list.
        List<PublicUser> publicUsers = source.containsKey("users") ? JSON.parse(JSON.json(source.get("users")), new TypeToken<List<PublicUser>>() {}) : List.of();

        // Removes each related project whose key is not readable: with readable keys {A, B} and
        // projects [A, C], only A is returned. Removing through the iterator edits the list in
        // place without a ConcurrentModificationException.
        ListIterator<ExternalTableSummary.DSSItemsProject> it = itemsResp.projects.listIterator();
        while (it.hasNext()) {
            ExternalTableSummary.DSSItemsProject p = it.next();
            if (!readableProjects.contains(p.key)) {
                it.remove();
            }
        }

        ExternalTableSummary result = new ExternalTableSummary(externalTable, publicUsers, itemsResp);

        writeJSONString(resp, JSON.json(result));
    }

    /**
     * Tests READ_CONF on every key returned by the projects service, so there is one permission
     * check per project, and the result is empty when none pass.
     */
    private Set<String> getAllowedProjects(AuthCtx user) throws DKUSecurityException, IOException {
        Set<String> allowedProjects = new HashSet<>();
        for (String projectKey : projectsService.listKeys()) {
            if (permissionsService.hasProjectPrivilege(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                allowedProjects.add(projectKey);
            }
        }
        return allowedProjects;
    }

    @AuditedCall(value={"msgType", "external-table-get-metadata", "connection", "${connection}", "catalog", "${catalog}", "schema", "${schema}", "table", "${table}"})
    @RequestMapping("/api/external-table/get-metadata")
    public void getMetadata(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String connection,
            @RequestParam(required=false) String catalog,
            @RequestParam(required=false) String schema,
            @RequestParam String table) throws Exception {
        // Only the access check needs the transaction, and the metadata key is built from the raw
        // request parameters.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            connectionsService.checkUserForConnection(authCtx, connection);
        }
        DatabaseObjectKey key = new DatabaseObjectKey(connection, catalog, schema, table);
        ExternalCatalogInternalDB.ExternalTableDSSMetadata dssMetadata = externalTableDAO.getDSSMetadata(key);
        // When nothing is stored, a default object is returned, so the client always gets a JSON
        // object rather than null.
        if (dssMetadata == null) {
            dssMetadata = new ExternalCatalogInternalDB.ExternalTableDSSMetadata();
        }
        writeJSON(resp, dssMetadata);
    }

    /**
     * A non-static inner class, so compute can reach the controller's sqlCommentService and
     * pubSubService. It returns the info messages gathered while writing comments.
     */
    public class PushDescriptionsToTableAndRefreshIndexFutureThread  extends SimpleFutureThread<InfoMessage.InfoMessages> {
        private final DatabaseObjectKey tableKey;
        private final String tableRemarks;
        private final SchemaColumn updatedColumn;
        private final DSSConnection connection;
        private final String metadataDescription;

        /**
         * A null tableRemarks or updatedColumn means that part is not written to the database.
         */
        public PushDescriptionsToTableAndRefreshIndexFutureThread(AuthCtx authCtx, DSSConnection conn, DatabaseObjectKey tableKey, String tableRemarks, SchemaColumn updatedColumn, String metadataDescription) {
            super(authCtx);
            this.tableKey = tableKey;
            this.tableRemarks = tableRemarks;
            this.updatedColumn = updatedColumn;
            this.connection = conn;
            this.metadataDescription = metadataDescription;
        }

        @Override
        protected InfoMessage.InfoMessages compute() throws Exception {
            // Both comment writes report into this one collection, which becomes the future's
            // result.
            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            if (tableRemarks != null) {
                sqlCommentService.addCommentToExternalTable(owner, tableKey, tableRemarks, messages);
            }
            if (updatedColumn != null) {
                sqlCommentService.writeColumnCommentToExternalTable(owner, tableKey, updatedColumn, messages);
            }

            // The event fires when any of the three values is set, including when only the
            // metadata description changed, so subscribers also learn of edits that touched no
            // database comment.
            if (tableRemarks != null || updatedColumn != null || metadataDescription != null) {
                pubSubService.publish(new ExternalTableUpdatedEvent(connection, tableKey, updatedColumn, metadataDescription, tableRemarks));
            }

            return messages;
        }

        /**
         * Gives the job a fixed identifier and label for the future service.
         */
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("push-column-and-table-descriptions-to-table", "Push column and table descriptions to table");
        }
    }

    @AuditedCall(value={"msgType", "external-table-save-metadata", "connection", "${connection}", "catalog", "${catalog}", "schema", "${schema}", "table", "${table}"})
    @RequestMapping("/api/external-table/save-metadata")
    public void save(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String connection,
            @RequestParam(required=false) String catalog,
            @RequestParam(required=false) String schema,
            @RequestParam String table,
            @RequestParam String dssMetadata,
            @RequestParam(required=false) String updatedColumnData,
            @RequestParam(required=false) String tableRemarks
            ) throws Exception {
        // liu and conn are set inside the read transaction and used after it closes.
        AuthCtx liu;
        DSSConnection conn;
        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            connectionsService.checkUserForConnection(liu, connection);
            // The connection object is fetched only after the access check passes and is passed to
            // the future thread for the update event.
            conn = connectionsDAO.getConnection(liu, connection);
        }
        // Stays null when no column data is sent, so compute skips the column comment.
        SchemaColumn updatedColumn = null;
        if (updatedColumnData != null) {
            updatedColumn = JSON.parse(updatedColumnData, SchemaColumn.class);
        }
        DatabaseObjectKey dok = new DatabaseObjectKey(connection, catalog, schema, table);

        // The metadata is stored before the future runs, and this method does not roll it back if
        // the comment push fails.
        ExternalCatalogInternalDB.ExternalTableDSSMetadata mdObj = JSON.parse(dssMetadata, ExternalCatalogInternalDB.ExternalTableDSSMetadata.class);
        externalTableDAO.updateDSSMetadata(dok, mdObj);
        // runAndWait holds the request until the thread finishes, and the TypeToken gives the
        // FutureResponse carrying the InfoMessages its generic type for the response.
        writeJSON(resp, futureService.runAndWait(new PushDescriptionsToTableAndRefreshIndexFutureThread(liu, conn, dok, tableRemarks, updatedColumn, mdObj.description), new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {}));
    }

    @AuditedCall(value={"msgType", "external-table-preview", "connection", "${connection}", "catalog", "${catalog}", "schema", "${schema}", "table", "${table}"})
    @RequestMapping({"/api/external-table/preview"})
    public void testExternalTable(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String connection,
            @RequestParam(required=false) String catalog,
            @RequestParam(required=false) String schema,
            @RequestParam String table,
            @RequestParam(value="maxSamples", defaultValue="15", required=false) int maxSamples) throws Exception {
        AuthCtx liu;

        try(Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            // Check that user is allowed on connection
            connectionsService.checkUserForConnection(liu, connection);
        }
        // The connection data is read here only to get the SQL dialect used to build the sample
        // query.
        SQLConnectionProvider.SQLConnectionData connectionData = SQLConnectionProvider.getConnectionData_NT(liu, null, connection);
        // Unlike the summary, this queries the live database, asking for maxSamples rows, which
        // defaults to 15 when the parameter is absent.
        QueryRunResult exec = LimitedTo200QueryExecutor.queryTableSample(connectionData.getDialect(), connection, catalog, schema, table, maxSamples, liu, null);
        writeJSON(resp, exec);
    }
}
