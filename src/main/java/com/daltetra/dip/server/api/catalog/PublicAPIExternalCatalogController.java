/*
 * Exposes an admin-only POST endpoint that indexes or scans data connections and then returns
 * their stored metadata. indexConnections(req, resp) validates the body, then authenticates and
 * checks admin rights inside a short read transaction. It then dispatches on indexingMode to the
 * LIGHT path (indexConnections) or the FULL path (scanConnections). Both paths narrow the
 * requested names to what the indexing service reports as eligible, start a job, block until it
 * finishes and return the names used. getConnectionMetadata turns those names into the JSON
 * response.
 */
package com.daltetra.dip.server.api.catalog;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.connections.ConnectionsIndexingService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Sets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/catalog")
public class PublicAPIExternalCatalogController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired private MetaAuthService authService;

    @Autowired private IPermissionsService permissionsService;

    @Autowired private ConnectionsIndexingService indexingService;

    @Autowired private FutureService futureService;

    @Autowired private ConnectionMetadataDAO connectionMetadataDAO;

    enum IndexingMode {
        FULL, // Full scan: scan datasets (count etc) and compute various metrics (disk occupation, last_update, stats, etc)
        LIGHT; // Only compute special metrics on datasets (creation dates, ownership)
    }

    /**
     * Request body. indexingMode starts as FULL from its initializer, so a body that omits it runs
     * a full scan unless deserialization replaces the value. connectionNames is only consulted
     * when indexAllConnections is false.
     */
    public static class IndexRequest {
        public IndexingMode indexingMode = IndexingMode.FULL;
        public Set<String> connectionNames;
        public boolean indexAllConnections;
    }

    /**
     * @api {post} /publicapi/catalog/index Index connections in the catalog
     * @apiName postIndexConnections
     * @apiGroup Catalog
     * @apiDescription Launch the indexing procedure for database and external handler connections
     * @apiBody {Set<String>} connectionNames The names of the connections that should be indexed
     * @apiBody {boolean} indexAllConnections Whether all the server's indexable connections should be indexed
     * @apiBody {IndexingMode} indexingMode Full will execute a deep scan of datasets and compute metrics. LIGHT will only
     * compute creation / ownership dates.
     */
    @AuditedCall({"msgType", "index"})
    @RequestMapping(value = "/index", method = RequestMethod.POST)
    public void indexConnections(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        IndexRequest request = getRequestBodyAs(req, IndexRequest.class);
        // Rejects a body that neither asks for all connections nor names any. An empty
        // connectionNames set passes this check and leads to an empty job and an empty response
        // list.
        if (!request.indexAllConnections && request.connectionNames == null) {
            throw new IllegalArgumentException(
                    "Either indexAllConnections should be true or connectionNames parameter should be specified");
        }
        Set<String> conns = null;
        AuthCtx user;
        // The read transaction covers only authentication and the admin check. It closes before
        // the long blocking index or scan, so it is not held during the wait.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(user);
        }
        // Passing null as the name set means all eligible connections. If indexingMode is neither
        // FULL nor LIGHT, conns stays null and nothing is written to the response.
        if (request.indexingMode == IndexingMode.FULL) {
            conns = scanConnections(user, request.indexAllConnections ? null : request.connectionNames);
        } else if (request.indexingMode == IndexingMode.LIGHT) {
            conns = indexConnections(user, request.indexAllConnections ? null : request.connectionNames);
        }
        if (conns != null) {
            writeJSON(resp, getConnectionMetadata(conns));
        }
    }

    /**
     * LIGHT path: restricts the names to indexableConnections and starts an index job. It returns
     * the set actually submitted, so the caller reports on exactly those connections.
     */
    private Set<String> indexConnections(AuthCtx user, Set<String> connections) throws Exception {
        ConnectionsIndexingService.ListIndexableConnectionsResponse ret = indexingService.getIndexableConnections_NT(user);
        // Requested names that are not indexable are dropped without error. For example, requested
        // {a, b} with indexable {b, c} gives {b}. Sets.intersection returns a live view ordered
        // like the requested set.
        Set<String> conns = connections == null ? ret.indexableConnections : Sets.intersection(connections, ret.indexableConnections);
        logger.info(String.format("Starting to index %d connections: %s", conns.size(), StringUtils.join(conns, ", ")));
        FutureResponse<InfoMessage.InfoMessages> fr = indexingService.startIndex(conns, user);
        // Blocks until the job finishes. Its messages are returned in the connections' metadata.
        fr = futureService.waitForFinalResponse(fr);
        return conns;
    }

    /**
     * FULL path: same flow as the LIGHT path, but it filters on scannableConnections and starts a
     * scan-and-index job, so the admitted names can differ from the LIGHT path.
     */
    private Set<String> scanConnections(AuthCtx user, Set<String> connections) throws Exception {
        ConnectionsIndexingService.ListIndexableConnectionsResponse ret = indexingService.getIndexableConnections_NT(user);
        Set<String> conns = connections == null ? ret.scannableConnections : Sets.intersection(connections, ret.scannableConnections);
        logger.info(String.format("Starting to scan %d connections: %s", conns.size(), StringUtils.join(conns, ", ")));
        FutureResponse<InfoMessage.InfoMessages> fr = indexingService.startScanAndIndex(conns, user);
        fr = futureService.waitForFinalResponse(fr);
        return conns;
    }

    /**
     * Looks up metadata for each name in conns from a single getAll snapshot. Names without a
     * stored entry are skipped, so the list may be shorter than conns; it follows conns' iteration
     * order.
     */
    private List<ConnectionMetadataDAO.ConnectionMetadata> getConnectionMetadata(Set<String> conns) throws IOException {
        Map<String, ConnectionMetadataDAO.ConnectionMetadata> allConnectionsMetadata = connectionMetadataDAO.getAll();
        List<ConnectionMetadataDAO.ConnectionMetadata> result = new ArrayList<>();
        for (String indexableConnection : conns) {
            if (allConnectionsMetadata.containsKey(indexableConnection)) {
                result.add(allConnectionsMetadata.get(indexableConnection));
            }
        }
        return result;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.metrics.api");
}
