/*
 * Owns one on-disk Lucene index: a writer over an FSDirectory, a SearcherManager opened from that
 * writer, and a buffered indexer through which adds, deletes, clears and commits pass. Writer and
 * searchers share one BM25 similarity built from configuration. Searchers must be acquired and
 * released in pairs. They are refreshed on demand or by an optional background reopen thread that
 * is started at most once. close shuts things down in dependency order: buffered indexer, refresh
 * thread, searcher manager, then writer.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.DKUApp;
import com.daltetra.dss.shadelib.org.apache.lucene.index.DirectoryReader;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexReader;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexWriter;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexWriterConfig;
import com.daltetra.dss.shadelib.org.apache.lucene.search.ControlledRealTimeReopenThread;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.SearcherFactory;
import com.daltetra.dss.shadelib.org.apache.lucene.search.SearcherManager;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TotalHitCountCollectorManager;
import com.daltetra.dss.shadelib.org.apache.lucene.search.similarities.BM25Similarity;
import com.daltetra.dss.shadelib.org.apache.lucene.search.similarities.Similarity;
import com.daltetra.dss.shadelib.org.apache.lucene.store.Directory;
import com.daltetra.dss.shadelib.org.apache.lucene.store.FSDirectory;

import java.io.IOException;
import java.nio.file.Path;

public class LuceneSingleIndexManager implements LuceneIndexManager, AutoCloseable {

    private final String indexName;

    private final Path indexPath;

    private final LuceneMappingsAnalyzer luceneMappingsAnalyzer;

    private final IndexWriter indexWriter;

    private final LuceneBufferedIndexer bufferedIndexer;

    private final SearcherManager searcherManager;

    /**
     * Null until startRefreshThread runs, and reset to null by close. This is the only field that
     * is not final.
     */
    private ControlledRealTimeReopenThread<IndexSearcher> refreshThread;

    /**
     * When null, the value is read from configuration when the refresh thread starts, not at
     * construction.
     */
    private final Double periodicRefreshMaxTimeInSec;

    private final Double specificRefreshMinTimeInSec;

    public LuceneSingleIndexManager(String indexName, Path indexPath, LuceneMappingsAnalyzer luceneMappingsAnalyzer) throws IOException {
        this(indexName, indexPath, luceneMappingsAnalyzer, null, null);
    }
    
    public LuceneSingleIndexManager(String indexName, Path indexPath, LuceneMappingsAnalyzer luceneMappingsAnalyzer, Double periodicRefreshMaxTimeInSec, Double specificRefreshMinTimeInSec) throws IOException {
        // BM25 parameters come from configuration, defaulting to k1 1.2 and b 0.75 with overlap
        // discounting on.
        Similarity similarity = new BM25Similarity(
                DKUApp.getParams().getFloatParam("dku.catalog.BM25ParameterK1", 1.2f),
                DKUApp.getParams().getFloatParam("dku.catalog.BM25ParameterB", 0.75f),
                DKUApp.getParams().getBoolParam("dku.catalog.BM25DiscountOverlaps", true));

        this.indexName = indexName;
        this.indexPath = indexPath;
        this.luceneMappingsAnalyzer = luceneMappingsAnalyzer;
        this.indexWriter = buildIndexWriter(indexPath, luceneMappingsAnalyzer, similarity);
        // Opening from the writer rather than the directory lets refreshed searchers see the
        // writer's changes before they are committed. The factory applies the same similarity to
        // each searcher.
        this.searcherManager = new SearcherManager(this.indexWriter, new IndexSearcherFactory(similarity));
        // Commit thresholds and queue size come from configuration with defaults 50000 documents,
        // 300 seconds and 100000 entries.
        this.bufferedIndexer = new LuceneBufferedIndexer(indexWriter,this.luceneMappingsAnalyzer,indexName,
                DKUApp.getParams().getIntParam("dku.catalog.commitMaxDocumentCount", 50000),
                DKUApp.getParams().getIntParam("dku.catalog.commitMaxTimeInSec", 300),
                DKUApp.getParams().getIntParam("dku.catalog.queue.size", 100000));
        this.periodicRefreshMaxTimeInSec = periodicRefreshMaxTimeInSec;
        this.specificRefreshMinTimeInSec = specificRefreshMinTimeInSec;
    }

    @Override
    public LuceneMappingsAnalyzer getMappingsAnalyzer() {
        return luceneMappingsAnalyzer;
    }

    @Override
    public void commitIndexWriter() throws InterruptedException {
        bufferedIndexer.commit();
    }

    @Override
    public void commitIndexWriterAndRefreshIndexSearcherOrWait() throws IOException, InterruptedException {
        commitIndexWriter();
        // Committing first and then blocking until a refresh completes means a searcher acquired
        // afterwards is reopened after the commit call returned.
        refreshIndexSearcherOrWait();
    }

    @Override
    public void clearIndex() throws InterruptedException {
        bufferedIndexer.deleteAll();
    }

    @Override
    public IndexSearcher acquireIndexSearcher() throws IOException {
        // Each acquire raises the reference count of the current searcher, so it must be matched
        // by releaseIndexSearcher or the old reader stays open.
        return searcherManager.acquire();
    }

    @Override
    public void releaseIndexSearcher(IndexSearcher indexSearcher) throws IOException {
        searcherManager.release(indexSearcher);
    }

    @Override
    public boolean refreshIndexSearcher() throws IOException {
        // Returns false without refreshing when another thread is already refreshing. It returns
        // true once the searcher is current, even if nothing changed.
        return searcherManager.maybeRefresh();
    }

    @Override
    public void refreshIndexSearcherOrWait() throws IOException {
        // Unlike refreshIndexSearcher, waits for any refresh in progress instead of giving up.
        searcherManager.maybeRefreshBlocking();
    }

    @Override
    public LuceneSecureIndexReader getSecureIndexReader(IndexSearcher indexSearcher) {
        return LuceneSecureIndexReader.fromIndexSearcher(luceneMappingsAnalyzer, indexSearcher);
    }

    @Override
    public boolean indexExists() throws IOException {
        // Opens a fresh FSDirectory on each call and checks for a commit, so it reports false
        // until a first commit is on disk.
        return DirectoryReader.indexExists(FSDirectory.open(indexPath));
    }

    @Override
    public String getIndexName() {
        return indexName;
    }

    @Override
    public void close() throws IOException {
        // The buffered indexer writes through indexWriter, so it closes first and the writer
        // closes last, after everything that uses it.
        bufferedIndexer.close();
        if (refreshThread != null) {
            refreshThread.close();
            refreshThread = null;
        }
        searcherManager.close();
        indexWriter.close();
    }

    @Override
    public void startRefreshThread() {
        // Calling this again is a no-op. Null timings fall back to configuration, defaulting to
        // 10.0 s maximum and 0.1 s minimum staleness.
        if (refreshThread != null) {
            return;
        }
        refreshThread = startRefreshThread(periodicRefreshMaxTimeInSec == null ? DKUApp.getParams().getDoubleParam("dku.catalog.periodicRefreshMaxTimeInSec", 10.0) : periodicRefreshMaxTimeInSec, specificRefreshMinTimeInSec == null ? DKUApp.getParams().getDoubleParam("dku.catalog.specificRefreshMinTimeInSec", 0.1) : specificRefreshMinTimeInSec);
    }

    private ControlledRealTimeReopenThread<IndexSearcher> startRefreshThread(double periodicRefreshMaxTimeInSec, double specificRefreshMinTimeInSec) {
        if (refreshThread != null) {
            throw new IllegalStateException("An indexing thread is already started");
        }
        // The thread reopens the searcher at least every periodicRefreshMaxTimeInSec seconds. It
        // reopens as soon as specificRefreshMinTimeInSec allows when a caller waits for a specific
        // writer generation.
        ControlledRealTimeReopenThread<IndexSearcher> indexThread = new ControlledRealTimeReopenThread<>(indexWriter, searcherManager, periodicRefreshMaxTimeInSec, specificRefreshMinTimeInSec);
        indexThread.setName("catalog-refresh-" + getIndexName());
        // One priority step below the caller, floored at MIN_PRIORITY. A caller at 5 gives 4, and
        // a caller at 1 stays at 1.
        indexThread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.currentThread().getPriority() - 1));
        // Daemon, so a forgotten thread does not keep the JVM alive; close still stops it
        // explicitly.
        indexThread.setDaemon(true);
        indexThread.start();
        return indexThread;
    }
    
    private static IndexWriter buildIndexWriter(Path indexPath, LuceneMappingsAnalyzer luceneMappingsAnalyzer, Similarity similarity) throws IOException {
        Directory directory = FSDirectory.open(indexPath);
        // The per-field wrapper lets each field be analyzed with the analyzer its mapping assigns.
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper());
        indexWriterConfig.setSimilarity(similarity);
        return new IndexWriter(directory, indexWriterConfig);
    }
    
    private static class IndexSearcherFactory extends SearcherFactory {

        private final Similarity similarity;

        public IndexSearcherFactory(Similarity similarity) {
            this.similarity = similarity;
        }

        @Override
        public IndexSearcher newSearcher(IndexReader indexReader, IndexReader previousIndexReader) {
            // Every searcher that SearcherManager opens or reopens gets the writer's similarity,
            // so scores reflect the configured BM25 parameters.
            IndexSearcher indexSearcher = new IndexSearcher(indexReader);
            indexSearcher.setSimilarity(similarity);
            return indexSearcher;
        }
    }

    /**
     * Convenience method to add a document to the index
     */
    @Override
    public void addDocument(LuceneDocBuilder doc) throws InterruptedException {
        bufferedIndexer.add(doc);
    }

    /**
     * Convenience method to delete a set of document from the index
     */
    @Override
    public void deleteDocuments(Query query) throws IOException, InterruptedException {
        // Counts matches with a temporarily acquired searcher, which the finally block releases
        // even if the search throws. The delete is queued only when the count, as of that
        // searcher's last refresh, is above zero, and the count is passed along with the query.
        int totalHitCount = 0;
        IndexSearcher indexSearcher = acquireIndexSearcher();
        try {
            final TotalHitCountCollectorManager collectorManager = new TotalHitCountCollectorManager();
            totalHitCount = indexSearcher.search(query, collectorManager);
        } finally {
            releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }
        if (totalHitCount > 0) {
            bufferedIndexer.delete(query, totalHitCount);
        }
    }
    
}
