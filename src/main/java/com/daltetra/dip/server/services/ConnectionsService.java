/*
 * Stores connections and answers questions about them. save and both delete methods check the
 * caller through failIfCannotSaveConnection before writing through ConnectionsDAO, and save
 * encrypts an SQL connection's password, carrying over the stored one when none is posted. The SQL
 * listing methods open the connection's own database and read its JDBC metadata. The Iceberg
 * listing methods call the catalog's REST API through one shared HTTP client.
 * getTableDatasetMapping walks every project the caller may read, looking for the datasets that
 * use a connection.
 */
package com.daltetra.dip.server.services;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Saves and removes connections, in the thread's write transaction. Passwords are stored encrypted;
 * an update that gives no password keeps the stored one.
 */
@Service
public class ConnectionsService {
    static DKULogger logger = DKULogger.getLogger("dku.connections");
    /**
     * Connection names must be one or more letters, digits, '_', '.' or '-': "my-conn.v2" passes,
     * while "my conn" and the empty name fail.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.\\-]+");

    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private PasswordEncryptionService passwordEncryptionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired @Lazy private IPermissionsService permissionsService;

    /** Fails unless the caller may change the connection: an admin, or its owner with the right to create authenticated connections. */
    public void failIfCannotSaveConnection(AuthCtx authCtx, DSSConnection connection) throws DKUSecurityException {
        // An admin passes whatever the owner. A null authCtx is not an admin, falls through to the
        // owner test, and fails there because it has no user.
        if (authCtx != null && authCtx.isAdmin()) return;
        String user = authCtx == null ? null : authCtx.getAssociatedDSSUser();
        // All three must hold for a non-admin: there is a user, that user owns the connection, and
        // the permissions allow authenticated connections. For example, user "ann" saving a
        // connection owned by "bob" fails even with that permission.
        if (user == null || !user.equals(connection.owner) || !authCtx.getPermissions().mayCreateAuthenticatedConnections()) {
            throw new DKUSecurityException("You may not change connection " + connection.name);
        }
    }

    /** Creates (isNew) or updates the connection, after checking its settings. */
    public void save(AuthCtx authCtx, DSSConnection connection, boolean isNew) throws DKUSecurityException {
        // The name is checked before validate and before any lookup, so a null or malformed name
        // never reaches the DAO map.
        if (connection.name == null || !NAME.matcher(connection.name).matches()) {
            throw ErrorContext.iaef("Invalid connection name '%s': use letters, digits, '_', '-' and '.'", connection.name);
        }
        connection.validate();
        // listUnsafe is keyed by connection name. Whether existing is null decides which of the
        // create or update checks below apply.
        DSSConnection existing = connectionsDAO.listUnsafe().get(connection.name);
        if (isNew && existing != null) throw ErrorContext.iaef("Connection %s already exists", connection.name);
        if (!isNew && existing == null) throw new NotFoundException("Connection does not exist: " + connection.name);
        // A change of type is refused, so an update never replaces one kind of connection with
        // another under the same name.
        if (!isNew && !existing.getType().equals(connection.getType())) {
            throw ErrorContext.iaef("Connection %s is of type %s, not %s", connection.name, existing.getType(), connection.getType());
        }
        // The owner is set before the permission check. Otherwise a new connection with no owner
        // would compare the caller's user with null and fail for every non-admin. Here authCtx is
        // dereferenced, so a new ownerless connection needs a non-null authCtx.
        if (isNew && connection.owner == null) connection.owner = authCtx.getAssociatedDSSUser();
        // On update the stored connection is checked, not the posted one. The owner that counts is
        // therefore the one already saved, whatever owner the request carries.
        failIfCannotSaveConnection(authCtx, isNew ? connection : existing);
        if (connection instanceof AbstractSQLConnection sql) {
            // A null password on update means keep the stored one. The stored value is copied in
            // before the encrypt call below.
            if (sql.params.password == null && existing != null) {
                sql.params.password = ((AbstractSQLConnection) existing).params.password;
            }
            sql.params.password = passwordEncryptionService.encrypt(sql.params.password);
        }
        connectionsDAO.saveUnsafe(connection);
        logger.infoV("%s connection %s (%s) as %s", isNew ? "Created" : "Updated", connection.name, connection.getType(), authCtx);
    }

    public void delete(String name, AuthCtx authCtx) throws DKUSecurityException {
        // getMandatoryConnection fails for an unknown name before anything is deleted. The
        // connection it returns supplies the owner for the permission check.
        failIfCannotSaveConnection(authCtx, connectionsDAO.getMandatoryConnection(authCtx, name));
        connectionsDAO.deleteUnsafe(name);
        logger.infoV("Deleted connection %s as %s", name, authCtx);
    }

    /** Fails with 404 if the connection does not exist, 403 if the caller may not use it. */
    public void checkUserForConnection(AuthCtx authCtx, String connectionName) throws DKUSecurityException {
        // The returned connection is dropped; only the checks made inside getMandatoryConnection
        // matter here.
        connectionsDAO.getMandatoryConnection(authCtx, connectionName);
    }

