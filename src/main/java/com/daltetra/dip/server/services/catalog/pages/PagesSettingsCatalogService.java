/*
 * Searches the page-settings Lucene index for pages matching a user query. Results are narrowed by
 * optional scope values and by the caller's permission flags, and can include per-scope counts.
 * search combines a scope filter, a security filter and a scored text query into one root query.
 * It runs that query with a top-docs collector and a facets collector on a searcher borrowed from
 * pageIndexManager, then may retry once with an escaped query after a parse error or when nothing
 * matches. The queue handler and the subscription to "page-settings-force-index-all" on pubSub
 * connect the service to the indexing side of AbstractSearchService.
 */
package com.daltetra.dip.server.services.catalog.pages;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.LuceneSecureIndexReader;
import com.daltetra.dip.server.services.catalog.PageSettingsCatalogService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetResult;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.Facets;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetsCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetsCollectorManager;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.LabelAndValue;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.DefaultSortedSetDocValuesReaderState;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetCounts;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.QueryParser;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Collector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MultiCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollector;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollectorManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service to search pages through catalog API.
 */
@Service
public class PagesSettingsCatalogService extends AbstractSearchService implements PageSettingsCatalogService{

    @Autowired
    private PagesSettingsIndexingQueueHandler queueHandler;
    @Autowired
    private PagesSettingsCatalogPermissionService pagesSettingsCatalogPermissionService;
    @Autowired
    @Qualifier("pageMappingsAnalyzer")
    private LuceneMappingsAnalyzer pageLuceneMappingsAnalyzer;
    @Autowired
    @Qualifier("pageIndexManager")
    private LuceneIndexManager pageIndexManager;

    protected static final DKULogger logger = DKULogger.getLogger(PagesSettingsCatalogService.class.getSimpleName());
    public static final String TYPE = IndexableType.PAGE.index();
    /**
     * Caps how many scope labels the facet aggregation returns.
     */
    private static final int MAX_NB_SCOPE = 1000;

    @Override
    public AbstractIndexingQueueHandler getQueueHandler() {
        return queueHandler;
    }

    @Override
    public void subscribeEvents() {
        pubSub.subscribe("page-settings-force-index-all", this);
    }

    /**
     * Returns null; search builds its own permission filter from getSecurityQuery instead.
     */
    @Override
    protected Query accessFilter(AuthCtx user) {
        return null;
    }

