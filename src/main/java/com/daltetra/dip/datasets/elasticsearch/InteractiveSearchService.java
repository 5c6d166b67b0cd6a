/*
 * Starts a background search of an Elasticsearch dataset for a caller and returns the future's
 * response. startPublicAPISearchFuture fetches the dataset's connection inside a read transaction
 * and rejects any connection that is not Elasticsearch. It then builds one ElasticSearchIndex and
 * hands FutureService a SimpleFutureThread whose compute runs the query against that index. The
 * thread's payload labels the job and names the dataset as its target.
 */
package com.daltetra.dip.datasets.elasticsearch;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex.ESQueryBuilder.PaginatedInteractiveSearchQuery;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex.SearchResult;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.reflect.TypeToken;

/**
 * Searches the documents of Elasticsearch datasets in the background.
 */
@Service
public class InteractiveSearchService {
    @Autowired private FutureService futureService;
    @Autowired private TransactionService transactionService;
    @Autowired private ConnectionsDAO connectionsDAO;

    /** The caller must have checked the right to read the dataset's data; the connection must be usable by the caller. */
    public FutureResponse<SearchResult> startPublicAPISearchFuture(DSSAuthCtx caller, Dataset dataset, PaginatedInteractiveSearchQuery query) throws Exception {
        DSSConnection c;
        // The transaction closes as soon as the connection is fetched, so the search itself runs
        // outside it.
        try (Transaction t = transactionService.beginRead()) {
            c = connectionsDAO.getMandatoryConnection(caller, dataset.getParams().getConnection());
        }
        // A connection of another type fails here, before any future starts; the message names
        // both the connection and the dataset.
        if (!(c instanceof ElasticSearchConnection es)) {
            throw ErrorContext.iaef("Connection %s of dataset %s is not an Elasticsearch connection", c.name, dataset.getFullName());
        }
        // The index is built on the calling thread and captured by the thread, so compute only has
        // to run the query.
        ElasticSearchIndex index = new ElasticSearchIndex(es, dataset);
        // The TypeToken keeps the full generic type FutureResponse<SearchResult>, which erasure
        // would otherwise lose.
        return futureService.runFuture(new SimpleFutureThread<SearchResult>(caller) {
            @Override
            protected SearchResult compute() throws Exception {
                return index.search(query);
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload payload = FuturePayload.newSimple("searchDataset", "Search dataset " + dataset.getFullName());
                payload.targets.add(new FuturePayload.FuturePayloadTarget(dataset.projectKey, dataset.name, dataset.name, "DATASET"));
                return payload;
            }
        }, 0, new TypeToken<FutureResponse<SearchResult>>() {});
    }
}
