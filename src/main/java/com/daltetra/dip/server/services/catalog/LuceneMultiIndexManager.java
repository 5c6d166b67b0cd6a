/*
 * Presents several index managers as one logical, read-only index. Lifecycle calls (commit,
 * refresh, clear, starting refresh threads) are forwarded to every child in index-name order.
 * Searching uses a composite searcher built over a MultiReader of one acquired searcher per child.
 * A searcher from acquireIndexSearcher must go back through this manager's releaseIndexSearcher so
 * each child gets back the searcher it handed out. Adds and deletes are refused, since no writer
 * is owned here and documents go through the individual managers.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexReader;
import com.daltetra.dss.shadelib.org.apache.lucene.index.MultiReader;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

public class LuceneMultiIndexManager implements LuceneIndexManager {
    
    private final String indexName;

    private final LuceneMultiMappingsAnalyzer luceneMappingsAnalyzer;

    /**
     * Keyed by each child's own index name. The TreeMap fixes the order in which children are
     * visited.
     */
    private final SortedMap<String, LuceneIndexManager> indexManagers;

    public LuceneMultiIndexManager(String indexName, LuceneMultiMappingsAnalyzer luceneMappingsAnalyzer, LuceneIndexManager... indexManagers) {
        this.indexName = indexName;
        this.luceneMappingsAnalyzer = luceneMappingsAnalyzer;
        // A duplicate child name aborts construction through the throwing merger instead of
        // silently keeping one manager.
        this.indexManagers = Arrays.stream(indexManagers)
                .collect(Collectors.toMap(LuceneIndexManager::getIndexName, Function.identity(), new LuceneIndexManagerThrowMerger(), TreeMap::new));
    }

    @Override
    public LuceneMappingsAnalyzer getMappingsAnalyzer() {
        return luceneMappingsAnalyzer;
    }
    
    @Override
    public void commitIndexWriter() throws InterruptedException {
        // Children commit one after another. An exception from one stops the loop, so later
        // children are not committed.
        for (LuceneIndexManager indexManager: indexManagers.values()) {
            indexManager.commitIndexWriter();
        }
    }

    @Override
    public void commitIndexWriterAndRefreshIndexSearcherOrWait() throws IOException, InterruptedException {
        for (LuceneIndexManager indexManager: indexManagers.values()) {
            indexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        }
    }

    @Override
    public void clearIndex() throws InterruptedException {
        for (LuceneIndexManager indexManager: indexManagers.values()) {
            indexManager.clearIndex();
        }
    }

    @Override
    public IndexSearcher acquireIndexSearcher() throws IOException {
        // The composite keeps this name-to-searcher map so release can return each child searcher
        // to the manager that produced it.
        Map<String, IndexSearcher> subIndexSearchers = new HashMap<>(indexManagers.size());
        for (String indexName: indexManagers.keySet()) {
            subIndexSearchers.put(indexName, indexManagers.get(indexName).acquireIndexSearcher());
        }
        return new LuceneMultiIndexSearcher(subIndexSearchers);
    }

    @Override
    public void releaseIndexSearcher(IndexSearcher indexSearcher) throws IOException {
        // Rejects any searcher that is not a composite or whose child names differ from this
        // manager's, since releasing it per name would otherwise hit wrong or missing entries.
        if (!(indexSearcher instanceof LuceneMultiIndexSearcher) || !indexManagers.keySet().equals(((LuceneMultiIndexSearcher) indexSearcher).getSubIndexSearchers().keySet())) {
            throw new IllegalStateException("Provided index searcher does not match the multi index manager");
        }
        for (String indexName: indexManagers.keySet()) {
            indexManagers.get(indexName).releaseIndexSearcher(((LuceneMultiIndexSearcher) indexSearcher).getSubIndexSearchers().get(indexName));
        }
    }

    @Override
    public boolean refreshIndexSearcher() throws IOException {
        // Starts true so an empty set reports refreshed. The non-short-circuit &= still refreshes
        // every child after one returns false, and the result is true only if all of them return
        // true.
        boolean refreshed = true;
        for (LuceneIndexManager indexManager: indexManagers.values()) {
            refreshed &= indexManager.refreshIndexSearcher();
        }
        return refreshed;
    }

    @Override
    public void refreshIndexSearcherOrWait() throws IOException {
        for (LuceneIndexManager indexManager: indexManagers.values()) {
            indexManager.refreshIndexSearcherOrWait();
        }
    }

    @Override
    public LuceneSecureIndexReader getSecureIndexReader(IndexSearcher indexSearcher) {
        // Builds the reader from the composite searcher with the multi-mappings analyzer passed at
        // construction.
        return LuceneSecureIndexReader.fromIndexSearcher(luceneMappingsAnalyzer, indexSearcher);
    }

    @Override
    public void startRefreshThread() {
        for (LuceneIndexManager indexManager: indexManagers.values()) {
            indexManager.startRefreshThread();
        }
    }

    @Override
    public boolean indexExists() throws IOException {
        // Stops at the first child without an index. With no children this returns true.
        for (LuceneIndexManager indexManager: indexManagers.values()) {
            if (!indexManager.indexExists()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getIndexName() {
        return indexName;
    }

    @Override
    public void addDocument(LuceneDocBuilder doc) {
        throw new UnsupportedOperationException("Multi index manager does not own an index writer");
    }

    @Override
    public void deleteDocuments(Query query) {
        throw new UnsupportedOperationException("Multi index manager does not own an index writer");
    }

    /**
     * Its reader is a MultiReader over the children's readers, so its document numbers span all
     * children. It also retains the child searchers for release.
     */
    private static class LuceneMultiIndexSearcher extends IndexSearcher {

        private final Map<String, IndexSearcher> subIndexSearchers;

        public LuceneMultiIndexSearcher(Map<String, IndexSearcher> subIndexSearchers) throws IOException {
            super(new MultiReader(subIndexSearchers.values().stream().map(IndexSearcher::getIndexReader).toArray(IndexReader[]::new)));
            this.subIndexSearchers = subIndexSearchers;
        }

        public Map<String, IndexSearcher> getSubIndexSearchers() {
            return subIndexSearchers;
        }
    }

    /**
     * Used as the toMap merge function, so it runs only when two managers report the same name.
     */
    private static class LuceneIndexManagerThrowMerger implements BinaryOperator<LuceneIndexManager> {

        @Override
        public LuceneIndexManager apply(LuceneIndexManager im1, LuceneIndexManager im2) {
            throw new IllegalStateException("Indexes cannot share the same name: " + im1.getIndexName());
        }
        
    }

}
