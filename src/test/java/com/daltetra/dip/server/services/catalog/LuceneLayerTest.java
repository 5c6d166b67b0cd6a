/*
 * Builds a small Lucene index in a fresh temporary folder for each test and exercises the
 * catalog's Lucene classes on it. One LuceneMappingsAnalyzer, built once from the internal index
 * schema, supplies the per-field analyzers, type mappings and term vector mappings. parse turns a
 * query string into a Lucene query over the dataset fields in BOOSTS, and index passes document
 * builders through an indexing queue handler running on its own thread, then commits. Each test
 * acquires a searcher from the index manager and releases it in a finally block.
 */
package com.daltetra.dip.server.services.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.QueryParser;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopDocs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * The Lucene layer on a small index under a temporary folder: parsing, synonyms, highlighting,
 * indexing through a queue handler.
 */
public class LuceneLayerTest {
    /**
     * Built once and shared by all tests, since every index and parser reads its mappings.
     */
    static LuceneMappingsAnalyzer lma;
    /**
     * A new index for each test, closed after that test ends.
     */
    LuceneSingleIndexManager im;
    /**
     * Holds both the fields a bare word searches and their weights: a match in name or name.raw
     * scores five times one in description or type, which is why parsed queries show ^5.0 on the
     * name clauses.
     */
    static final Map<String, Float> BOOSTS = Map.of("name", 5f, "name.raw", 5f, "description", 1f, "type", 1f);

    @BeforeAll
    static void setUp() throws Exception {
        BackendHarness.start(); // the data directory the index settings are read from
        lma = new LuceneMappingsAnalyzer("test", resource("internal/index-schema-internal.json"),
                Set.of("_type", "projectKey.raw", "tag.raw"), Set.of("tag", "type"), Map.of());
    }

    @BeforeEach
    void newIndex() throws Exception {
        // nanoTime keeps the index names apart across tests, and a new temporary directory keeps
        // their files apart.
        im = new LuceneSingleIndexManager("test-" + System.nanoTime(), Files.createTempDirectory("lucene"), lma);
    }

    @AfterEach
    void closeIndex() throws Exception {
        im.close();
    }

