/*
 * Tracks and launches background jobs that scan connections and index them into the external
 * catalog. Requests enter through startIndex or startScanAndIndex. These keep only SQL or Iceberg
 * connections that no running job holds, create any missing metadata records, and hand the set to
 * a future thread. Each thread claims its connections in the shared in-memory volatileState map
 * under this service's monitor, does its work outside the lock, and releases its claims in a
 * finally block through clearState. The read methods merge these in-memory claims into copies of
 * the persisted metadata, and the count and list methods sort connections by whether the dump
 * service reports them as scanned.
 */
package com.daltetra.dip.server.connections;

import static com.daltetra.dip.server.connections.ConnectionCodes.ERR_CONNECTION_LIST_HIVE_FAILED;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.ConnectionMetadataDAO.ConnectionMetadata;
import com.daltetra.dip.dao.ConnectionMetadataDAO.ConnectionMetadataWithState;
import com.daltetra.dip.dao.ConnectionMetadataDAO.ConnectionProcessingStep;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.MetastoreInspectionService.MetastoreKind;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ConnectionMetadataService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.google.common.collect.Sets.SetView;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConnectionsIndexingService {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private ExternalDataCatalogService externalCatalogService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private ConnectionsDumpService dumpService;

    @Autowired
    private MetastoreInspectionService metastoreInspectionService;

    @Autowired
    private ConnectionMetadataService connectionMetadataService;

    /**
     * Result of getIndexableConnections_NT: scannableConnections holds every SQL or Iceberg
     * connection plus virtual Hive names, and indexableConnections is the subset that is already
     * scanned.
     */
    public static class ListIndexableConnectionsResponse {
        public InfoMessages messages = new InfoMessages();
        public Set<String> scannableConnections = new HashSet<>();
        public Set<String> indexableConnections = new HashSet<>();
    }

    /**
     * Counts from countIndexedAndUnindexed_NT; possiblyUnscannedHive only mirrors whether Hadoop
     * is enabled, and Hive databases are not checked.
     */
    @UIModel
    public static class IndexedAndUnindexed {
        public int indexedConnections;
        public int unindexedButIndexableConnections;
        public boolean possiblyUnscannedHive;
    }

    /**
     * In-memory claim on one connection, never persisted; a non-null currentJobId means a running
     * job owns the connection.
     */
    private static class ConnectionMetadataState {
        public transient ConnectionProcessingStep processingStep;
        public transient String currentJobId;
    }

    /**
     * Guarded by this service's monitor, since every access sits in a synchronized method or
     * block. Entries are never removed, because clearState only nulls their fields, so a
     * connection keeps its entry once it has been claimed.
     */
    private Map<String, ConnectionMetadataState> volatileState = new HashMap<>();

    /**
     * Returns null when no metadata is stored, even if the connection currently has a claim.
     */
    public ConnectionMetadataWithState getMetadataWithState(String connectionName) throws IOException {
        ConnectionMetadata cm = connectionMetadataService.getConnectionMetadata(connectionName);
        if (cm == null) {
            return null;
        }
        // The JSON round trip builds a new ConnectionMetadataWithState with the stored fields, so
        // setting the job fields below leaves the stored record untouched.
        ConnectionMetadataWithState ret = JSON.parse(JSON.json(cm), ConnectionMetadataWithState.class);
        // Only the map read is locked; the metadata fetch above runs outside the lock.
        synchronized (this) {
            ConnectionMetadataState state = volatileState.get(connectionName);
            if (state != null) {
                ret.currentJobId = state.currentJobId;
                ret.processingStep = state.processingStep;
            }
        }
        return ret;
    }

    /**
     * Does the same merge as getMetadataWithState for each stored connection. Claimed connections
     * that have no stored metadata are absent from the result. The whole loop holds the lock, so
     * all entries reflect one moment of volatileState.
     */
    public Map<String, ConnectionMetadataWithState> getAllMetadataWithState() throws IOException {
        Map<String, ConnectionMetadataWithState> ret = new HashMap<>();
        Map<String, ConnectionMetadata> allCM = connectionMetadataService.getAllConnectionsMetadata();
        synchronized (this) {
            for (Entry<String, ConnectionMetadata> e : allCM.entrySet()) {
                ConnectionMetadataWithState cmws = JSON.parse(JSON.json(e.getValue()), ConnectionMetadataWithState.class);
                ConnectionMetadataState state = volatileState.get(e.getKey());
                if (state != null) {
                    cmws.currentJobId = state.currentJobId;
                    cmws.processingStep = state.processingStep;
                }
                ret.put(e.getKey(), cmws);
            }
        }
        return ret;
    }

    /**
     * Throws IllegalStateException until the external catalog is initialized. Example: for a
     * request of {a, b, c} where b is an HDFS connection and c has never been scanned, the job
     * receives only {a}. Unscanned connections are dropped without any message.
     */
    public synchronized FutureResponse<InfoMessages> startIndex(Set<String> connections, AuthCtx user) throws Exception {
        if (!externalCatalogService.isInitialized()) {
            throw new IllegalStateException("Initial indexing not complete yet, please wait");
        }
        Set<String> validConnections = filterProcessableConnections(user, connections);
        // Only index connections that have been scanned
        SetView<String> scannedNotCurrentlyProcessedConnections = Sets.intersection(validConnections, dumpService.getScannedConnections());
        // In case some connections are missing metadata, add them
        Map<String, ConnectionMetadata> map = connectionMetadataService.getAllConnectionsMetadata();
        // Missing records are saved with only dssConnectionName set before the job is launched.
        for (String c : scannedNotCurrentlyProcessedConnections) {
            if (!map.containsKey(c)) {
                ConnectionMetadata mc = new ConnectionMetadata();
                mc.dssConnectionName = c;
                connectionMetadataService.save(mc);
            }
        }
        // Sets.intersection returns a live view over both sets, not a copy, so the job name is
        // built from it now and the thread reads it again when it claims.
        IndexConnectionsThread ft = new IndexConnectionsThread(user, scannedNotCurrentlyProcessedConnections);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<InfoMessages>>(){});
    }

    /**
     * Unlike startIndex, this does not require a prior scan, because the job scans first; a
     * metadata record is therefore ensured for every valid connection.
     */
    public synchronized FutureResponse<InfoMessages> startScanAndIndex(Set<String> connections, AuthCtx user) throws Exception {
        if (!externalCatalogService.isInitialized()) {
            throw new IllegalStateException("Initial indexing not complete yet, please wait");
        }
        Set<String> validConnections = filterProcessableConnections(user, connections);
        Map<String, ConnectionMetadata> map = connectionMetadataService.getAllConnectionsMetadata();
        for (String c : validConnections) {
            if (!map.containsKey(c)) {
                ConnectionMetadata mc = new ConnectionMetadata();
                mc.dssConnectionName = c;
                connectionMetadataService.save(mc);
            }
        }
        ScanConnectionsThread ft = new ScanConnectionsThread(user, validConnections);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<InfoMessages>>(){});
    }

    /**
     * A connection survives only if it reads as SQL or Iceberg and no job holds it. A null result
     * fails both instanceof checks and is skipped. An IOException is logged and drops that name,
     * while a DKUSecurityException propagates and fails the whole request.
     */
    private Set<String> filterProcessableConnections(AuthCtx authCtx, Set<String> connections) throws DKUSecurityException {
        Set<String> result = new HashSet<>();
        for (String connection : connections) {
            try {
                DSSConnection conn = getConnection_NT(authCtx, connection);
                if (!(conn instanceof AbstractSQLConnection) && !(conn instanceof IcebergConnection)) {
                    continue;
                }
                // The lock is reentrant when this is called from the synchronized start methods.
                // The threads still re-check currentJobId when they claim, because this filtered
                // set can be stale by then.
                synchronized (this) {
                    ConnectionMetadataState cs = volatileState.get(connection);
                    if (cs != null && cs.currentJobId != null) {
                        logger.info("Skipping connection " + connection + ": already processing");
                        continue;
                    }
                }
                result.add(connection);
            } catch (IOException e) {
                logger.errorV("Couldn't read connection %s", connection);
            }
        }
        return result;
    }

    /** Reads the connection in a read transaction of its own: indexing requests come outside any. */
    private DSSConnection getConnection_NT(AuthCtx authCtx, String name) throws IOException, DKUSecurityException {
        // try-with-resources closes the read transaction even when getConnection throws.
        try (Transaction t = transactionService.beginRead()) {
            return connectionsDAO.getConnection(authCtx, name);
        }
    }

    /**
     * Job ids are gathered under the lock and aborted outside it. The set removes duplicates, so a
     * job holding both a and b is aborted once. Claims are released by each thread's own finally
     * block, not here.
     */
    public void abortAllIndexation(AuthCtx liu) throws IOException {
        Set<String> indexingJobsToAbort = new HashSet<>();
        synchronized (this) {
            for (Entry<String, ConnectionMetadataState> e : volatileState.entrySet()) {
                if (e.getValue().currentJobId != null) {
                    indexingJobsToAbort.add(e.getValue().currentJobId);
                }
            }
        }

        logger.info("Abort all indexing: will abort jobs: " + JSON.log(indexingJobsToAbort));
        for (String s : indexingJobsToAbort) {
            futureService.abort(s, liu);
        }

    }

    /**
     * The job name is INDEX_CONNECTIONS_ followed by the names joined with "|"; for {a, b} that
     * gives INDEX_CONNECTIONS_a|b, in set iteration order.
     */
    private class IndexConnectionsThread extends SimpleFutureThread<InfoMessages> {
        private final Collection<String> connections;

        IndexConnectionsThread(AuthCtx owner, Collection<String> connections) {
            super(owner, String.format("INDEX_CONNECTIONS_%s", Joiner.on("|").join(connections)));
            this.connections = connections;
        }

        /**
         * Progress has a single step: 0 before claiming and 1 after indexing. A connection held by
         * another job is skipped, not awaited. claimed records only what this job marked, so the
         * finally block never clears another job's claim.
         */
        @Override
        protected InfoMessages compute() throws Exception {
            InfoMessages ret = new InfoMessages();
            Set<String> claimed = new HashSet<>();
            try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState(
                    "Indexing connections", 1, FutureProgressState.StateUnit.NONE)) {
                try {
                    FutureProgress.updateState(0);
                    // Every connection not held by another job is marked with this job's id before
                    // indexing starts, so filterProcessableConnections skips them in later requests.
                    synchronized(ConnectionsIndexingService.this) {
                        for (String connection : connections) {
                            ConnectionMetadataState state = volatileState.get(connection);
                            if (state == null) {
                                state = new ConnectionMetadataState();
                                volatileState.put(connection, state);
                            }
                            if (state.currentJobId != null) {
                                logger.info("Skipping connection " + connection + ": already processing");
                                continue;
                            }
                            state.currentJobId = jobId;
                            state.processingStep = ConnectionProcessingStep.INDEX;
                            claimed.add(connection);
                        }
                    }
                    // Indexing runs outside the lock and receives an empty per-connection message
                    // map, whereas the scan thread passes on its scan messages.
                    ret.mergeFrom(externalCatalogService.indexConnections(claimed, new HashMap<>()));
                    FutureProgress.updateState(1);
                } finally {
                    // Runs even when indexing throws or the job is aborted, so the connections
                    // become available to later requests again.
                    clearState(claimed);
                }
            }
            return ret;
        }

        /**
         * Fixed display name that, unlike the scan job's name, omits the connection list.
         */
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.displayName = "Index connections";
            return fp;
        }
    }

    /**
     * Resets both fields but keeps the entry; names that are not in the map are ignored.
     */
    private synchronized void clearState(Collection<String> connections) {
        for (String connection : connections) {
            ConnectionMetadataState cs = volatileState.get(connection);
            if (cs != null) {
                cs.processingStep = null;
                cs.currentJobId = null;
            }
        }
    }

    private class ScanConnectionsThread extends SimpleFutureThread<InfoMessages> {
        private final Collection<String> connections;
        private final AuthCtx user;

        ScanConnectionsThread(AuthCtx owner, Collection<String> connections) {
            super(owner, String.format("SCAN_CONNECTIONS_%s",
                    Joiner.on("|").join(connections)));
            this.connections = connections;
            // Kept so that the scan runs under the requesting user's auth context.
            this.user = owner;
        }

        /**
         * Claims connections the same way as the index thread, scans them, and saves the
         * per-connection messages. It then switches the step to INDEX and indexes only those
         * claimed connections that the dump service now reports as scanned. The claim loop sits
         * inside the try, so the finally block also covers a failure there.
         */
        @Override
        protected InfoMessages compute() throws Exception {
            InfoMessages result = new InfoMessages();
            Set<String> claimed = new HashSet<>();
            try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Indexing connections", 2, FutureProgressState.StateUnit.NONE)) {
                FutureProgress.updateState(0);
                synchronized(ConnectionsIndexingService.this) {
                    for (String connection : connections) {
                        ConnectionMetadataState state = volatileState.get(connection);
                        if (state == null) {
                            state = new ConnectionMetadataState();
                            volatileState.put(connection, state);
                        }
                        if (state.currentJobId != null) {
                            logger.info("Skipping connection " + connection + ": already processing");
                            continue;
                        }
                        state.currentJobId = jobId;
                        state.processingStep = ConnectionProcessingStep.SCAN;
                        claimed.add(connection);
                    }
                }
                // Only claimed connections are scanned, so a name held by another job is neither
                // scanned nor indexed here.
                Map<String, InfoMessages> messagesPerConnection = dumpService.scanConnectionsByName(claimed, user);
                connectionMetadataService.saveMessages(messagesPerConnection);
                FutureProgress.updateState(1);

                // The step changes while the claim is still held. cs is non-null because claiming
                // put an entry for every claimed name and entries are never removed. The assert is
                // only checked when assertions are enabled.
                synchronized(ConnectionsIndexingService.this) {
                    for (String connection : claimed) {
                        ConnectionMetadataState cs = volatileState.get(connection);
                        assert(cs != null);
                        cs.processingStep = ConnectionProcessingStep.INDEX;
                    }
                }

                // The intersection drops claimed connections that did not end up in the scanned
                // set, while the messages from all of them are still passed along.
                result.mergeFrom(externalCatalogService.indexConnections(Sets.intersection(
                        new HashSet<>(claimed), dumpService.getScannedConnections()), messagesPerConnection));
            } finally {
                clearState(claimed);
            }
            return result;
        }

        /**
         * The display name includes the connection list as JSON.
         */
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.displayName = "Scan and index connections : " + JSON.json(connections);
            return fp;
        }
    }

    public IndexedAndUnindexed countIndexedAndUnindexed_NT(AuthCtx authCtx) throws Exception {
        IndexedAndUnindexed ret = new IndexedAndUnindexed();
        ret.possiblyUnscannedHive = HadoopLoader.hadoopEnabled();
        try (Transaction t = transactionService.beginRead()) {
            Map<String, DSSConnection> allConnections = connectionsDAO.listUnsafe();
            Set<String> scanned = dumpService.getScannedConnections();
            ret.indexedConnections = scanned.size();
            for (Entry<String, DSSConnection> e : allConnections.entrySet()) {
                if (!(e.getValue() instanceof AbstractSQLConnection) && !(e.getValue() instanceof IcebergConnection)) {
                    continue;
                }
                if (scanned.contains(e.getKey())) {
                    continue;
                }
                ret.unindexedButIndexableConnections++;
            }
        }
        return ret;
    }

    /**
     * Any Throwable from the Hive listing is logged and turned into a fatal message. hiveDatabases
     * then stays null, and only regular connections are listed.
     */
    public ListIndexableConnectionsResponse getIndexableConnections_NT(AuthCtx authCtx) throws Exception {
        ListIndexableConnectionsResponse ret = new ListIndexableConnectionsResponse();
        Set<String> hiveDatabases = null;
        try {
            hiveDatabases = getHiveDatabases_NT(authCtx);
        } catch (Throwable t) {
            logger.errorV(t, "Failed to list indexable Hive connections");
            ret.messages.withFatal(ERR_CONNECTION_LIST_HIVE_FAILED, ExceptionUtils.getMessageWithCauses(t));
        }

        try (Transaction t = transactionService.beginRead()) {
            Map<String, DSSConnection> allConnections = connectionsDAO.listUnsafe();
            Set<String> scanned = dumpService.getScannedConnections();
            for (Entry<String, DSSConnection> e : allConnections.entrySet()) {
                if (!(e.getValue() instanceof AbstractSQLConnection) && !(e.getValue() instanceof IcebergConnection)) {
                    continue;
                }

                ret.scannableConnections.add(e.getKey());

                if (scanned.contains(e.getKey())) {
                    ret.indexableConnections.add(e.getKey());
                }
            }
            if (hiveDatabases != null) {
                for (String hiveDB : hiveDatabases) {
                    // Each Hive database gets a virtual name, so database sales becomes
                    // @virtual(hive-jdbc):sales, and that name is what gets looked up in the
                    // scanned set.
                    String connName = "@virtual(hive-jdbc):"+ hiveDB;
                    ret.scannableConnections.add(connName);
                    if (scanned.contains(connName)) {
                        ret.indexableConnections.add(connName);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns an empty set unless some HDFS connection is freely usable by the user and a
     * metastore kind is found. The loop stops at the first match.
     */
    public Set<String> getHiveDatabases_NT(AuthCtx authCtx) throws Exception {
        Set<String> hiveConnections = new HashSet<>();
        boolean usableHDFSConnectionsExists = false;
        try (Transaction t = transactionService.beginRead()) {
            for (DSSConnection connection : connectionsDAO.listUnsafe().values()) {
                if (connection.isFreelyUsableBy(authCtx) && connection instanceof HDFSConnection) {
                    usableHDFSConnectionsExists = true;
                    break;
                }
            }
        }
        // Called even when no usable HDFS connection was found; a null kind also leaves the result
        // empty.
        MetastoreKind metastoreKind = metastoreInspectionService.getMetastoreKind(authCtx, null);
        if (metastoreKind != null && usableHDFSConnectionsExists) {
            hiveConnections.addAll(metastoreInspectionService.newInspector(metastoreKind).listHiveDatabase(null, "default", authCtx, "__DKU_ANY_PROJECT__"));
        }
        return hiveConnections;
    }

    /**
     * Shared by the service and its inner job threads.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.connections");
}
