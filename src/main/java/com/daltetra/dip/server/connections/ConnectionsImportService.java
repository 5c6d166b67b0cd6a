/*
 * Lists what connections hold, turns chosen keys into import candidates, and creates datasets from
 * those candidates, each step running as a future. Every public method checks what it can on the
 * caller's thread first, such as connection lookups, connection data and existing dataset names,
 * and then passes a lambda through start, which wraps it in a SimpleFutureThread. The listing
 * methods return tables in SQLUtils.SQLTable form, or index and alias names for Elasticsearch. The
 * candidates from startGetTableImportCandidatesFromKeys_NT carry the dataset names and SQL columns
 * that massImportCandidates later consumes. In massImportCandidates, datasets are prepared one by
 * one, so a bad candidate only adds an error message, and all datasets are then created under one
 * write transaction and one commit.
 */
package com.daltetra.dip.server.connections;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * Lists what connections hold (SQL tables, Iceberg tables, Hive tables, Elasticsearch indices),
 * turns chosen ones into import candidates (a dataset name and, for SQL tables, the columns read
 * from the database), and creates the datasets of the candidates. Each runs as a future.
 */
@Service
public class ConnectionsImportService {
    static DKULogger logger = DKULogger.getLogger("dku.connections.import");
    /**
     * One client is shared by all Elasticsearch listings; it limits connecting to 10 seconds, and
     * each request adds its own 30-second limit.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Autowired private FutureService futureService;
    @Autowired private TransactionService transactionService;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private ConnectionsService connectionsService;
    @Autowired private MetastoreInspectionService metastoreInspectionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private DatasetSaveService datasetSaveService;

    /** An SQL table to import as the dataset datasetName, with the columns read from the database. */
    public static class SQLTableImportCandidate {
        public String datasetName;
        public String connectionName;
        public String catalog;
        public String schema;
        public String table;
        public Schema datasetSchema;
    }

    /** An Elasticsearch index (or alias) to import as the dataset datasetName. */
    public static class ElasticSearchIndexImportCandidate {
        public String datasetName;
        public String connectionName;
        public String name;
    }

    /** A table of an Iceberg namespace (schema) to import as the dataset datasetName. */
    public static class IcebergTableImportCandidate {
        public String datasetName;
        public String connectionName;
        public String schema;
        public String table;
    }

    public static class TableImportCandidates {
        public List<SQLTableImportCandidate> sqlImportCandidates = new ArrayList<>();
        public List<HiveImportabilityChecker.HiveTableImportCandidate> hiveImportCandidates = new ArrayList<>();
        public List<ElasticSearchIndexImportCandidate> elasticSearchImportCandidates = new ArrayList<>();
        public List<IcebergTableImportCandidate> icebergImportCandidates = new ArrayList<>();
    }

    /** The indices and the aliases of an Elasticsearch cluster. */
    public static class ElasticSearchIndicesAndAliases {
        public List<String> indices = new ArrayList<>();
        public List<String> aliases = new ArrayList<>();
    }

    /**
     * Every future of this class goes through here; work runs inside compute(), and action and
     * displayName make up the payload the future service shows for it.
     */
    private <T> FutureResponse<T> start(AuthCtx authCtx, String action, String displayName, TypeToken<FutureResponse<T>> type, ThrowingSupplier<T> work) throws InterruptedException {
        return futureService.runFuture(new SimpleFutureThread<T>(authCtx) {
            @Override
            protected T compute() throws Exception {
                return work.get();
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple(action, displayName);
            }
        }, 0, type);
    }

    /**
     * Lets the lambdas throw checked exceptions such as IOException, which compute() passes on to
     * the future.
     */
    interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    public FutureResponse<List<SQLUtils.SQLTable>> startListSQLTables(AbstractSQLConnection connection, String catalogName, String schemaName,
                                                                       AuthCtx authCtx, String projectKey) throws InterruptedException {
        // The connection data is resolved before the future starts, so the lambda only captures
        // the result and does no lookup on the future's thread.
        AbstractSQLConnection.ConnectionData cd = connection.getConnectionData_NT(authCtx, projectKey);
        return start(authCtx, "listSQLTables", "List the tables of " + connection.name, new TypeToken<>() {}, () -> SQLUtils.listTables(cd, catalogName, schemaName));
    }

    public FutureResponse<List<SQLUtils.SQLTable>> startListIcebergTables(AuthCtx authCtx, String projectKey, String namespace,
                                                                           IcebergConnection connection) throws InterruptedException {
        return start(authCtx, "listIcebergTables", "List the tables of " + connection.name, new TypeToken<>() {}, () -> {
            // A null namespace means every namespace of the catalog, each listed in turn; a given
            // one is the only namespace listed.
            List<String> namespaces = namespace == null ? connectionsService.listIcebergNamespaces_noThread(connection, authCtx, projectKey) : List.of(namespace);
            List<SQLUtils.SQLTable> ret = new ArrayList<>();
            for (String ns : namespaces) {
                // Iceberg tables are reported with a null catalog, their namespace as schema, and
                // the fixed type "TABLE".
                for (String name : connectionsService.listIcebergTables_noThread(connection, ns)) ret.add(table(null, ns, name, "TABLE"));
            }
            return ret;
        });
    }

