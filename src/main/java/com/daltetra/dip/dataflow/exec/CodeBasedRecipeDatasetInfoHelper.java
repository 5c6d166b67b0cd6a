/*
 * Works out where a dataset's or connection's data is stored. getDatasetLocationInfo_NT reads the
 * dataset's "connection" param, asks getConnectionInfo_NT for that connection's location, and then
 * picks FS, SQL or Elasticsearch from which location fields came back. getConnectionInfo_NT loads
 * the connection by name inside a read transaction taken from Spring beans. It fills root for
 * filesystem and HDFS connections, or host, port, database and user for SQL ones, and expand puts
 * the project key into roots. No state is kept between calls; beans are fetched on every call.
 */
package com.daltetra.dip.dataflow.exec;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FilesystemConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;

/**
 * What code (recipes, notebooks) needs to know to reach the data of datasets and connections itself.
 */
public class CodeBasedRecipeDatasetInfoHelper {
    /** Where a connection's data is; never its secrets. Fields that do not apply to the type are left out. */
    public static class ConnectionLocationInfo {
        public String connectionName;
        public String connectionType;
        /** Files: the root folder, with {@code ${projectKey}} replaced when a project is given. */
        public String root;
        /** SQL: the server and database. */
        public String host;
        public Integer port;
        public String database;
        /**
         * Copied into a dataset's location only when withUser is true.
         */
        public String user;
    }

    /**
     * OTHER is the starting value, and it is also returned when nothing more specific matches.
     */
    public enum LocationInfoType { FS, SQL, ELASTICSEARCH, OTHER }

    /** Where a dataset's data is, by the kind of storage. */
    public static class LocationInfo {
        public LocationInfoType locationInfoType;
        /**
         * A LinkedHashMap keeps keys in insertion order: connectionName and connectionType first,
         * then the keys for the storage type.
         */
        public Map<String, Object> info = new LinkedHashMap<>();
    }

    /**
     * Where the dataset's data is: for files the connection, its root and the path in it; for SQL the
     * connection, database, schema and table; for Elasticsearch the index. The database user is given
     * only withUser. Opens its own read transaction; the caller must be allowed to use the connection.
     */
    public LocationInfo getDatasetLocationInfo_NT(AuthCtx authCtx, Dataset dataset, boolean withUser) throws DKUSecurityException {
        LocationInfo ret = new LocationInfo();
        ret.locationInfoType = LocationInfoType.OTHER;
        JsonElement connection = dataset.params.get("connection");
        // A missing "connection" param, or one that is an object or array, returns OTHER with an
        // empty info map.
        if (connection == null || !connection.isJsonPrimitive()) return ret;
        // dataset.projectKey is passed so that ${projectKey} in a files root is replaced for this
        // dataset's project.
        ConnectionLocationInfo ci = getConnectionInfo_NT(authCtx, connection.getAsString(), dataset.projectKey);
        ret.info.put("connectionName", ci.connectionName);
        ret.info.put("connectionType", ci.connectionType);
        // Order matters: root is set only for filesystem and HDFS connections, and host only for
        // SQL ones. A SQL connection whose host param is null falls through to the index check.
        if (ci.root != null) {
            ret.locationInfoType = LocationInfoType.FS;
            ret.info.put("root", ci.root);
            // A missing path param defaults to "/".
            ret.info.put("path", dataset.params.has("path") ? dataset.params.get("path").getAsString() : "/");
        } else if (ci.host != null) {
            ret.locationInfoType = LocationInfoType.SQL;
            // The whole params object is parsed as SQL config, only to read schema and table.
            AbstractSQLDatasetHandler.AbstractSQLConfig config = JSON.parse(dataset.params, AbstractSQLDatasetHandler.AbstractSQLConfig.class);
            ret.info.put("host", ci.host);
            ret.info.put("port", ci.port);
            ret.info.put("database", ci.database);
            // Without withUser the "user" key is absent, not null-valued.
            if (withUser) ret.info.put("user", ci.user);
            ret.info.put("schema", config.schema);
            // A null or blank table falls back to the dataset name, then ${projectKey} is
            // replaced. In project SALES, table "${projectKey}_orders" gives "SALES_orders", and a
            // blank table on dataset "orders" gives "orders".
            ret.info.put("table", StringUtils.defaultIfBlank(config.table, dataset.name).replace("${projectKey}", dataset.projectKey));
        } else if (dataset.params.has("index")) {
            ret.locationInfoType = LocationInfoType.ELASTICSEARCH;
            ret.info.put("index", dataset.params.get("index").getAsString());
        }
        return ret;
    }

    /** Opens its own read transaction; the caller must be allowed to use the connection. */
    public ConnectionLocationInfo getConnectionInfo_NT(AuthCtx authCtx, String connectionName, String contextualProjectKey) throws DKUSecurityException {
        DSSConnection c;
        // try-with-resources closes the transaction as soon as the connection is loaded. The
        // fields below are read from the loaded object after it closes.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            // The lookup runs under authCtx, and the DKUSecurityException this method declares
            // propagates to callers.
            c = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnection(authCtx, connectionName);
        }
        ConnectionLocationInfo ret = new ConnectionLocationInfo();
        ret.connectionName = c.name;
        ret.connectionType = c.getType();
        // The type tests run filesystem, then HDFS, then SQL. Any other connection type leaves
        // root and host null, so its dataset falls to the index check or stays OTHER.
        if (c instanceof FilesystemConnection fs) {
            ret.root = expand(fs.params.root, contextualProjectKey);
        } else if (c instanceof HDFSConnection hdfs) {
            ret.root = expand(hdfs.params.root, contextualProjectKey);
        } else if (c instanceof AbstractSQLConnection sql) {
            ret.host = sql.params.host;
            ret.port = sql.getPort();
            ret.database = sql.params.db;
            ret.user = sql.params.user;
        }
        return ret;
    }

    private static String expand(String path, String projectKey) {
        // A null projectKey leaves the path untouched. Otherwise every occurrence is replaced, so
        // "/data/${projectKey}/in" with P1 becomes "/data/P1/in".
        return projectKey == null ? path : path.replace("${projectKey}", projectKey);
    }
}
