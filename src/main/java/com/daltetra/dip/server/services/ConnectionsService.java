package com.daltetra.dip.server.services;

import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Saves and removes connections, in the thread's write transaction. Passwords are stored encrypted;
 * an update that gives no password keeps the stored one.
 */
@Service
public class ConnectionsService {
    static DKULogger logger = DKULogger.getLogger("dku.connections");
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.\\-]+");

    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private PasswordEncryptionService passwordEncryptionService;

    /** Fails unless the caller may change the connection: an admin, or its owner. */
    public void failIfCannotSaveConnection(AuthCtx authCtx, DSSConnection connection) throws DKUSecurityException {
        if (authCtx != null && authCtx.isAdmin()) return;
        String user = authCtx == null ? null : authCtx.getAssociatedDSSUser();
        if (user == null || !user.equals(connection.owner)) {
            throw new DKUSecurityException("You may not change connection " + connection.name);
        }
    }

    /** Creates (isNew) or updates the connection, after checking its settings. */
    public void save(AuthCtx authCtx, DSSConnection connection, boolean isNew) throws DKUSecurityException {
        if (connection.name == null || !NAME.matcher(connection.name).matches()) {
            throw ErrorContext.iaef("Invalid connection name '%s': use letters, digits, '_', '-' and '.'", connection.name);
        }
        connection.validate();
        DSSConnection existing = connectionsDAO.listUnsafe().get(connection.name);
        if (isNew && existing != null) throw ErrorContext.iaef("Connection %s already exists", connection.name);
        if (!isNew && existing == null) throw new NotFoundException("Connection does not exist: " + connection.name);
        if (!isNew && !existing.getType().equals(connection.getType())) {
            throw ErrorContext.iaef("Connection %s is of type %s, not %s", connection.name, existing.getType(), connection.getType());
        }
        if (isNew && connection.owner == null) connection.owner = authCtx.getAssociatedDSSUser();
        failIfCannotSaveConnection(authCtx, isNew ? connection : existing);
        if (connection instanceof AbstractSQLConnection sql) {
            if (sql.params.password == null && existing != null) {
                sql.params.password = ((AbstractSQLConnection) existing).params.password;
            }
            sql.params.password = passwordEncryptionService.encrypt(sql.params.password);
        }
        connectionsDAO.saveUnsafe(connection);
        logger.infoV("%s connection %s (%s) as %s", isNew ? "Created" : "Updated", connection.name, connection.getType(), authCtx);
    }

    public void delete(String name, AuthCtx authCtx) throws DKUSecurityException {
        failIfCannotSaveConnection(authCtx, connectionsDAO.getMandatoryConnection(authCtx, name));
        connectionsDAO.deleteUnsafe(name);
        logger.infoV("Deleted connection %s as %s", name, authCtx);
    }

    /** Fails with 404 if the connection does not exist, 403 if the caller may not use it. */
    public void checkUserForConnection(AuthCtx authCtx, String connectionName) throws DKUSecurityException {
        connectionsDAO.getMandatoryConnection(authCtx, connectionName);
    }

    private static final java.net.http.HttpClient icebergClient = java.net.http.HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(10)).build();

    /** GETs a path of the Iceberg REST catalog API and answers the JSON body. */
    private static com.google.gson.JsonObject icebergGet(com.daltetra.dip.connections.IcebergConnection connection, String path) throws java.io.IOException, InterruptedException {
        java.net.URI uri = java.net.URI.create(org.apache.commons.lang.StringUtils.removeEnd(connection.params.catalogUrl, "/") + "/v1/" + path);
        java.net.http.HttpResponse<String> r = icebergClient.send(java.net.http.HttpRequest.newBuilder(uri).timeout(java.time.Duration.ofSeconds(30)).GET().build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) throw new java.io.IOException("Iceberg catalog of connection " + connection.name + " answered HTTP " + r.statusCode() + " to " + path + ": " + r.body());
        return com.google.gson.JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /** The namespaces of the Iceberg catalog, levels joined by dots; no thread of its own. */
    public java.util.List<String> listIcebergNamespaces_noThread(com.daltetra.dip.connections.IcebergConnection connection, AuthCtx authCtx, String projectKey) throws java.io.IOException, InterruptedException {
        java.util.List<String> ret = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement ns : icebergGet(connection, "namespaces").getAsJsonArray("namespaces")) {
            java.util.List<String> levels = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement level : ns.getAsJsonArray()) levels.add(level.getAsString());
            ret.add(String.join(".", levels));
        }
        return ret;
    }

    /** The table names of a namespace (levels joined by dots) of the Iceberg catalog. */
    public java.util.List<String> listIcebergTables_noThread(com.daltetra.dip.connections.IcebergConnection connection, String namespace) throws java.io.IOException, InterruptedException {
        java.util.List<String> ret = new java.util.ArrayList<>();
        String encoded = java.net.URLEncoder.encode(namespace.replace(".", "\u001f"), java.nio.charset.StandardCharsets.UTF_8);
        for (com.google.gson.JsonElement id : icebergGet(connection, "namespaces/" + encoded + "/tables").getAsJsonArray("identifiers")) {
            ret.add(id.getAsJsonObject().get("name").getAsString());
        }
        return ret;
    }
}