    /** The tables of the virtual connection's Hive database (all databases when it names none), as tables whose schema is the database. */
    public FutureResponse<List<SQLUtils.SQLTable>> startListMetastoreTables(String projectKey, AuthCtx authCtx,
                                                                            ConnectionsDAO.VirtualConnectionId virtualConnectionId) throws InterruptedException {
        // The cluster and the inspector are resolved on the caller's thread, so a project without
        // a usable cluster fails before any future starts.
        String clusterId = new ClusterSelector().getClusterForProject(projectKey, com.daltetra.dip.cluster.Cluster.ClusterArchitecture.HADOOP);
        MetastoreInspectionService.Inspector inspector = metastoreInspectionService.newInspector(authCtx, projectKey);
        return start(authCtx, "listHiveTables", "List the Hive tables of cluster " + clusterId, new TypeToken<>() {}, () -> {
            // A blank database, such as null, "" or spaces, lists every database; otherwise only
            // the named one is listed.
            List<String> databases = StringUtils.isBlank(virtualConnectionId.database)
                    ? inspector.listHiveDatabase(clusterId, "default", authCtx, projectKey) : List.of(virtualConnectionId.database);
            List<SQLUtils.SQLTable> ret = new ArrayList<>();
            for (String db : databases) {
                for (String name : inspector.listHiveTables(clusterId, db, "default")) ret.add(table(null, db, name, "TABLE"));
            }
            return ret;
        });
    }

    private static SQLUtils.SQLTable table(String catalog, String schema, String name, String type) {
        SQLUtils.SQLTable t = new SQLUtils.SQLTable();
        t.catalog = catalog;
        t.schema = schema;
        t.table = name;
        t.type = type;
        return t;
    }

    /** Lists the indices and aliases of the cluster ({@code GET /_aliases}). */
    public FutureResponse<ElasticSearchIndicesAndAliases> startListElasticSearchIndices(ElasticSearchConnection connection, AuthCtx authCtx) throws InterruptedException {
        return start(authCtx, "listElasticSearchIndices", "List the indices of " + connection.name, new TypeToken<>() {}, () -> {
            URI uri = URI.create(StringUtils.removeEnd(connection.params.url, "/") + "/_aliases");
            HttpResponse<String> r = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 fails the future, and the response body goes into the
            // message.
            if (r.statusCode() != 200) throw new java.io.IOException("Elasticsearch of connection " + connection.name + " answered HTTP " + r.statusCode() + ": " + r.body());
            ElasticSearchIndicesAndAliases ret = new ElasticSearchIndicesAndAliases();
            // The response is an object keyed by index name, each value holding an "aliases"
            // object whose keys are the alias names.
            for (Map.Entry<String, com.google.gson.JsonElement> e : JSON.parse(r.body(), JsonObject.class).entrySet()) {
                ret.indices.add(e.getKey());
                JsonObject aliases = e.getValue().getAsJsonObject().getAsJsonObject("aliases");
                // An index entry without an "aliases" object still counts as an index; it just
                // adds no aliases.
                if (aliases == null) continue;
                for (String alias : aliases.keySet()) {
                    // An alias set on several indices is listed only once.
                    if (!ret.aliases.contains(alias)) ret.aliases.add(alias);
                }
            }
            // Natural string order, so both lists come back sorted regardless of the order of the
            // response.
            ret.indices.sort(null);
            ret.aliases.sort(null);
            return ret;
        });
    }

