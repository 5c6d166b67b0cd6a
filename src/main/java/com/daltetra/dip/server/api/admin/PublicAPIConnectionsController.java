/*
 * Serves the admin connections API under /publicapi/admin/connections (list, get, create, update,
 * delete and HDFS ACL sync). It also serves non-admin routes under /publicapi/connections for
 * connection info, name lists and connection tests. Every admin route checks admin rights inside a
 * transaction before reading or changing connections. Writes use a RWTransaction from
 * beginWriteForAPI, take t.getUser() as the caller, and commit with a message before the response
 * is written. Stored connections are read through ConnectionsDAO, while create, update and delete
 * go through ConnectionsService.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsSynchronizer;
import com.daltetra.dip.exceptions.ConfValidators;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIConnectionsController extends PublicAPIControllerBase {
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private ConnectionsService connectionsService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private ConnectionsTestService connectionsTestService;

    @AuditedCall(value = {"msgType", "connections-list"})
    @RequestMapping(value="/publicapi/admin/connections", method=RequestMethod.GET)
    public void listConnections(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // The whole map from listUnsafe is written as JSON while the read transaction is still
            // open.
            Map<String, DSSConnection> ret = connectionsDAO.listUnsafe();
            writeJSON(resp, ret);
        }
    }

    @AuditedCall(value = {"msgType", "connection-get", "connectionName", "${connectionName}"})
    @RequestMapping(value="/publicapi/admin/connections/{connectionName:.+}", method=RequestMethod.GET)
    public void getConnection(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String connectionName) throws Exception {
        DSSConnection ret;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // No null check follows this lookup, unlike add and delete; the connection is written
            // only after the transaction has closed.
            ret = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
        }
        writeJSON(resp, ret);
    }

    @AuditInline
    @RequestMapping(value="/publicapi/admin/connections", method=RequestMethod.POST)
    public void addConnection(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Read as a raw JsonObject first, so required keys can be checked and params adjusted
        // before conversion to DSSConnection.
        JsonObject connectionObj = getRequestBodyAs(req, JsonObject.class);
        // name, type and params are each checked with checkNotJsonNull, which reports
        // ERR_CONNECTION_API_BAD_CONFIG with the quoted key name.
        ConfValidators.checkNotJsonNull(connectionObj.get("name"), ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG, "'name'");
        ConfValidators.checkNotJsonNull(connectionObj.get("type"), ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG, "'type'");
        ConfValidators.checkNotJsonNull(connectionObj.get("params"), ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG, "'params'");
        enforceBigQueryPartitionConsistencyIfNull(connectionObj);
        // Round-trips the adjusted JsonObject through JSON text, so any default injected into
        // params ends up in the DSSConnection.
        DSSConnection connection = JSON.parse(JSON.json(connectionObj), DSSConnection.class);

        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The admin check and the duplicate lookup use the transaction's user rather than a
            // getTicketOrKey context.
            permissionsService.checkAdmin(t.getUser());
            // An existing name is refused with MalformedRequestException; save receives true here
            // and false from updateConnection.
            if (connectionsDAO.getConnection(t.getUser(), connection.name) != null) {
                throw new DKUControllerBase.MalformedRequestException("Connection " + connection.name + " already exists.");
            } else {
                connectionsService.save(t.getUser(), connection, true);
                t.commit("Created connection " + connection.name);
            }
        }
        // Emitted only after the try block completes, so a failed check, duplicate or save
        // produces no connection-create event.
        auditTrailService.generic("connection-create")
                .with("connectionName", connection.name)
                .with("type", connection.getType())
                .emit();
        ResponseMessage ret = new ResponseMessage("Created connection " + connection.name);
        writeJSON(resp, ret);
    }

    /**
     * Adds forbidPartitionsWriteToNonPartitionedTable=true to the params of a BigQuery connection
     * when the caller left it out, and leaves an explicit true or false untouched. For example,
     * type "BigQuery" with params {} becomes params {"forbidPartitionsWriteToNonPartitionedTable":
     * true}, while any other type is unchanged. Errors such as params not being an object are
     * caught and only logged, so creation continues without the default.
     */
    private static void enforceBigQueryPartitionConsistencyIfNull(JsonObject connectionObj) {
        try {
            JsonObject params = connectionObj.get("params").getAsJsonObject();
            // The type comparison is exact and case-sensitive, so "bigquery" does not receive the
            // default.
            if (Objects.equals(connectionObj.get("type").getAsString(), "BigQuery") && !params.has("forbidPartitionsWriteToNonPartitionedTable")) {
                params.addProperty("forbidPartitionsWriteToNonPartitionedTable", true);
            }
        } catch (Exception e) {
            logger.info("Failed to enforce BigQuery Partition Consistency");
        }
    }

    @AuditedCall(value = {"msgType", "connection-save", "connectionName", "${connectionName}"})
    @RequestMapping(value="/publicapi/admin/connections/{connectionName:.+}", method=RequestMethod.PUT)
    public void updateConnection(HttpServletRequest req, HttpServletResponse resp, @PathVariable String connectionName) throws Exception {
        // Bound straight to DSSConnection, so update gets none of add's required-key checks or the
        // BigQuery default.
        DSSConnection connection = getRequestBodyAs(req, DSSConnection.class);
        // The body's name must equal the path name exactly (a null body name also fails), so a
        // connection cannot be renamed through this endpoint.
        if (!StringUtils.equals(connectionName, connection.name)) {
            throw new DKUControllerBase.MalformedRequestException("Connection name does not match requested URL");
        }

        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // The lookup result is discarded; the call serves as the existence step before save is
            // called with false.
            connectionsDAO.getMandatoryConnection(t.getUser(), connection.name);
            connectionsService.save(t.getUser(), connection, false);
            t.commit("Updated connection " + connectionName);
        }

        ResponseMessage ret = new ResponseMessage("Updated connection " + connectionName);
        writeJSON(resp, ret);
    }

    @AuditedCall(value = {"msgType", "connection-delete", "connectionName", "${connectionName}"})
    @RequestMapping(value="/publicapi/admin/connections/{connectionName:.+}", method=RequestMethod.DELETE)
    public void deleteConnection(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String connectionName) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // A missing name is reported as MalformedRequestException; note that delete takes the
            // name before the user, the reverse of save's argument order.
            if (connectionsDAO.getConnection(t.getUser(), connectionName) == null) {
                throw new DKUControllerBase.MalformedRequestException("Connection " + connectionName + " does not exist");
            } else {
                connectionsService.delete(connectionName, t.getUser());
                t.commit("Deleted connection " + connectionName);
            }
        }
        ResponseMessage ret = new ResponseMessage("Deleted connection " + connectionName);
        writeJSON(resp, ret);
    }

    @AuditedCall(value = {"msgType", "connection-sync-acls", "connectionName", "${connectionName}", "root", "${root}"})
    @RequestMapping(value="/publicapi/admin/connections/{connectionName}/sync", method=RequestMethod.POST)
    public void syncAcls(HttpServletRequest req, HttpServletResponse resp,
                          @PathVariable String connectionName,
                          @RequestParam(required = false, defaultValue="false") boolean root) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            if (connectionsDAO.getConnection(authCtx, connectionName) == null) {
                throw new DKUControllerBase.MalformedRequestException("Connection " + connectionName + " does not exist");
            } else {
                // A new synchronizer is built per request. When root is true it works on the
                // connection root, otherwise on the connection's datasets, and the value returned
                // by the chosen start method is written inside the read transaction.
                HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
                if (root) {
                    writeJSON(resp, sync.startSetPermissionsOnConnectionRoot(authCtx, connectionName));
                } else {
                    writeJSON(resp, sync.startSetPermissionsOnConnectionDatasets(authCtx, connectionName));
                }
            }
        }
    }

    @AuditedCall(value = {"msgType", "connection-get-info", "connectionName", "${connectionName}"})
    @RequestMapping(value="/publicapi/connections/{connectionName:.+}/info", method=RequestMethod.GET)
    @ResponseBody
    public CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo getConnectionInfo(HttpServletRequest req,
                                                    @PathVariable String connectionName,
                                                    @RequestParam(required=false) String contextualProjectKey) throws Exception {
        AuthCtx authCtx;
        // Only the auth lookup runs in the read transaction. The helper's _NT method runs after it
        // closes, without an admin check on this non-admin route, and receives null for
        // contextualProjectKey when the parameter is absent.
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        return (new CodeBasedRecipeDatasetInfoHelper()).getConnectionInfo_NT(authCtx, connectionName, contextualProjectKey);
    }

    @AuditedCall(value = {"msgType", "connections-list"})
    @RequestMapping(value="/publicapi/connections/get-names", method=RequestMethod.GET)
    public void listNames(HttpServletRequest req, HttpServletResponse resp, String type,
        @RequestParam(defaultValue="false", required=false) boolean checkAllowManagedFolders) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            List<String> ret = connectionsDAO.getConnectionNames(type, authCtx, checkAllowManagedFolders);
            writeJSON(resp, ret);
        }
    }

    @AuditedCall(value = {"msgType", "connection-test", "connectionName", "${connectionName}"})
    @RequestMapping(value="/publicapi/connections/{connectionName:.+}/test", method=RequestMethod.GET)
    @ResponseBody
    public ConnectionsTestService.ConnectionTestResult getConnectionTest(HttpServletRequest req,
                                                  @PathVariable String connectionName) throws Exception {
        AuthCtx authCtx;
        DSSConnection dssConnection;
        // The lookup and failIfCannotSaveConnection run in the read transaction, so a caller who
        // could not save this connection is rejected before any test. The test itself runs after
        // the transaction closes, on the connection object already fetched.
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            dssConnection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            connectionsService.failIfCannotSaveConnection(authCtx, dssConnection);
        }
        return connectionsTestService.test(authCtx, dssConnection);
    }
}
