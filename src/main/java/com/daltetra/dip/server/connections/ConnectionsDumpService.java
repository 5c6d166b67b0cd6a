/*
 * Scans SQL and Iceberg connections into per-connection JSON dumps of their tables and reads those
 * dumps back. scanConnectionsByName takes each connection's named lock, looks the connection up in
 * a short read transaction, lists its tables outside that transaction, then passes the dump to
 * dumpToFile. readConnectionDump and getScannedConnections read the same folder, mapping
 * connection names to file names through URL encoding and decoding. That folder on disk is the
 * only state shared between the methods. getConnectionLockName is public, so code elsewhere can
 * build the same lock name the scan uses.
 */
package com.daltetra.dip.server.connections;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.coremodel.ExternalTable;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.datasets.iceberg.IcebergUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Namespace;

/**
 * Scans connections (the tables of SQL databases over JDBC, the namespaces and tables of Iceberg
 * catalogs) into dumps, one JSON file per connection under {@code data-catalog/connections-dumps/}
 * of the data directory. A connection is scanned once it has a dump.
 */
@Service
public class ConnectionsDumpService {
    private static final DKULogger logger = DKULogger.getLogger("dku.connections.dump");

    @Autowired private TransactionService transactionService;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private ConnectionsService connectionsService;

    public static class ConnectionDump {
        public String connectionName;
        public long scanDate;
        public List<ExternalTable> tables = new ArrayList<>();
    }

    /**
     * The scan in scanConnectionsByName acquires a lock of this name, so any other holder of the
     * same name is kept out while a connection is being scanned and written.
     */
    public static String getConnectionLockName(String connectionName) {
        return "connection-dump-" + connectionName;
    }

    private static File folder() {
        return new File(DKUApp.getBaseFolderF(), "data-catalog/connections-dumps");
    }

    /**
     * URL-encoding turns any connection name into a single file name; a "/" becomes "%2F", so
     * "a/b" maps to "a%2Fb.json" and stays directly inside the folder.
     */
    private static File dumpFile(String connectionName) {
        return new File(folder(), URLEncoder.encode(connectionName, StandardCharsets.UTF_8) + ".json");
    }

    /** The names of the connections that have a dump. */
    public Set<String> getScannedConnections() {
        Set<String> ret = new HashSet<>();
        // A folder that was never created lists as null, which yields an empty set rather than an
        // error.
        String[] names = folder().list();
        if (names == null) return ret;
        for (String n : names) {
            // Removing the last 5 characters strips ".json" before decoding, so "a%2Fb.json" gives
            // back "a/b"; leftover "x.json.tmp" files do not end in ".json" and are skipped.
            if (n.endsWith(".json")) ret.add(URLDecoder.decode(n.substring(0, n.length() - 5), StandardCharsets.UTF_8));
        }
        return ret;
    }

    /** The connection's dump; fails if it has none. */
    public ConnectionDump readConnectionDump(String connectionName) throws IOException {
        File f = dumpFile(connectionName);
        if (!f.isFile()) throw new IOException("Connection " + connectionName + " was not scanned");
        // The whole file is read into memory and parsed at once, so a large dump costs its full
        // size in memory for every read.
        return JSON.parse(Files.readString(f.toPath(), StandardCharsets.UTF_8), ConnectionDump.class);
    }

    public Iterable<ExternalTable> iterateDump(String connectionName) throws IOException {
        return readConnectionDump(connectionName).tables;
    }

    public void dumpToFile(ConnectionDump dump, String connectionName) throws IOException {
        File f = dumpFile(connectionName);
        f.getParentFile().mkdirs();
        // The dump is written to a side file first, so a write that fails part-way leaves the
        // previous dump untouched.
        File tmp = new File(f.getPath() + ".tmp");
        Files.writeString(tmp.toPath(), JSON.json(dump), StandardCharsets.UTF_8);
        // REPLACE_EXISTING lets a rescan overwrite the earlier dump of the same connection.
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Scans each connection into its dump, under the connection's lock. A connection that fails keeps
     * its former dump, if any; the failure is in its messages.
     */
    public Map<String, InfoMessages> scanConnectionsByName(Collection<String> connectionNames, AuthCtx authCtx) {
        Map<String, InfoMessages> ret = new HashMap<>();
        // A name that appears twice is scanned twice, and the second InfoMessages replaces the
        // first in the map.
        for (String name : connectionNames) {
            InfoMessages messages = new InfoMessages();
            // The messages are stored before the scan, so every name gets an entry: empty on
            // success, holding the fatal message on failure.
            ret.put(name, messages);
            // The lock is held through lookup, listing and the file write, so two scans of one
            // connection never interleave their writes.
            try (AutoCloseableLock lock = NamedLock.acquire(getConnectionLockName(name))) {
                DSSConnection connection;
                // The read transaction covers only the lookup and is closed before the slow
                // listing that follows.
                try (Transaction t = transactionService.beginRead()) {
                    connection = connectionsDAO.getConnection(authCtx, name);
                }
                ConnectionDump dump = new ConnectionDump();
                dump.connectionName = name;
                dump.scanDate = System.currentTimeMillis();
                if (connection instanceof AbstractSQLConnection sql) {
                    // The JDBC connection is opened for this scan alone and closed by
                    // try-with-resources, even when retrieveTables throws.
                    try (Connection c = sql.getConnectionData_NT(authCtx, null).open()) {
                        dump.tables = new SQLDatabaseMetadataRetriever(name, sql.getType()).retrieveTables(c);
                    }
                } else if (connection instanceof IcebergConnection iceberg) {
                    for (String ns : connectionsService.listIcebergNamespaces_noThread(iceberg, authCtx, null)) {
                        // Namespace names arrive dot-joined, so "db.sales" is split into levels
                        // ["db", "sales"] and re-joined in the quoted form that goes into the key.
                        String quotedNs = new IcebergUtils().namespaceToQuotedString(Namespace.of(ns.split("\\.")));
                        for (String table : connectionsService.listIcebergTables_noThread(iceberg, ns)) {
                            ExternalTable t = new ExternalTable();
                            // Iceberg keys carry no catalog, and the quoted namespace takes the
                            // schema position of the key.
                            t.key = new DatabaseObjectKey(name, null, quotedNs, table);
                            t.type = "TABLE";
                            t.connectionType = iceberg.getType();
                            dump.tables.add(t);
                        }
                    }
                } else {
                    // This exception falls into the catch below like any other failure, so an
                    // unsupported connection type becomes a fatal message instead of aborting the
                    // loop.
                    throw new IllegalArgumentException("Connection " + name + " is neither an SQL nor an Iceberg connection");
                }
                dumpToFile(dump, name);
                logger.infoV("Scanned connection %s: %d tables", name, dump.tables.size());
            } catch (Exception e) {
                logger.error("Failed to scan connection " + name, e);
                messages.addMessage(InfoMessage.fatal("Scan", "Failed to scan connection " + name + ": " + ExceptionUtils.getMessageWithCauses(e)));
            }
        }
        return ret;
    }
}
