/*
 * Runs a single consumer loop that takes backend events off an unbounded blocking queue and hands
 * each one to the subclass's handleQueueEvent, logging and swallowing any failure so that one bad
 * event does not stop the loop. The constructor derives the thread name from the index name and
 * registers a gauge that reports the queue length under a metric keyed by that name. Subclasses
 * put events into the queue field and can use the deleteById helpers, which remove Lucene
 * documents matching both an _id term and a type filter. The loop ends only when take is
 * interrupted.
 */
package com.daltetra.dip.server.services.catalog;

import com.codahale.metrics.Gauge;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractIndexingQueueHandler implements Runnable {
    /**
     * Unbounded, so producers never block on put. Package-private so code in this package can
     * enqueue directly.
     */
    final BlockingQueue<BackendEvent> queue = new LinkedBlockingQueue<>();
    private final String threadName;
    /**
     * Never changed in this class; subclasses set it, and isInitialized only reads it.
     */
    protected boolean initialized = false;

    protected static Gson gson = new GsonBuilder().serializeNulls().create();

    protected AbstractIndexingQueueHandler(String indexName) {
        threadName = indexName + "-queue-handler";
        // The metrics registry rejects a name it already holds, so building two handlers for the
        // same index name makes this registration throw.
        DSSMetrics.registry().register("dku.catalog.indexing.queue." + indexName + ".size", (Gauge<Integer>) queue::size);
    }

    public abstract void handleQueueEvent(BackendEvent event) throws Exception;

    public boolean isInitialized() {
        return initialized;
    }

    public void run() {
        Thread.currentThread().setName(threadName);
        try {
            BackendEvent event;
            // BlockingQueue.take never returns null, so the loop exits only through the
            // InterruptedException caught below.
            while ((event = queue.take()) != null) {
                // Each event is bracketed by startCurrentCall and endCurrentCall. Because the
                // handler's Throwable is caught, endCurrentCall still runs when handling fails.
                DKULogger.startCurrentCall();
                if (logger.isDebugEnabled())
                    logger.debugV("Indexer handling event type=%s", event.getName());
                try {
                    handleQueueEvent(event);
                } catch (Throwable t) {
                    logger.error("Background indexing failed after " + event.getName() + " event", t);
                }
                if (logger.isDebugEnabled())
                    logger.debugV("Indexer done handling event type=%s", event.getName());
                DKULogger.endCurrentCall();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that take cleared, so the owner of the thread can still
            // see it.
            Thread.currentThread().interrupt();
            logger.error("Indexer thread interrupted", e);
        }
    }

    protected void deleteByQuery(LuceneIndexManager luceneIndexManager, Query query)
            throws IOException, InterruptedException {
        luceneIndexManager.deleteDocuments(query);
    }

    protected void deleteById(LuceneIndexManager luceneIndexManager, Query typeFilterQuery,
            String id) throws IOException, InterruptedException {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        // Both clauses are FILTER, so both must match and neither affects scoring: with id abc and
        // a dataset type filter, only documents with _id abc and that type are removed.
        booleanQueryBuilder.add(new TermQuery(new Term("_id", id)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(typeFilterQuery, BooleanClause.Occur.FILTER);
        BooleanQuery booleanQuery = booleanQueryBuilder.build();
        luceneIndexManager.deleteDocuments(booleanQuery);
    }

    protected void deleteById(LuceneIndexManager luceneIndexManager, String type, String id)
            throws IOException, InterruptedException {
        deleteById(luceneIndexManager, new TermQuery(new Term("_type", type)), id);
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.catalog.queue");

}