    static String resource(String path) throws Exception {
        // The path is relative, so it resolves inside this class's package on the classpath.
        try (InputStream is = LuceneLayerTest.class.getResourceAsStream(path)) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Query parse(String q) throws Exception {
        // A new parser for each query, built over the dataset type's analyzers and mapping.
        CustomMultiFieldQueryParser p = new CustomMultiFieldQueryParser(BOOSTS.keySet().toArray(new String[0]),
                lma.getPerFieldAnalyzerWrapper("dataset"), BOOSTS, lma.getMappingForType("dataset"),
                new CustomMultiFieldQueryParser.ParserOptions(true, false));
        // AND makes every token of a split term required, so Sales_Ord* becomes +name:sales
        // +name:ord* instead of matching either word alone.
        p.setDefaultOperator(QueryParser.Operator.AND);
        return p.parse(q);
    }

    TopDocs search(IndexSearcher s, String q) throws Exception {
        return s.search(parse(q), 10);
    }

    /** Indexes through a queue handler's thread, then waits for the flush. */
    void index(LuceneDocBuilder... docs) throws Exception {
        // Exactly one event is queued, so a single countdown means every document has been handed
        // to the index.
        CountDownLatch handled = new CountDownLatch(1);
        AbstractIndexingQueueHandler handler = new AbstractIndexingQueueHandler("test-" + System.nanoTime()) {
            @Override
            public void handleQueueEvent(BackendEvent event) throws Exception {
                // Adds the documents on the handler's thread, not on the test's.
                for (LuceneDocBuilder d : docs) im.addDocument(d);
                handled.countDown();
            }
        };
        Thread t = new Thread(handler);
        t.start();
        handler.queue.put(new BackendEvent("object-change"));
        // Waiting here keeps the commit from running before the documents have been added.
        handled.await();
        // Added documents become searchable only after this commit and refresh.
        im.commitIndexWriterAndRefreshIndexSearcherOrWait();
        // Stops the handler's thread once its one event has been handled.
        t.interrupt();
    }

    static LuceneDocBuilder dataset(String id, String name, String description) {
        // The document id is P. followed by the id, so dataset a is stored with _id P.a; all
        // documents share projectKey P.
        return LuceneDocBuilder.from("dataset", lma, "P." + id).addString("id", id).addString("name", name)
                .addString("description", description).addString("projectKey", "P");
    }

    @Test
    public void queryParsing() throws Exception {
        // A bare word searches every field, the best one scoring; a mapped string field gets the exact text.
        String q = parse("orders").toString();
        assertTrue(q.contains("(name:orders)^5.0") && q.contains("(name.raw:orders)^5.0") && q.contains("description:orders"), q);
        // Quotes give a phrase on analyzed fields; a trailing * a lowercased prefix, split like the field's tokens.
        assertTrue(parse("\"big orders\"").toString().contains("name:\"big orders\""));
        String prefix = parse("Sales_Ord*").toString();
        assertTrue(prefix.contains("+name:sales +name:ord*") && prefix.contains("name.raw:sales_ord*"), prefix);
    }

    @Test
    public void indexedThroughQueueThenFoundAfterFlush() throws Exception {
        index(dataset("a", "customerOrders", "Orders of the customers"), dataset("b", "stock", "Warehouse stock"));
        IndexSearcher s = im.acquireIndexSearcher();
        try {
            // Camel case and underscores split the name into words.
            TopDocs hits = search(s, "orders");
            // Only a matches: its name splits into customer and orders, and b mentions neither
            // word.
            assertEquals(1, hits.totalHits.value);
            assertEquals("P.a", s.storedFields().document(hits.scoreDocs[0].doc).get("_id"));
            // Both documents carry projectKey P, matched exactly on the raw field.
            assertEquals(2, s.search(new TermQuery(new Term("projectKey.raw", "P")), 10).totalHits.value);
        } finally {
            im.releaseIndexSearcher(s);
        }
        // Indexing the same id again replaces the document.
        index(dataset("a", "customerOrders", "renamed"));
        s = im.acquireIndexSearcher();
        try {
            // The old description no longer matches and the new one does; numDocs stays 2 because
            // a was replaced, not added next to b.
            assertEquals(0, search(s, "customers").totalHits.value);
            assertEquals(1, search(s, "renamed").totalHits.value);
            assertEquals(2, s.getIndexReader().numDocs());
        } finally {
            im.releaseIndexSearcher(s);
        }
    }

    @Test
    public void synonymsFoundAtSearch() throws Exception {
        Map<String, Map<String, List<String>>> synonyms = new Gson().fromJson(resource("internal/index-synonyms-internal.json"),
                new TypeToken<Map<String, Map<String, List<String>>>>() {}.getType());
        // Copies the synonym list, so the type name itself can be appended to it.
        List<String> types = new ArrayList<>(synonyms.get("dataset").get("PostgreSQL"));
        types.add("PostgreSQL");
        // Every synonym and the type name go into type, and the type name alone into type_raw; a
        // query for postgres must reach the document through these values.
        index(dataset("pg", "accounts", "").addStrings("type", types).addString("type_raw", "PostgreSQL"));
        IndexSearcher s = im.acquireIndexSearcher();
        try {
            TopDocs hits = search(s, "postgres");
            assertEquals(1, hits.totalHits.value);
            assertEquals("P.pg", s.storedFields().document(hits.scoreDocs[0].doc).get("_id"));
        } finally {
            im.releaseIndexSearcher(s);
        }
    }

    @Test
    public void highlightsAHit() throws Exception {
        index(dataset("h", "monthly_revenue", "Revenue per month and per region of the sales team"));
        IndexSearcher s = im.acquireIndexSearcher();
        try {
            Query q = parse("revenue");
            TopDocs hits = s.search(q, 1);
            // Reads the stored document of the top hit, for type DATASET, through the index
            // manager's secure reader.
            LuceneSecureIndexReader reader = im.getSecureIndexReader(s);
            Document doc = reader.document(hits.scoreDocs[0].doc, IndexableType.DATASET);
            // Collects the highlight fragments per field; the hit is tied to this index's name.
            LuceneResponseWrapper.Hit hit = new LuceneResponseWrapper.Hit(im.getIndexName());
            LuceneHighlighter.highlight(q, reader, doc, hits.scoreDocs[0].doc, Set.of("name", "description"), Set.of(),
                    lma.getTermVectorMappingForType("dataset"), lma.getPerFieldAnalyzerWrapper("dataset"), hit);
            // The name has term vectors (fast highlighter), the description is re-analyzed.
            assertEquals(List.of("monthly_<em>revenue</em>"), hit.highlight.get("name"));
            assertTrue(hit.highlight.get("description").get(0).startsWith("<em>Revenue</em> per month"), hit.highlight.toString());
        } finally {
            im.releaseIndexSearcher(s);
        }
    }
}
