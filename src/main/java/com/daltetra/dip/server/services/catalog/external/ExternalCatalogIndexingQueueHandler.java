/*
 * Builds and refreshes the Lucene index of external tables, using the tables stored in
 * per-connection dumps. handleQueueEvent dispatches two events. "lucene-init-index" reindexes
 * every scanned connection through indexConnections and indexConnection. "external-table-updated"
 * rewrites one table in its dump and reindexes just that table. For each connection,
 * indexConnection takes the connection's named lock, deletes the connection's old documents and
 * merges DSS metadata into each dump table. It then hands each table to the inner
 * ConnectionIndexingSessionContext, which builds one document from the table, its security rules,
 * related items and users. Documents are committed once per batch, and the single-table path
 * requires isInitialized(), which the startup event enables.
 */
package com.daltetra.dip.server.services.catalog.external;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSMetrics.TimeCtx;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.coremodel.ExternalTable;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.ConnectionMetadataDAO.ConnectionMetadata;
import com.daltetra.dip.dao.impl.ExternalCatalogInternalDB;
import com.daltetra.dip.dao.impl.ExternalCatalogInternalDB.ExternalTableDSSMetadata;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionsDumpService;
import com.daltetra.dip.server.connections.ConnectionsDumpService.ConnectionDump;
import com.daltetra.dip.server.connections.IndexingSessionContextData;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.ExternalTableUpdatedEvent;
import com.daltetra.dip.server.services.ConnectionMetadataService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsDataset;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsProject;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsResponse;
import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever.Column;
import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever.ForeignKey;
import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever.Index;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ExternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

    private static final DKULogger logger = DKULogger.getLogger("dku.catalog.external.handler");

    @Autowired
    private ConnectionMetadataService connectionMetadataService;

    @Autowired
    private ExternalCatalogInternalDB externalTableDAO;

    @Autowired
    private ConnectionsDumpService dumpService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private TransactionService transactionService;

    /**
     * Every document written or deleted in this class goes through this analyzer and
     * externalIndexManager; indexConnection receives the same manager as a parameter.
     */
    @Autowired
    @Qualifier("externalMappingsAnalyzer")
    private LuceneMappingsAnalyzer externalLuceneMappingsAnalyzer;

    @Autowired
    @Qualifier("externalIndexManager")
    private LuceneIndexManager externalIndexManager;

    /**
     * Facet field names; "connection.raw" is also the term deleteObjectsForConnection matches, and
     * every document gets "isInDataCollection" and "partitioned" values below.
     */
    public static final Set<String> FACETS = Set.of("_type", "catalog.raw", "connection.raw", "connectionType", "partitioned", 
            "schema.raw", "tag.raw", "isInDataCollection");

    /**
     * For TABLE, names of fields stored as JSON; the addJson calls in this class write columns,
     * partitioning, foreignKeys, indexes, security, users, rawTable and rawRelatedItems.
     */
    public static final Map<IndexableType, Set<String>> JSON_FIELDS = Map.ofEntries(
            Map.entry(IndexableType.TABLE, Set.of("columns", "datasets", "foreignKeys", "indexes", "partitioning", "rawRelatedItems",
                    "rawTable", "recipes", "relatedItems", "security", "users"))
        );

    /**
     * Fields that may hold several values in one document, for example "column", which gets one
     * value per table and partition column, and "tag" from addStrings.
     */
    public static final Set<String> MULTIVALUED_FIELDS = Set.of("column", "columns", "foreignKeys",
            "indexes", "relatedItems", "security.accessGroups", "tag", "users");

    ExternalCatalogIndexingQueueHandler() {
        super("external-catalog");
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Indexes external tables, sharing the data of one indexing session.
     */
    private class ConnectionIndexingSessionContext {

        /**
         * Session data passed to getRelatedItems for each table; indexConnections shares one
         * instance across every connection of a run, while the public indexExternalTable creates a
         * fresh one per call.
         */
        private final IndexingSessionContextData ctx;

        ConnectionIndexingSessionContext(IndexingSessionContextData ctx) {
            this.ctx = ctx;
        }

        /**
         * Builds one document for the table and adds it to the index without committing; the
         * callers commit. Any exception is caught and turned into a fatal message, so one failing
         * table returns a message and is left out, but does not stop the loop in indexConnection.
         */
        private InfoMessage.InfoMessages indexExternalTable(DSSConnection connection, ExternalTable table) {

            LuceneDocBuilder doc = LuceneDocBuilder.from(ExternalDataCatalogService.TYPE, externalLuceneMappingsAnalyzer, table.key.toKey());

            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();

            try {
                // Fetch "related items" (project, dataset, and "impacted" recipes) for the table
                ExternalTableSummary.DSSItemsResponse relatedItems = ctx.getRelatedItems(table);

                //Build a list of users who are related to the table via one of the datasets
                Set<PublicUser> allUsers = new HashSet<>();
                // Users are gathered from the unfiltered related items, so contributors of foreign
                // datasets count here even though createRelatedItemsSection drops those datasets
                // from the searchable fields; duplicates collapse only as far as PublicUser's
                // equals and hashCode allow.
                for (DSSItemsProject project : relatedItems.projects) {
                    for (DSSItemsDataset dataset : project.datasets) {
                        if (dataset.contributors != null) {
                            allUsers.addAll(dataset.contributors);
                        }
                    }
                }

                // The steps below all write into the same builder, and the document is added only
                // after every section succeeded.
                createTableObject(table, doc);

                createSecurityRules(connection, doc);

                createRelatedItemsSection(doc, relatedItems); 

                // index the users related to the table
                for (PublicUser user : allUsers) {
                    // The three fields are appended in the same loop order, so each user
                    // contributes one login, one display name and one email.
                    doc.appendString("users.login", user.login);
                    doc.appendString("users.displayName", user.displayName);
                    doc.appendString("users.email", user.email);
                }

                // Alongside the searchable per-field strings, the full user list is kept as a JSON
                // value.
                doc.addJson("users", JSON.json(allUsers));

                doc.addBoolean("isInDataCollection", false); // hard coded to false here

                externalIndexManager.addDocument(doc);
            } catch (Exception t) {
                messages.addMessage(InfoMessage.fatal("Indexing failed",
                        String.format("Failed to index table %s in connection %s, %s", table.key.toString(), connection, ExceptionUtils.getMessageWithCauses(t))));
                logger.errorV(t, "Error while indexing table %s", table.key.toString());
            }
            return messages;
        }

        /**
         * Writes the whole table as raw JSON, then separate searchable fields. For columns [id, v]
         * and partition columns [day], "column" receives id, v and day, while numColumns is 2
         * because it counts only table.columns.
         */
        private void createTableObject(ExternalTable table, LuceneDocBuilder mainDocument) {
            // raw JSON of the whole table, then the individual fields
            JsonObject rawTableJson = new Gson().fromJson(JSON.json(table), JsonObject.class);
            mainDocument.addJson("rawTable", rawTableJson.toString());

            mainDocument.addString("name", table.key.name);
            mainDocument.addString("catalog", table.key.catalog);
            mainDocument.addString("schema", table.key.schema);
            mainDocument.addString("type", table.type);
            mainDocument.addString("remarks", table.remarks);
            mainDocument.addString("description", table.description);
            // Tags and description may have been replaced from DSS metadata in indexConnection
            // before this call.
            mainDocument.addStrings("tag", table.tags);
            
            mainDocument.addString("connection", table.key.connectionName);
            mainDocument.addString("connectionType", table.connectionType);
            
            List<String> columnNames = new ArrayList<>(table.columns.size());
            JsonArray jsonColumns = new JsonArray();
            // addColumnsSection also appends columns.name and columns.remarks and fills
            // jsonColumns; its returned names seed the combined "column" list.
            columnNames.addAll(addColumnsSection(mainDocument, jsonColumns, "columns", table.columns));
            mainDocument.addJson("columns", gson.toJson(jsonColumns));

            JsonArray jsonPartitioning = new JsonArray();
            // Partition columns go to their own "partitioning" section, but their names join the
            // same "column" list.
            columnNames.addAll(addColumnsSection(mainDocument, jsonPartitioning, "partitioning", table.partitionColumns));
            mainDocument.addJson("partitioning", gson.toJson(jsonPartitioning));


            mainDocument.addStrings("column", columnNames);
            mainDocument.addBoolean("partitioned", table.isPartitioned);
                        
            JsonArray jsonForeignKeys = new JsonArray();
            // Each foreign key appends four strings plus the name, catalog and schema of both
            // table keys through indexKey, and adds one JSON element with pkTableKey and
            // fkTableKey sub-objects.
            for (ForeignKey foreignKey : table.foreignKeys) {
                mainDocument.appendString("foreignKeys.pkColumnName", foreignKey.pkColumnName);
                mainDocument.appendString("foreignKeys.fkColumnName", foreignKey.fkColumnName);
                mainDocument.appendString("foreignKeys.pkName", foreignKey.pkName);
                mainDocument.appendString("foreignKeys.fkName", foreignKey.fkName);
                JsonObject jsonForeignKeyElement = new JsonObject();
                jsonForeignKeyElement.addProperty("pkName", foreignKey.pkName);
                jsonForeignKeyElement.addProperty("pkColumnName", foreignKey.pkColumnName);
                jsonForeignKeyElement.addProperty("fkName", foreignKey.fkName);
                jsonForeignKeyElement.addProperty("fkColumnName", foreignKey.fkColumnName);
                indexKey(mainDocument, jsonForeignKeyElement, foreignKey.pkTableKey, "pkTableKey");
                indexKey(mainDocument, jsonForeignKeyElement, foreignKey.fkTableKey, "fkTableKey"); 
                jsonForeignKeys.add(jsonForeignKeyElement);
            }
            mainDocument.addJson("foreignKeys", gson.toJson(jsonForeignKeys));

            JsonArray jsonIndexes = new JsonArray();
            // Index names and column names are gathered in sets, so an index "idx" over columns a
            // and b yields indexes.name {idx} and indexes.columnName {a, b} with no order, while
            // the JSON array keeps one element per entry, here two.
            Set<String> indexNames = new HashSet<String>();
            Set<String> indexColumnNames = new HashSet<String>();
            for (Index index : table.indexes) {
                indexNames.add(index.name);
                indexColumnNames.add(index.columnName);
                JsonObject jsonIndexElement = new JsonObject();
                jsonIndexElement.addProperty("name", index.name);
                jsonIndexElement.addProperty("columnName", index.columnName);
                jsonIndexElement.addProperty("condition", index.condition);
                jsonIndexes.add(jsonIndexElement);
            }
            mainDocument.addStrings("indexes.name", indexNames);
            mainDocument.addStrings("indexes.columnName", indexColumnNames);
            mainDocument.addJson("indexes", gson.toJson(jsonIndexes));

            // Only regular columns are counted; partition columns are excluded.
            int numColumns = table.columns.size();
            mainDocument.addInt("numColumns", numColumns);
        }

        /**
         * Hive connections are marked only with the policy "INDEXED_HIVE" and get no groups or
         * owner. Other connections record usableBy, allowedGroups and owner both as fields and
         * inside the "security" JSON.
         */
        private void createSecurityRules(DSSConnection connection, LuceneDocBuilder doc) {
            JsonObject jsonSecurity = new JsonObject();

            if (connection instanceof HiveConnection) {
                doc.addString("security.accessPolicy", "INDEXED_HIVE");
                jsonSecurity.addProperty("accessPolicy", "INDEXED_HIVE");
            } else { 
                // The JSON takes usableBy.toString() while the field at the end of this branch
                // takes usableBy.name().
                jsonSecurity.addProperty("accessPolicy", connection.usableBy.toString()); 
                doc.addStrings("security.accessGroups", connection.allowedGroups);
                jsonSecurity.add("accessGroups", gson.toJsonTree(connection.allowedGroups));
                jsonSecurity.addProperty("owner", connection.owner);
                doc.addString("security.accessPolicy", connection.usableBy.name());
                doc.addString("security.owner", connection.owner);
            }
            doc.addJson("security", gson.toJson(jsonSecurity));
            
        }

        /**
         * Stores the related items unchanged as rawRelatedItems, then indexes a deep copy so that
         * edits to the copy never reach the caller's object. For a project with a foreign dataset
         * A and a local dataset B, only B's name, description and contributors become searchable,
         * while A stays in the raw JSON.
         */
        private void createRelatedItemsSection(LuceneDocBuilder doc, DSSItemsResponse related) {
            doc.addJson("rawRelatedItems", JSON.json(related));
            
            DSSItemsResponse searchableRelated = JSON.deepCopy(related);
            
            // modify a copy of the related-items
            for (DSSItemsProject p : searchableRelated.projects) {
                // remove foreign datasets, and nuke the list of recipes for each dataset
                for (ListIterator<DSSItemsDataset> it = p.datasets.listIterator(); it.hasNext();) {
                    DSSItemsDataset d = it.next();
                    if (d.foreign) {
                        // Removing through the ListIterator is what allows deleting while
                        // iterating; it is done on the copy only.
                        it.remove();
                    }
                    d.recipes = null;
                }
            }

            // section based relationships for project (collapse array-members)
            for (DSSItemsProject project : searchableRelated.projects) {
                doc.appendString("relatedItems.projects.name", project.name);
                doc.appendString("relatedItems.projects.key", project.key);
                for (DSSItemsDataset dataset : project.datasets) {
                    doc.appendString("relatedItems.projects.datasets.name", dataset.name);
                    doc.appendString("relatedItems.projects.datasets.description", dataset.description);
                    // Datasets without a contributor list are skipped rather than failing.
                    if (dataset.contributors != null) {
                        for (PublicUser contributor : dataset.contributors) {
                            doc.appendString("relatedItems.projects.datasets.contributors.login", contributor.login);
                            doc.appendString("relatedItems.projects.datasets.contributors.displayName", contributor.displayName);
                            doc.appendString("relatedItems.projects.datasets.contributors.email", contributor.email);
                        }
                    }
                }
            }
        }
        
        /**
         * Writes a table key both as appended fields under "foreignKeys.<fieldName>" and as a
         * sub-object of the element, for example foreignKeys.pkTableKey.name. A null fieldName
         * falls back to "key"; the key itself must be non-null, since its members are read
         * directly.
         */
        private void indexKey(LuceneDocBuilder doc, JsonObject jsonObject, DatabaseObjectKey key, String fieldName) {
            String prefix = "foreignKeys." + (fieldName == null ? "key" : fieldName);
            doc.appendString(prefix + ".name", key.name);
            doc.appendString(prefix + ".catalog", key.catalog);
            doc.appendString(prefix + ".schema", key.schema);
            JsonObject subJson = new JsonObject();
            subJson.addProperty("name", key.name);
            subJson.addProperty("catalog", key.catalog);
            subJson.addProperty("schema", key.schema);            
            jsonObject.add(fieldName == null ? "key" : fieldName, subJson);
        }
    }

    /**
     * Adds one JSON element per column to jsonColumn and appends <sectionName>.name and .remarks.
     * It returns the names in column order; an empty list returns an empty list and leaves the
     * array unchanged.
     */
    private List<String> addColumnsSection(LuceneDocBuilder mainDocument, JsonArray jsonColumn, String sectionName, List<Column> columns) {
        List<String> columnNames = new ArrayList<>();
        for (Column column : columns) {
            JsonObject jsonColumnElement = new JsonObject();
            jsonColumnElement.addProperty("name", column.name);
            jsonColumnElement.addProperty("remarks", column.remarks);
            jsonColumnElement.addProperty("type", column.typeName);
            jsonColumnElement.addProperty("pseudoColumnUsage", column.pseudoColumnUsage);
            jsonColumn.add(jsonColumnElement);

            columnNames.add(column.name);
            mainDocument.appendString(sectionName + ".name", column.name);
            mainDocument.appendString(sectionName + ".remarks", column.remarks);            
        }
        return columnNames;
    }

    /**
     * Indexes the given connections, collecting the messages of each connection.
     */
    public void indexConnections(Collection<String> connectionNames, Map<String, InfoMessage.InfoMessages> messages)
            throws Exception {
        // One progress step per connection; the commit is made once, after the progress state
        // closes, so if anything escapes this block the commit is skipped.
        try (AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Indexing connections", connectionNames.size(), FutureProgressState.StateUnit.NONE)) {

            int i = 0;
            // Shared by every connection indexed in this run.
            IndexingSessionContextData ctx = new IndexingSessionContextData();

            for (String connectionName : connectionNames) {
                // Reuses any messages already in the caller's map for this connection, otherwise
                // registers a new holder, so results end up in the caller's map.
                InfoMessage.InfoMessages connectionMessages = messages.get(connectionName);
                if (connectionMessages == null) {
                    connectionMessages = new InfoMessage.InfoMessages();
                    messages.put(connectionName, connectionMessages);
                }
                // Reports the count of connections already handled before starting the next one.
                FutureProgress.updateState(i++);

                try (AutocloseableFutureProgressState fp2 = FutureProgress.pushAutoCloseableState("Indexing: " + connectionName)) {
                    logger.infoV("Starting indexing connection : %s", connectionName);
                    indexConnection(ctx, connectionName, connectionMessages, externalIndexManager);
                    logger.infoV("Done indexing connection : %s", connectionName);
                } catch (Exception e) {
                    // A connection failure is logged and recorded, and its messages are saved at
                    // once; the loop then continues with the next connection.
                    logger.error("Failed to index a connection " + connectionName, e);
                    connectionMessages.addMessage(InfoMessage.fatal("Indexing", MessageFormat.format("Failed to index connection {0}: {1}", connectionName, ExceptionUtils.getMessageWithCauses(e))));
                    connectionMetadataService.saveMessages(Map.of(connectionName, connectionMessages));
                }
            }
        }

        logger.debug("Complete reindexing done");
        externalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
    }

    /**
     * Linear scan using DatabaseObjectKey.equals; returns null when no table matches.
     */
    private ExternalTable getTableInConnectionDump(ConnectionDump dump, DatabaseObjectKey tableKey) {
        for (ExternalTable table : dump.tables) {
            if (table.key.equals(tableKey)) {
                return table;
            }
        }
        return null;
    }

    /** update index given a table described by a DatabaseObjectKey
     * @param connection owner of the table of interest
     * @param tableKey key of the table of interest
     * @param updatedColumn optional column description change
     * @param newTableDescription new description of the table
     * @param newTableRemarks new remarks of the table
     */
    public void indexTableAndColumnsComments(DSSConnection connection, DatabaseObjectKey tableKey,
            @Nullable SchemaColumn updatedColumn, @Nullable String newTableDescription, @Nullable String newTableRemarks) throws Exception {
        // Runs under the same named lock as indexConnection, so a full reindex of this connection
        // and this edit cannot interleave.
        logger.info("Start reindexing of table " + tableKey.catalog + "." + tableKey.schema + "." + tableKey.name);

        // locks the connections to not interfere with external catalog update
        try (AutoCloseableLock ignored = NamedLock.acquire(ConnectionsDumpService.getConnectionLockName(connection.name))) {
            // retrieve the dump, then the specific table to update
            ConnectionDump dump = dumpService.readConnectionDump(connection.name);
            ExternalTable updatedTable = getTableInConnectionDump(dump, tableKey);

            // describe the reason why we abort the indexing and return
            if (updatedTable == null) {
                logger.warn("The Table " + tableKey.catalog + "." + tableKey.schema + "." + tableKey.name + " was not found in the connection dump.");
                return;
            }

            // update table description and remarks
            updatedTable.description = newTableDescription;
            // Both values are assigned even when null, so a null argument clears the stored
            // description or remarks; DSS metadata from externalTableDAO is not applied on this
            // path.
            updatedTable.remarks = newTableRemarks;

            // if a columnUpdate is provided, set the remark of the corresponding column
            if (updatedColumn != null) {
                // Only the first column whose name equals the updated column's name is changed; it
                // is replaced with a new Column carrying the comment as remarks, keeping its name,
                // type and pseudo-column usage. An unmatched name changes nothing and logs
                // nothing.
                for (int i = 0; i < updatedTable.columns.size(); i++) {
                    Column col = updatedTable.columns.get(i); 
                    if (updatedColumn.getName().equals(col.name)) {
                        updatedTable.columns.set(i, new Column(col.name, updatedColumn.comment, col.typeName, col.pseudoColumnUsage));
                        break;
                    }
                } 
            }

            // save dump with same file name + re-index
            dumpService.dumpToFile(dump, connection.name);

            // The edited dump is already written when this check runs, so the dump change persists
            // even if IndexNotBuiltException is thrown.
            if (!isInitialized()) {
                throw new IndexNotBuiltException();
            }

            // Commits inside the lock; any indexing failure message is dropped by
            // indexExternalTable.
            indexExternalTable(connection, updatedTable);
        }
        logger.info("End reindexing of table " + tableKey.catalog + "." + tableKey.schema + "." + tableKey.name);
        
    }

    /**
     * Indexes and commits a single table with fresh session data; the messages returned by the
     * inner call are discarded, so a failure shows only in the log.
     */
    public void indexExternalTable(DSSConnection connection, ExternalTable externalTable) throws Exception {
        final ConnectionIndexingSessionContext cnxCtx = new ConnectionIndexingSessionContext(new IndexingSessionContextData());
        cnxCtx.indexExternalTable(connection, externalTable);

        externalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
    }

    private void indexConnection(IndexingSessionContextData ctx, String connectionName, InfoMessage.InfoMessages connectionMessages, LuceneIndexManager indexManager)
            throws IOException, SQLException, DKUSecurityException, InterruptedException {

        // This lock name is shared with indexTableAndColumnsComments, serializing the two for a
        // connection.
        try (AutoCloseableLock lock = NamedLock.acquire(ConnectionsDumpService.getConnectionLockName(connectionName))) {
            DSSConnection connection;
            // Indexing runs outside any transaction: the connection is read in one of its own, with no
            // user check (the caller was checked when the indexing was asked for)
            try (Transaction t = transactionService.beginRead()) {
                // Connection names that parseVirtualConnection recognizes are resolved with
                // getConnection; all other names use getConnectionUnsafeUnexpanded. The read
                // transaction closes before any indexing starts.
                connection = ConnectionsDAO.parseVirtualConnection(connectionName) != null ? connectionsDAO.getConnection(DSSAuthCtx.newNone(), connectionName)
                        : connectionsDAO.getConnectionUnsafeUnexpanded(DSSAuthCtx.newNone(), connectionName);
            }

            // The start time is taken before the deletion, so lastIndexDuration covers deleting
            // and reindexing.
            long now = System.currentTimeMillis();

            final ConnectionIndexingSessionContext cnxCtx = new ConnectionIndexingSessionContext(ctx);

            // Timing is recorded under a metric name built from the lower-cased connection name.
            try (TimeCtx ignored = DSSMetrics.timeCtx("catalog.external.indexing."+connectionName.toLowerCase())) {
                // delete previously indexed items from this connetion
                deleteObjectsForConnection(connectionName, indexManager);

                if (connection == null) {
                    String message = MessageFormat.format("Failed to index connection {0}: connection does not exist", connectionName);
                    connectionMessages.addMessage(InfoMessage.fatal("Indexing", message));
                    logger.errorV(message);
                } else {
                    // loop over all the tables from external catalog
                    Iterable<ExternalTable> tables = dumpService.iterateDump(connectionName);
                    // When DSS metadata exists, its description and tags replace the dump values;
                    // otherwise the dump values are indexed as they are.
                    for (ExternalTable externalTable : tables) {
                        ExternalTableDSSMetadata dssMetadata = externalTableDAO.getDSSMetadata(externalTable.key);
                        if (dssMetadata != null) {
                            externalTable.description = dssMetadata.description;
                            externalTable.tags = dssMetadata.tags;
                        }
                        // index the item
                        connectionMessages.mergeFrom(cnxCtx.indexExternalTable(connection, externalTable));
                    }
                }
            }

            // Metadata is saved even for a missing connection, and carries that fatal message; a
            // new record is created when none exists yet.
            ConnectionMetadata connectionMetadata = connectionMetadataService.getConnectionMetadata(connectionName);
            if (connectionMetadata == null) {
                connectionMetadata = new ConnectionMetadata();
            }
            // Date and duration come from two separate clock readings taken one after the other.
            connectionMetadata.lastIndexDate = System.currentTimeMillis();
            connectionMetadata.lastIndexDuration = System.currentTimeMillis() - now;
            connectionMetadata.dssConnectionName = connectionName;
            connectionMetadata.messages = connectionMessages;
            connectionMetadataService.save(connectionMetadata);
        } 
    }

    /**
     * Events with any other name fall through the switch and are ignored.
     */
    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        switch(event.getName()) {
            case "lucene-init-index":
                // Waits for the base search service's initial delay before indexing.
                TimeUnit.MILLISECONDS.sleep(AbstractSearchService.INITIAL_DELAY);
                // Defaults to true; when false, nothing is indexed at startup but the handler is
                // still marked initialized.
                boolean indexAllAtStartup = DKUApp.getParams().getBoolParam("dku.catalog.indexAtStartup", true);
                try {
                    logger.debug("Starting complete reindexing");
                    if (indexAllAtStartup) {
                        Map<String, InfoMessage.InfoMessages> messages = new HashMap<>();
                        // All messages are saved together after every connection has been tried.
                        indexConnections(dumpService.getScannedConnections(), messages); 
                        connectionMetadataService.saveMessages(messages);
                    } else {
                        logger.debug("Not indexing at startup");
                    }
                    // Reached only if indexing did not throw; after a failure, the error is logged
                    // and initialized stays as it was, so single-table updates keep throwing
                    // IndexNotBuiltException.
                    initialized = true;
                } catch (Exception e) {
                    logger.error("Complete reindexing failed", e);
                }
                break;
            case "external-table-updated":
                // The event name is relied on to identify the subtype; exceptions from the update
                // propagate to the caller.
                ExternalTableUpdatedEvent tableUpdatedEvent = (ExternalTableUpdatedEvent) event;
                indexTableAndColumnsComments(tableUpdatedEvent.connection, tableUpdatedEvent.tableKey, 
                                             tableUpdatedEvent.updatedColumn, tableUpdatedEvent.tableDescription,
                                             tableUpdatedEvent.tableRemarks);
                break;
        }
    }

    /**
     * Does nothing when no index exists yet. Otherwise it deletes every document whose
     * "connection.raw" term exactly equals the connection name; TermQuery does not analyze the
     * name.
     */
    private void deleteObjectsForConnection(String connectionName, LuceneIndexManager indexManager) throws IOException, InterruptedException {
        if (!indexManager.indexExists()) {
            return;
        }
        Query searchQuery = new TermQuery(new Term("connection.raw", connectionName));
        deleteByQuery(indexManager, searchQuery);
    }

}