    /**
     * Turns keys into import candidates: a dataset name per key (the table's name, with the prefix
     * and suffix when given, made unique in the project) and, for SQL tables, the columns. Runs
     * outside a transaction; the connections are looked up for the caller at once.
     */
    public FutureResponse<TableImportCandidates> startGetTableImportCandidatesFromKeys_NT(String projectKey, List<DatabaseObjectKey> keys,
                                                                                         String datasetNamePrefix, String datasetNameSuffix,
                                                                                         AuthCtx authCtx) throws Exception {
        List<DSSConnection> connections = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        // Connections and existing dataset names are read in one read transaction on the caller's
        // thread; the future itself opens none.
        try (Transaction t = transactionService.beginRead()) {
            for (DatabaseObjectKey key : keys) {
                // An empty table name fails the whole call before any future starts.
                ErrorContext.checkNotEmpty(key.table, "table");
                // The connections list runs parallel to keys by index; a null entry marks a
                // virtual connection, which the future treats as a Hive table.
                connections.add(ConnectionsDAO.parseVirtualConnection(key.connection) == null ? connectionsDAO.getMandatoryConnection(authCtx, key.connection) : null);
            }
            // Existing names are kept lower-cased, because datasetName compares them ignoring
            // case.
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) taken.add(sd.name.toLowerCase());
        }
        return start(authCtx, "prepareTablesImport", "Prepare the import of " + keys.size() + " tables into " + projectKey, new TypeToken<>() {}, () -> {
            TableImportCandidates ret = new TableImportCandidates();
            for (int i = 0; i < keys.size(); i++) {
                DatabaseObjectKey key = keys.get(i);
                DSSConnection c = connections.get(i);
                // Null prefix or suffix counts as empty; for example, prefix "src_" and table
                // "orders" give "src_orders", or "src_orders_2" if that name is taken. Names given
                // to earlier keys are added to taken as well, so two keys with the same table get
                // different names.
                String datasetName = datasetName(StringUtils.defaultString(datasetNamePrefix) + key.table + StringUtils.defaultString(datasetNameSuffix), taken);
                if (c == null) {
                    HiveImportabilityChecker.HiveTableImportCandidate h = new HiveImportabilityChecker.HiveTableImportCandidate();
                    h.datasetName = datasetName;
                    // The key's schema names the Hive database; when it is blank, the database of
                    // the virtual connection is used instead.
                    h.databaseName = StringUtils.defaultIfBlank(key.schema, ConnectionsDAO.parseVirtualConnection(key.connection).database);
                    h.table = key.table;
                    ret.hiveImportCandidates.add(h);
                } else if (c instanceof AbstractSQLConnection sql) {
                    SQLTableImportCandidate s = new SQLTableImportCandidate();
                    s.datasetName = datasetName;
                    s.connectionName = c.name;
                    s.catalog = key.catalog;
                    s.schema = key.schema;
                    s.table = key.table;
                    // The columns are read from the database while the future runs, with
                    // connection data for this project.
                    s.datasetSchema = SQLUtils.readTableSchema(sql.getConnectionData_NT(authCtx, projectKey), key.catalog, key.schema, key.table);
                    // A table with no columns is taken as missing, and the throw fails the whole
                    // future rather than just this key.
                    if (s.datasetSchema.getColumns().isEmpty()) throw ErrorContext.iaef("No table %s in schema %s of connection %s", key.table, key.schema, c.name);
                    ret.sqlImportCandidates.add(s);
                } else if (c instanceof ElasticSearchConnection) {
                    ElasticSearchIndexImportCandidate e = new ElasticSearchIndexImportCandidate();
                    e.datasetName = datasetName;
                    e.connectionName = c.name;
                    e.name = key.table;
                    ret.elasticSearchImportCandidates.add(e);
                } else if (c instanceof IcebergConnection) {
                    IcebergTableImportCandidate e = new IcebergTableImportCandidate();
                    e.datasetName = datasetName;
                    e.connectionName = c.name;
                    e.schema = key.schema;
                    e.table = key.table;
                    ret.icebergImportCandidates.add(e);
                } else {
                    // Throwing here also drops the candidates already built for earlier keys.
                    throw ErrorContext.iaef("Cannot import from connection %s of type %s", c.name, c.getType());
                }
            }
            return ret;
        });
    }

    /** A valid dataset name from a table's name, not yet taken (in any case); takes it. */
    static String datasetName(String wanted, Set<String> taken) {
        // Every character outside letters, digits and underscore becomes "_", so "my-table.v1"
        // gives "my_table_v1". Replacement keeps the length, so only an empty input falls back to
        // "imported".
        String base = StringUtils.defaultIfEmpty(wanted.replaceAll("[^A-Za-z0-9_]", "_"), "imported");
        String name = base;
        // Suffixes count up from 2 until a name is free ignoring case; if "Orders" and "orders_2"
        // are both taken, "orders" becomes "orders_3".
        for (int n = 2; taken.contains(name.toLowerCase()); n++) name = base + "_" + n;
        // The returned name is reserved in the set, so later calls with the same set never return
        // it again.
        taken.add(name.toLowerCase());
        return name;
    }

    /**
     * Creates the datasets of the candidates, in one commit (commitMessage, or a default one). SQL
     * and Elasticsearch candidates become datasets of their connection's type on the table or
     * index; a dataset without columns takes those its storage shows (none is an error). Hive and Iceberg tables
     * have no dataset type here and are reported as errors. Answers one message per candidate.
     */
    public FutureResponse<InfoMessage.InfoMessages> massImportCandidates(String projectKey, List<SQLTableImportCandidate> sqlCandidates,
                                                                        List<HiveImportabilityChecker.HiveTableImportCandidate> hiveCandidates,
                                                                        List<ElasticSearchIndexImportCandidate> esCandidates,
                                                                        List<IcebergTableImportCandidate> icebergCandidates,
                                                                        AuthCtx authCtx, String commitMessage) throws InterruptedException {
        return start(authCtx, "massImportTables", "Import tables into " + projectKey, new TypeToken<>() {}, () -> {
            InfoMessage.InfoMessages msgs = new InfoMessage.InfoMessages();
            List<Dataset> datasets = new ArrayList<>();
            for (SQLTableImportCandidate c : sqlCandidates) {
                JsonObject params = new JsonObject();
                params.addProperty("connection", c.connectionName);
                params.addProperty("mode", "table");
                // Catalog and schema are left out of the parameters when null, rather than stored
                // as null.
                if (c.catalog != null) params.addProperty("catalog", c.catalog);
                if (c.schema != null) params.addProperty("schema", c.schema);
                params.addProperty("table", c.table);
                prepareDataset(projectKey, c.datasetName, c.connectionName, params, c.datasetSchema, authCtx, datasets, msgs);
            }
            for (ElasticSearchIndexImportCandidate c : esCandidates) {
                JsonObject params = new JsonObject();
                params.addProperty("connection", c.connectionName);
                params.addProperty("index", c.name);
                // A null schema makes prepareDataset ask the storage for the columns.
                prepareDataset(projectKey, c.datasetName, c.connectionName, params, null, authCtx, datasets, msgs);
            }
            for (HiveImportabilityChecker.HiveTableImportCandidate c : hiveCandidates) {
                msgs.addMessage(InfoMessage.of(InfoMessage.Severity.ERROR, null, "Cannot import Hive table " + c.databaseName + "." + c.table,
                        "Hive datasets are not supported"));
            }
            for (IcebergTableImportCandidate c : icebergCandidates) {
                msgs.addMessage(InfoMessage.of(InfoMessage.Severity.ERROR, null, "Cannot import Iceberg table " + c.schema + "." + c.table,
                        "Iceberg datasets are not supported"));
            }
            // When nothing was prepared, no write transaction is opened and nothing is committed.
            if (!datasets.isEmpty()) {
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    for (Dataset d : datasets) {
                        try {
                            datasetSaveService.create(projectKey, d.serialize(), DatasetSaveService.DatasetCreationContext.buildDefault(), authCtx);
                            msgs.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Imported dataset " + d.name, null));
                        } catch (IllegalArgumentException e) {
                            msgs.addMessage(InfoMessage.of(InfoMessage.Severity.ERROR, null, "Cannot create dataset " + d.name, e.getMessage()));
                        }
                    }
                    // The commit covers every dataset created above, even when some failed. The
                    // default message counts the prepared datasets, including those whose creation
                    // failed.
                    t.commit(commitMessage == null ? "Import " + datasets.size() + " tables as datasets" : commitMessage);
                }
            }
            return msgs.summarize();
        });
    }

    /** Builds the dataset of a candidate, with the columns its storage shows when it has none; a failure becomes an error message. */
    private void prepareDataset(String projectKey, String name, String connectionName, JsonObject params, Schema schema, AuthCtx authCtx,
                                List<Dataset> datasets, InfoMessage.InfoMessages msgs) {
        try {
            // The name is checked before anything else, so an invalid name fails without looking
            // up the connection.
            com.daltetra.dip.datasets.DatasetUtils.checkName(name);
            DSSConnection c;
            try (Transaction t = transactionService.beginRead()) {
                // Each candidate opens its own short read transaction to look up its connection,
                // so a missing connection only fails this candidate.
                c = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            }
            Dataset d = new Dataset();
            d.projectKey = projectKey;
            d.name = name;
            // The dataset takes its connection's type; its params are exactly the JSON built by
            // the caller.
            d.type = c.getType();
            d.params = params;
            Schema s = schema == null ? new Schema() : schema;
            // A given schema object is changed in place when it has no column list, getting an
            // empty one so getColumns() below can be called on it.
            if (s.columns == null) s.columns = new ArrayList<>();
            d.setSchema(s);
            if (s.getColumns().isEmpty()) {
                // The handler is closed right after its post-create operations; the check below
                // reads the dataset's schema again to see whether columns were filled in.
                try (DatasetHandler h = DatasetHandlerFactory.build(authCtx, d)) {
                    h.executeSlowPostCreateOperations_NT();
                }
                if (d.getSchema().getColumns().isEmpty()) throw ErrorContext.iaef("Found no table or index with columns for dataset %s in connection %s", name, connectionName);
            }
            datasets.add(d);
        } catch (Exception e) {
            logger.warn("Cannot import " + projectKey + "." + name, e);
            msgs.addMessage(InfoMessage.of(InfoMessage.Severity.ERROR, null, "Cannot import dataset " + name, e.getMessage()));
        }
    }
}
