/*
 * Serves the public REST API for a project's streaming endpoints: listing, reading, deleting,
 * reading and replacing the schema, creating from a raw body or from a streaming connection,
 * modifying, and sampling kafka or httpsse endpoints. Handlers that take no body resolve the
 * caller's auth context from the request inside a read transaction and check project privileges
 * before touching the DAO. Handlers that change data first parse and validate the body, then
 * resolve auth and open a write transaction as that user, check WRITE_CONF, call the service and
 * commit with a message. The response is written only after the transaction block exits normally.
 * The two create handlers emit their own audit event after commit; the other handlers rely on the
 * AuditedCall annotation.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.StreamingConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Every route sits under the project key from the URL, and that key, not any key in a request
 * body, is the one passed to each privilege check.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/streamingendpoints")
public class PublicAPIStreamingEndpointsController extends PublicAPIControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;

    @Autowired private IPermissionsService permissionsService;

    /**
     * The service runs lifecycle operations (create, save, delete, sampling), while the DAO below
     * is used for direct lookups.
     */
    @Autowired private StreamingEndpointService streamingEndpointService;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;

    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private FlowGraphService flowGraphService;

    @Autowired private AuditTrailService auditTrailService;

    /**
     * Returns every endpoint of the project as one JSON array, gated by READ_CONF.
     */
    @AuditedCall({"msgType", "streamingendpoint-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method=RequestMethod.GET)
    public void listJobs(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Auth is resolved and checked before the DAO list call, so a caller without READ_CONF
        // gets an exception and no data.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            List<StreamingEndpoint> ret = streamingEndpointsDAO.list(projectKey);
            writeJSON(resp, ret);
        }
    }

    /**
     * The ":.+" pattern keeps Spring from treating a dotted id such as "a.b" as name plus file
     * extension, so the whole id reaches the handler.
     */
    @AuditedCall({"msgType", "streamingendpoint-get", "projectKey", "${projectKey}", "streamingEndpointId", "${streamingEndpointId}"})
    @RequestMapping(value = "/{streamingEndpointId:.+}", method=RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String streamingEndpointId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            writeJSON(resp, streamingEndpointsDAO.getMandatoryUnsafe(projectKey, streamingEndpointId));
        }
    }


    @AuditedCall({"msgType", "streamingendpoint-delete", "projectKey", "${projectKey}", "streamingEndpointId", "${streamingEndpointId}"})
    @RequestMapping(value = "/{streamingEndpointId:.+}", method=RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String streamingEndpointId) throws Exception {
        // Built before the transaction so the same text serves as the commit message and as the
        // response body.
        String commitMessage = "Deleted streaming endpoint " + projectKey + "." + streamingEndpointId;
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // If the privilege check, deletion or cache invalidation throws, commit is never reached
        // and the try-with-resources block closes the transaction uncommitted.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            streamingEndpointService.performDeletion(authCtx, projectKey, streamingEndpointId, null);
            // Drops the project's cached flow graph so later graph reads do not still show the
            // deleted endpoint.
            flowGraphService.invalidateCache(projectKey);
            t.commit(commitMessage);
        }
        // Written outside the transaction, so the client sees this message only after a successful
        // commit.
        this.writeMessage(resp, commitMessage);
    }

    /* SCHEMA GET / SET */

    @AuditedCall({"msgType", "streamingendpoint-read-schema", "projectKey", "${projectKey}", "streamingEndpointId", "${streamingEndpointId}"})
    @RequestMapping(value = "/{streamingEndpointId}/schema", method = RequestMethod.GET)
    public void getSchema(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String streamingEndpointId) throws Exception {
        // Declared outside the try so the read transaction can close before the response is
        // serialized.
        StreamingEndpoint se;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            se = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
        }
        // Only the schema part of the endpoint is returned, not its params or other settings.
        this.writeJSON(resp, se.schema);
    }

    @AuditedCall({"msgType", "streamingendpoint-save-schema", "projectKey", "${projectKey}", "streamingEndpointId", "${streamingEndpointId}"})
    @RequestMapping(value = "/{streamingEndpointId}/schema", method = RequestMethod.PUT)
    public void setSchema(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String streamingEndpointId) throws Exception {
        // Validation runs before authentication and any transaction; for example a body of
        // {"columns":[{"name":"a"}]} fails on the missing type without opening one.
        Schema schema = this.getRequestBodyAs(req, Schema.class);
        require(schema.getColumns() != null, "The columns[] array is mandatory");
        for(SchemaColumn col : schema.getColumns()) {
            require(col.getName() != null, "column name is missing");
            require(col.getType() != null, "column type is missing or invalid");
        }

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        String message = null;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            StreamingEndpoint se = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);

            // The incoming schema replaces the stored one whole, with no merge of columns, and is
            // flagged as user-modified.
            schema.userModified = true;
            se.schema = schema;
            this.streamingEndpointService.save(t, projectKey, se, false);
            message = "Saved streaming endpoint schema for " + se.getFullId();
            t.commit(message);
        }
        // Unlike delete and modify, this sends the message through writeJSON, so the client
        // receives a JSON string.
        this.writeJSON(resp, message);
    }

    @AuditInline
    @RequestMapping(value = "/", method=RequestMethod.POST)
    public void add(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        JsonObject seObject = this.getRequestBodyAs(req, JsonObject.class);
        // Both id and type must be present and non-blank; whitespace-only values such as "  " are
        // rejected by isNotBlank.
        require(seObject.has("id") && StringUtils.isNotBlank(seObject.get("id").getAsString()), "Required field 'id' is missing.");
        require(seObject.has("type") && StringUtils.isNotBlank(seObject.get("type").getAsString()), "Required field 'type' is missing.");

        // A body projectKey that is absent, JSON null or empty is replaced by the URL key; a
        // non-empty one must equal it, so body "B" against URL "A" is rejected.
        if (seObject.has("projectKey") && !seObject.get("projectKey").isJsonNull() && seObject.get("projectKey").getAsString().length() > 0) {
            require(seObject.get("projectKey").getAsString().equals(projectKey), "Streaming endpoint projectKey does not match the requested URL");
        } else {
            seObject.addProperty("projectKey", projectKey);
        }

        // Only presence and non-null are checked here; the content of params is left to the
        // service.
        require(seObject.has("params") && !seObject.get("params").isJsonNull(), "Required field 'params' is missing.");

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Parsed after the projectKey fix-up, so se.projectKey always equals the URL key by this
        // point.
        StreamingEndpoint se = JSON.parse(seObject, StreamingEndpoint.class);
        String commitMessage = "Created streaming endpoint " + se.id + " in " + se.projectKey;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            streamingEndpointService.create_T(authCtx, projectKey, se);
            t.commit(commitMessage);
        }
        // Emitted only after a successful commit, and records the type taken from the body
        // alongside project and id.
        auditTrailService.generic("streamingendpoint-create")
            .with("projectKey", se.projectKey)
            .with("streamingEndpointId", se.id)
            .with("type", se.type)
            .emit();
        this.writeJSON(resp, new ResponseMessageWithId(se.id, commitMessage));
    }


    /**
     * Request body shape for managed creation: the new endpoint id plus the settings handed to the
     * service.
     */
    private static class ManagedStreamingEndpointCreation {
        public String id;
        public StreamingEndpointService.StreamingEndpointCreationSettings creationSettings = new StreamingEndpointService.StreamingEndpointCreationSettings();
    }

    @AuditInline
    @RequestMapping(value = "/managed", method=RequestMethod.POST)
    public void addManaged(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        ManagedStreamingEndpointCreation creation = this.getRequestBodyAs(req, ManagedStreamingEndpointCreation.class);
        // Both the id and the connection id must be non-blank before any connection lookup or
        // transaction.
        require(StringUtils.isNotBlank(creation.id), "Required field 'id' is missing.");
        require(StringUtils.isNotBlank(creation.creationSettings.connectionId), "Required field 'creationSettings.connectionId' is missing.");

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The connection is fetched with the caller's auth in its own read transaction, so a wrong
        // connection type fails before any write transaction is opened.
        try (Transaction t = transactionService.beginRead()) {
            DSSConnection c = connectionsDAO.getMandatoryConnection(authCtx, creation.creationSettings.connectionId);
            if (!(c instanceof StreamingConnection)) {
                throw new IllegalArgumentException("Invalid connection type for streaming endpoints : " + c.getType());
            }
        }

        String commitMessage = "Created streaming endpoint " + creation.id + " in " + projectKey;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // This overload builds the endpoint from the id and creation settings instead of from
            // a parsed StreamingEndpoint.
            streamingEndpointService.create_T(authCtx, projectKey, creation.id, creation.creationSettings);
            t.commit(commitMessage);
        }

        // Unlike the raw create, no type is recorded, since the handler only has the id and
        // settings.
        auditTrailService.generic("streamingendpoint-create")
            .with("projectKey", projectKey)
            .with("streamingEndpointId", creation.id)
            .emit();
        this.writeJSON(resp, new ResponseMessageWithId(creation.id, commitMessage));
    }

    @AuditedCall({"msgType", "streamingendpoint-modify", "projectKey", "${projectKey}", "streamingEndpointId", "${streamingEndpointId}"})
    @RequestMapping(value = "/{streamingEndpointId:.+}", method=RequestMethod.PUT)
    public void modify(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String streamingEndpointId) throws Exception {
        // The body is taken as a full endpoint definition that replaces the stored one; only
        // params are carried over from the old version.
        StreamingEndpoint se = this.getRequestBodyAs(req, StreamingEndpoint.class);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        String commitMessage = "Modify streaming endpoint " + projectKey + "." + streamingEndpointId;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // Loaded both to fail early when the endpoint does not exist and to supply old params
            // below.
            StreamingEndpoint oldSe = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
            // Body projectKey and id may be empty or match the URL; for example body id "" with
            // URL "ep1" becomes "ep1", while body id "ep2" is rejected.
            require(StringUtils.isEmpty(se.projectKey) || se.projectKey.equals(projectKey), "Streaming endpoint projectKey does not match the requested URL");
            require(StringUtils.isEmpty(se.id) || se.id.equals(streamingEndpointId), "Streaming endpoint id does not match the requested URL");
            se.projectKey = projectKey;
            se.id = streamingEndpointId;
            // A null params field keeps the stored params; every other field comes from the body
            // as sent, even if omitted.
            if (se.getParams() == null) {
                se.setParams(oldSe.getParams());
            }
            streamingEndpointService.save(t, projectKey, se, false);
            t.commit(commitMessage);
        }
        this.writeMessage(resp, commitMessage);
    }

    /**
     * Defaults apply when the body leaves fields out: sample up to 10 records, wait up to 60
     * seconds, no storage type inference.
     */
    public static class StreamingEndpointTestSettings {
        public boolean inferStorageTypes;
        public int limit = 10;
        public int timeout = 60; // seconds
    }

    @AuditedCall({"msgType", "streamingendpoint-test", "projectKey", "${projectKey}", "streamingEndpointId", "${streamingEndpointId}"})
    @RequestMapping(value = "/{streamingEndpointId}/actions/testAndDetectSettings/kafka", method=RequestMethod.POST)
    public void testKafka(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,  @PathVariable String streamingEndpointId) throws Exception {
        StreamingEndpointTestSettings settings = getRequestBodyAs(req, StreamingEndpointTestSettings.class);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (Transaction t = transactionService.beginRead()) {
            // Sampling requires WRITE_CONF even though it runs in a read transaction and saves
            // nothing here.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            StreamingEndpoint se = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
            // The literal-first equals also rejects an endpoint whose type is null.
            if (!"kafka".equals(se.type)) {
                throw new IllegalArgumentException("Streaming endpoint is not a kafka endpoint (" + se.type + ")");
            }
            // Timeout is given in seconds and passed on in milliseconds, so the default 60 becomes
            // 60000.
            this.writeJSON(resp, streamingEndpointService.collectSample(authCtx, se, settings.limit, settings.timeout * 1000, settings.inferStorageTypes));
        }
    }

    @AuditedCall({"msgType", "streamingendpoint-test", "projectKey", "${projectKey}", "streamingEndpointId", "${streamingEndpointId}"})
    @RequestMapping(value = "/{streamingEndpointId}/actions/testAndDetectSettings/httpsse", method=RequestMethod.POST)
    public void testHttpSSE(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,  @PathVariable String streamingEndpointId) throws Exception {
        StreamingEndpointTestSettings settings = getRequestBodyAs(req, StreamingEndpointTestSettings.class);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            StreamingEndpoint se = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
            // Same flow as the kafka test, but only endpoints whose type is exactly "httpsse"
            // pass.
            if (!"httpsse".equals(se.type)) {
                throw new IllegalArgumentException("Streaming endpoint is not a HTTP SSE endpoint (" + se.type + ")");
            }
            this.writeJSON(resp, streamingEndpointService.collectSample(authCtx, se, settings.limit, settings.timeout * 1000, settings.inferStorageTypes));
        }
    }

    static DKULogger logger = DKULogger.getLogger("dip.api.streamingendpoints");
}
