/*
 * Runs full-text searches against the doc-portal Lucene index filled by
 * PythonDocPortalIndexingQueueHandler, using the same field names, analyzer and index manager.
 * search combines a boosted multi-field text query with a filter for non-admin users, limiting
 * hits to the given projects or the global scope. It runs the query on a searcher borrowed from
 * the index manager and turns the top hits into a response. subscribeEvents registers this service
 * for the documentation-generated event, and getQueueHandler exposes the handler that processes
 * it. accessFilter returns null, and access is restricted through the explicit security query in
 * search instead.
 */
package com.daltetra.dip.server.services.catalog.docportal;

import static com.daltetra.dip.server.services.IndexableType.DOC_PORTAL;
import static com.daltetra.dip.server.services.catalog.docportal.PythonDocPortalIndexingQueueHandler.ARGUMENTS_FIELD;
import static com.daltetra.dip.server.services.catalog.docportal.PythonDocPortalIndexingQueueHandler.DOCSTRING_FIELD;
import static com.daltetra.dip.server.services.catalog.docportal.PythonDocPortalIndexingQueueHandler.IMPORT_PATH_FIELD;
import static com.daltetra.dip.server.services.catalog.docportal.PythonDocPortalIndexingQueueHandler.NAME_FIELD;
import static com.daltetra.dip.server.services.catalog.docportal.PythonDocPortalIndexingQueueHandler.PACKAGE_NAME_FIELD;
import static com.daltetra.dip.server.services.catalog.docportal.PythonDocPortalIndexingQueueHandler.PACKAGE_SCOPE_FIELD;
import static com.daltetra.dip.server.services.catalog.docportal.PythonDocPortalIndexingQueueHandler.PROJECT_KEY_FIELD;
import static com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause.Occur.FILTER;
import static com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause.Occur.MUST;
import static com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause.Occur.SHOULD;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.docportal.PythonDocPortalService.PackageScope;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.LuceneSecureIndexReader;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollectorManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PythonDocPortalSearchService extends AbstractSearchService {

    @Autowired
    private PythonDocPortalIndexingQueueHandler queueHandler;

    @Autowired
    @Qualifier("pythonDocPortalMappingsAnalyzer")
    private LuceneMappingsAnalyzer pythonDocPortalMappingsAnalyzer;

    @Autowired
    @Qualifier("pythonDocPortalIndexManager")
    private LuceneIndexManager pythonDocPortalIndexManager;

    @Override
    public AbstractIndexingQueueHandler getQueueHandler() {
        return queueHandler;
    }

    @Override
    @PostConstruct
    public void subscribeEvents() {
        pubSub.subscribe("docportal-documentation-generated", this);
    }

    @Override
    protected Query accessFilter(AuthCtx user) {
        return null;
    }

    /**
     * options.maxSize serves both as the number of top hits kept and as the total-hits threshold.
     * accessibleProjects is only read for non-admin users, and user must be non-null.
     */
    public LuceneResponseWrapper search(String queryString, AuthCtx user, Options options, List<String> accessibleProjects) throws IOException, ParseException, DKUSecurityException {
        LuceneResponseWrapper result = new LuceneResponseWrapper();
        TopScoreDocCollector topDocsCollector = new TopScoreDocCollectorManager(options.maxSize, options.maxSize).newCollector();

        BooleanQuery.Builder rootBooleanQueryBuilder = new BooleanQuery.Builder();

        // Admins see every entry; everyone else gets a non-scoring FILTER clause that restricts
        // results without changing their ranking.
        if (!user.isAdmin()) {
            rootBooleanQueryBuilder.add(getSecurityQuery(accessibleProjects), FILTER);
        }

        // Query: querystring must be in at least one of the fields below.
        Map<String, Float> boosts = new HashMap<>();
        // Relative weights for where the query text matches. A hit in name counts three times a
        // hit in packageName or importPath, and a docstring hit counts twice.
        boosts.put(NAME_FIELD, 3.0f);
        boosts.put(DOCSTRING_FIELD, 2.0f);
        boosts.put(ARGUMENTS_FIELD , 1.5f);
        boosts.put(DOCSTRING_FIELD + ".stem", 1.0f);
        boosts.put(PACKAGE_NAME_FIELD, 1.0f);
        boosts.put(IMPORT_PATH_FIELD, 1.0f);

        Query q = buildStringQuery(queryString, boosts, pythonDocPortalMappingsAnalyzer.getPerFieldAnalyzerWrapper(PythonDocPortalIndexingQueueHandler.TYPE),
                pythonDocPortalMappingsAnalyzer.getMappingForType(PythonDocPortalIndexingQueueHandler.TYPE));
        // MUST makes a text match mandatory, so the security filter alone never returns results.
        rootBooleanQueryBuilder.add(q, MUST);

        Query rootQuery = rootBooleanQueryBuilder.build();

        // The searcher is released in the finally block, so it goes back to the manager even when
        // the search or hit conversion throws.
        IndexSearcher indexSearcher = pythonDocPortalIndexManager.acquireIndexSearcher();

        try {
            LuceneSecureIndexReader secureIndexReader = pythonDocPortalIndexManager.getSecureIndexReader(indexSearcher);

            try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("docportal.search.request")) {
                indexSearcher.search(rootQuery, topDocsCollector);
                addHitsInResponse(secureIndexReader, DOC_PORTAL, topDocsCollector.topDocs(), result, pythonDocPortalIndexManager);
            }
        } finally {
            pythonDocPortalIndexManager.releaseIndexSearcher(indexSearcher);
        }
        // Payloads are serialized after the searcher is released, using the JSON mappings for the
        // doc-portal type.
        result.serializeJsonPayloads(pythonDocPortalMappingsAnalyzer.getJsons(PythonDocPortalIndexingQueueHandler.TYPE));

        return result;
    }

    /**
     * A document passes if its projectKey is one of accessibleProjects or its packageScope is
     * GLOBAL. With two SHOULD clauses and no MUST, at least one must match. An empty project list
     * yields an empty boolean query that matches nothing, leaving only global entries visible.
     */
    private static Query getSecurityQuery(List<String> accessibleProjects) {
        BooleanQuery.Builder accessibleProjectQuery = new BooleanQuery.Builder();
        accessibleProjects.forEach(p -> accessibleProjectQuery.add(new TermQuery(new Term(PROJECT_KEY_FIELD, p)), SHOULD));

        BooleanQuery.Builder globalOrInternalLibQuery = new BooleanQuery.Builder();
        globalOrInternalLibQuery.add(new TermQuery(new Term(PACKAGE_SCOPE_FIELD, PackageScope.GLOBAL.toString())), SHOULD);

        BooleanQuery.Builder securityBooleanQueryBuilder = new BooleanQuery.Builder();
        securityBooleanQueryBuilder.add(accessibleProjectQuery.build(), SHOULD);
        securityBooleanQueryBuilder.add(globalOrInternalLibQuery.build(), SHOULD);

        return securityBooleanQueryBuilder.build();
    }

    /**
     * Caps the number of hits returned per search. Lucene's collector rejects a value that is not
     * positive.
     */
    public static class Options {
        private final int maxSize;

        public Options(int maxSize) {
            this.maxSize = maxSize;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.docportal.search");
}