    @Override
    public LuceneResponseWrapper search(String queryString, Map<String, List<String>> inputFacets, AuthCtx user, boolean retryEscaped, PageSettingsCatalogService.Options options) throws IOException, ParseException, DKUSecurityException {
        final LuceneResponseWrapper result = new LuceneResponseWrapper();
        // Both the hit count and the total-hits threshold are set to maxSize, so hits up to that
        // number are counted exactly; the zero-hit check below relies on this count.
        final TopScoreDocCollector topDocsCollector = new TopScoreDocCollectorManager(options.getMaxSize(), options.getMaxSize()).newCollector();
        FacetsCollector facetsCollector = new FacetsCollectorManager().newCollector();
        BooleanQuery.Builder rootBooleanQueryBuilder = new BooleanQuery.Builder();

        // Scope values are combined as SHOULD clauses, so any one of them matches. The combined
        // query is wrapped as MUST and added as FILTER, so it restricts results without affecting
        // scores. Values are lowercased first, so ["Admin", "Project"] matches scope terms "admin"
        // or "project". A missing or empty scope list adds no filter.
        if (inputFacets != null && inputFacets.containsKey("scope") && !inputFacets.get("scope").isEmpty()) {
            BooleanQuery.Builder boolQueryBuilder = new BooleanQuery.Builder();
            for (String value : inputFacets.get("scope")) {
                boolQueryBuilder.add(new TermQuery(new Term("scope", value.toLowerCase())), BooleanClause.Occur.SHOULD);
            }
            Query intermediateFilterQuery = boolQueryBuilder.build();
            rootBooleanQueryBuilder.add(new BooleanQuery.Builder().add(intermediateFilterQuery, BooleanClause.Occur.MUST).build(), BooleanClause.Occur.FILTER);
        }
        // The cast requires the caller to pass a DSSAuthCtx. Any other AuthCtx fails here with a
        // ClassCastException before any search runs.
        rootBooleanQueryBuilder.add(getSecurityQuery(pagesSettingsCatalogPermissionService.getPermissionParams((DSSAuthCtx) user, options.getProjectKey())), BooleanClause.Occur.FILTER);
        // Matches in name weigh three times as much as matches in path when scoring.
        Map<String, Float> boosts = new HashMap<>();
        boosts.put("name", 3.0f);
        boosts.put("path", 1.0f);
        Query q;
        try {
             q = buildStringQuery(
                     queryString,
                    boosts,
                     this.pageLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(TYPE),
                     pageLuceneMappingsAnalyzer.getMappingForType(TYPE)
            );
        } catch (ParseException e) {
            // Retries only once: the recursive call passes retryEscaped false, so a second parse
            // failure is rethrown. An already escaped string is rethrown directly.
            if (retryEscaped && ! AbstractSearchService.isEscapedQueryString(queryString)) {
                queryString = QueryParser.escape(queryString);
                return search(queryString, inputFacets, user, false, options);
            } else {
                throw e;
            }
        }

        rootBooleanQueryBuilder.add(q, BooleanClause.Occur.MUST);
        Query rootQuery = rootBooleanQueryBuilder.build();

        FacetResult facetResult = null;
        // Every acquired searcher must be returned to pageIndexManager; the finally block does
        // this even when the search or facet counting throws.
        IndexSearcher indexSearcher = pageIndexManager.acquireIndexSearcher();
        try {
            LuceneSecureIndexReader secureIndexReader = pageIndexManager.getSecureIndexReader(indexSearcher);
            try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("pages-settings.search.request")) {
                // One pass over the index feeds both the top-docs collector and the facets
                // collector.
                indexSearcher.search(rootQuery, MultiCollector.wrap(new Collector[]{topDocsCollector, facetsCollector}));
                addHitsInResponse(secureIndexReader, IndexableType.forName(TYPE), topDocsCollector.topDocs(), result, pageIndexManager);
                // Facet counts are computed only when the options ask for aggregation and the
                // index has documents; otherwise facetResult stays null and no "navigation"
                // aggregation is added.
                if (options.needsAggregation() && !secureIndexReader.isIndexEmpty()) {
                    SortedSetDocValuesReaderState state = new DefaultSortedSetDocValuesReaderState(secureIndexReader.getIndexReader(), "facet_scope", pageLuceneMappingsAnalyzer.getFacetsConfig());
                    Facets facets = new SortedSetDocValuesFacetCounts(state, facetsCollector);
                    facetResult = facets.getTopChildren(MAX_NB_SCOPE, "facet_scope");
                }
            }
        } finally {
            pageIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        if (facetResult!=null) {
            // The aggregation holds a list copy of the labels with their counts, and its total is
            // taken from facetResult.value.
            List<LabelAndValue> labelAndValueList = new ArrayList<>(Arrays.asList(facetResult.labelValues));
            LuceneResponseWrapper.Aggregation aggregation =
                    new LuceneResponseWrapper.Aggregation(labelAndValueList, facetResult.value.intValue());
            result.aggregations.put("navigation", aggregation);
        }
        // In case the query entered by the user raises no error but still returns no hit,
        // we retry by escaping it (an escaped search gives a different output, so we may still have hits in the end)
        if (result.totalHits.value == 0 && retryEscaped && ! AbstractSearchService.isEscapedQueryString(queryString)) {
            queryString = QueryParser.escape(queryString);
            return search(queryString, inputFacets, user, false, options);
        } else {
            // JSON payloads are serialized only on the result that is actually returned, never on
            // a result discarded by a retry.
            result.serializeJsonPayloads(pageLuceneMappingsAnalyzer.getJsons(TYPE));
            return result;
        }
    }

    /**
     * @param permissionParams map of permission and boolean indicating whether user has this permission or not
     * @return a lucene query with SHOULD clauses built from permissionParams where terms are filtered to keep only those with value to true
     */
    private static Query getSecurityQuery(final Map<String, Boolean> permissionParams) {
        // Every clause is SHOULD with no MUST, so a page passes if its permission field holds the
        // marker value or any key whose flag is true. Example: {user.isAdmin: true,
        // project.isAdmin: false} gives clauses for "__DKU__NULL__VALUE__" and "user.isAdmin"
        // only. False and absent flags add nothing.
        BooleanQuery.Builder securityBooleanQueryBuilder = new BooleanQuery.Builder();
        Set<String> permissions = permissionParams.entrySet().stream().filter(Map.Entry::getValue)
                .map(Map.Entry::getKey).collect(Collectors.toSet());
        // Adding a fake permission value to support the case where there are no
        // permissions assigned to the user. In that case, we want them to see pages with
        // no permissions and not nothing.
        securityBooleanQueryBuilder.add(new TermQuery(new Term("permission", "__DKU__NULL__VALUE__")), BooleanClause.Occur.SHOULD);
        // Adding a SHOULD clause for every permission
        permissions.forEach(p -> securityBooleanQueryBuilder.add(new TermQuery(new Term("permission", p)), BooleanClause.Occur.SHOULD));
        return securityBooleanQueryBuilder.build();


    }
}