    /**
     * One client is shared by all Iceberg calls. Connecting may take 10 s, and each request in
     * icebergGet sets its own 30 s limit.
     */
    private static final java.net.http.HttpClient icebergClient = java.net.http.HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(10)).build();

    /** GETs a path of the Iceberg REST catalog API and answers the JSON body. */
    private static com.google.gson.JsonObject icebergGet(IcebergConnection connection, String path) throws java.io.IOException, InterruptedException {
        java.net.URI uri = java.net.URI.create(org.apache.commons.lang.StringUtils.removeEnd(connection.params.catalogUrl, "/") + "/v1/" + path);
        java.net.http.HttpResponse<String> r = icebergClient.send(java.net.http.HttpRequest.newBuilder(uri).timeout(java.time.Duration.ofSeconds(30)).GET().build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        // Any status other than exactly 200 is an error, with the response body kept in the
        // message; even a 204 fails.
        if (r.statusCode() != 200) throw new java.io.IOException("Iceberg catalog of connection " + connection.name + " answered HTTP " + r.statusCode() + " to " + path + ": " + r.body());
        // The body must be a JSON object; Gson throws if it is an array or a primitive.
        return com.google.gson.JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /** The namespaces of the Iceberg catalog, levels joined by dots; no thread of its own. */
    public java.util.List<String> listIcebergNamespaces_noThread(IcebergConnection connection, AuthCtx authCtx, String projectKey) throws java.io.IOException, InterruptedException {
        java.util.List<String> ret = new java.util.ArrayList<>();
        // Each namespace in the answer is an array of levels. For example, ["sales","eu"] becomes
        // "sales.eu".
        for (com.google.gson.JsonElement ns : icebergGet(connection, "namespaces").getAsJsonArray("namespaces")) {
            java.util.List<String> levels = new java.util.ArrayList<>();
            for (com.google.gson.JsonElement level : ns.getAsJsonArray()) levels.add(level.getAsString());
            ret.add(String.join(".", levels));
        }
        return ret;
    }

    /** The table names of a namespace (levels joined by dots) of the Iceberg catalog. */
    public java.util.List<String> listIcebergTables_noThread(IcebergConnection connection, String namespace) throws java.io.IOException, InterruptedException {
        java.util.List<String> ret = new java.util.ArrayList<>();
        // Dots become the 0x1F character before URL encoding, so "sales.eu" is sent as the single
        // path segment "sales%1Feu".
        String encoded = java.net.URLEncoder.encode(namespace.replace(".", "\u001f"), java.nio.charset.StandardCharsets.UTF_8);
        for (com.google.gson.JsonElement id : icebergGet(connection, "namespaces/" + encoded + "/tables").getAsJsonArray("identifiers")) {
            // Each identifier is an object, and only its name is kept, so the namespace part of
            // the identifier is dropped.
            ret.add(id.getAsJsonObject().get("name").getAsString());
        }
        return ret;
    }

    /** A table, its name quoted as the connection's SQL writes it. */
    public static class SQLTableWithQuotedName {
        public String catalog;
        public String schema;
        public String table;
        public String type;
        public String quotedName;

        public SQLTableWithQuotedName(String catalog, String schema, String table, String type, SQLDialect dialect) {
            this.catalog = catalog;
            this.schema = schema;
            this.table = table;
            this.type = type;
            // Blank catalog or schema parts are left out, and each kept part is quoted by the
            // dialect. For example, catalog "", schema "public" and table "orders" give
            // quoteIdentifier("public") + "." + quoteIdentifier("orders").
            List<String> parts = new ArrayList<>();
            if (StringUtils.isNotBlank(catalog)) parts.add(dialect.quoteIdentifier(catalog));
            if (StringUtils.isNotBlank(schema)) parts.add(dialect.quoteIdentifier(schema));
            parts.add(dialect.quoteIdentifier(table));
            this.quotedName = String.join(".", parts);
        }
    }

    /** A table that a dataset of a project reads. */
    public static class SQLTableWithQuotedNameAndDataset extends SQLTableWithQuotedName {
        public String datasetName;
        public boolean hasDataset;

        public SQLTableWithQuotedNameAndDataset(String catalog, String schema, String table, String datasetName, SQLDialect dialect, boolean hasDataset) {
            // The type is always "TABLE" for a dataset's table, and hasDataset is stored as given.
            super(catalog, schema, table, "TABLE", dialect);
            this.datasetName = datasetName;
            this.hasDataset = hasDataset;
        }
    }

    /** The tables whose fields are asked for. */
    public static class FieldsRequest {
        /**
         * The list starts empty, so a request without tables gives no fields and opens no
         * statement per table.
         */
        public List<SQLUtils.SQLTable> tables = new ArrayList<>();
    }

    /** The tables and views of an SQL connection, in the catalog and schema when given; out of a transaction. */
    public List<SQLTableWithQuotedName> listSQLTableForConnection(DSSConnection connection, AuthCtx authCtx, String projectKey, String catalog, String schema) throws SQLException {
        AbstractSQLConnection sql = asSQL(connection);
        List<SQLTableWithQuotedName> ret = new ArrayList<>();
        for (SQLUtils.SQLTable t : SQLUtils.listTables(sql.getConnectionData_NT(authCtx, projectKey), catalog, schema)) {
            // System schemas are hidden only when no schema is asked for. Naming one, such as
            // information_schema, lists its tables.
            if (schema == null && isSystemSchema(t.schema)) continue;
            ret.add(new SQLTableWithQuotedName(t.catalog, t.schema, t.table, t.type, sql.getDialect()));
        }
        return ret;
    }

    /** The columns of the tables, in table order then column order; out of a transaction. */
    public List<SQLUtils.SQLField> listSQLFields(DSSConnection connection, FieldsRequest request, AuthCtx authCtx, String projectKey) throws SQLException {
        AbstractSQLConnection sql = asSQL(connection);
        List<SQLUtils.SQLField> ret = new ArrayList<>();
        // One JDBC connection serves every requested table. It is closed when the loop ends or
        // throws.
        try (Connection c = sql.getConnectionData_NT(authCtx, projectKey).open()) {
            for (SQLUtils.SQLTable t : request.tables) {
                // Blank catalog or schema become null, which JDBC reads as "do not narrow by
                // this". The table name is a JDBC pattern, in which '_' matches any one character
                // and '%' any run of characters.
                try (ResultSet rs = c.getMetaData().getColumns(StringUtils.trimToNull(t.catalog), StringUtils.trimToNull(t.schema), t.table, "%")) {
                    while (rs.next()) {
                        // Because of that pattern matching, table "a_b" can also return columns of
                        // "axb"; only rows whose table name matches exactly are kept.
                        if (!t.table.equals(rs.getString("TABLE_NAME"))) continue;
                        // Catalog and schema come from the metadata row, and the table name comes
                        // from the request.
                        ret.add(new SQLUtils.SQLField(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), t.table,
                                rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME")));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * For each table of the connection that datasets read, the datasets ({@code PROJECTKEY.name}) of
     * the projects the caller reads; in the thread's transaction.
     */
    public Map<String, List<String>> getTableDatasetMapping(AuthCtx authCtx, String connectionName) throws DKUSecurityException {
        // The result is discarded; this call fails for an unknown connection or a disallowed
        // caller before any project is read.
        connectionsDAO.getMandatoryConnection(authCtx, connectionName);
        // The TreeMap keeps the table keys sorted in the answer.
        Map<String, List<String>> ret = new TreeMap<>();
        for (String projectKey : projectsService.listKeys()) {
            if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) continue;
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                // Only datasets whose params are an SQL config naming this connection count.
                if (!(sd.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig config) || !connectionName.equals(config.connection)) continue;
                AbstractSQLDatasetHandler.AbstractSQLConfig resolved = config.getResolved(projectKey);
                // The key is schema.table, or the bare table when there is no schema. For example,
                // schema "public" and table "orders" give "public.orders", and two datasets on
                // that table in project P give ["P.ds1","P.ds2"] under that key.
                String table = (resolved.schema == null ? "" : resolved.schema + ".") + resolved.table;
                ret.computeIfAbsent(table, k -> new ArrayList<>()).add(projectKey + "." + sd.name);
            }
        }
        return ret;
    }

    /** The connection as shown to whoever may see its settings: its password left out; null if there is none. */
    public DSSConnection getForDisplayUnsafe(String name) {
        DSSConnection c = connectionsDAO.getConnectionUnsafeUnexpanded(null, name);
        // A null from the DAO fails the instanceof test and is returned as is.
        if (c instanceof AbstractSQLConnection sql) sql.params.password = null;
        return c;
    }

    /** Deletes the connections, each as {@link #delete(String, AuthCtx)}. */
    public void delete(List<String> names, AuthCtx authCtx) throws DKUSecurityException {
        // Deletes run in list order and stop at the first failure. Names before it have already
        // gone through deleteUnsafe.
        for (String name : names) delete(name, authCtx);
    }

    private static AbstractSQLConnection asSQL(DSSConnection connection) {
        // For example, a connection of a non-SQL type is rejected here before any database or
        // catalog is opened.
        if (!(connection instanceof AbstractSQLConnection sql)) {
            throw ErrorContext.iaef("Connection %s of type %s is not an SQL connection", connection.name, connection.getType());
        }
        return sql;
    }

    private static boolean isSystemSchema(String schema) {
        // All names are compared ignoring case except the pg_ prefix, which matches only in
        // lowercase. A null schema is never a system schema.
        return schema != null && (schema.equalsIgnoreCase("information_schema") || schema.startsWith("pg_")
                || schema.equalsIgnoreCase("mysql") || schema.equalsIgnoreCase("performance_schema") || schema.equalsIgnoreCase("sys"));
    }
}
