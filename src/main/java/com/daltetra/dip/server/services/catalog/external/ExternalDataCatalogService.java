/*
 * Runs full-text searches over a Lucene index of external database tables and queues connections
 * for indexing into it. searchExternal turns the query string into a boosted multi-field query,
 * adds user-dependent clauses through the inherited builder, then runs it against the searcher
 * taken from the external index manager. After that it collects hits and facets and strips related
 * projects the user may not read. indexConnections hands work to the queue handler owned by this
 * service and merges its per-connection messages. The analyzer and index manager injected under
 * the "external" qualifiers supply the mappings and searchers for every lookup.
 */
package com.daltetra.dip.server.services.catalog.external;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.LuceneIndexException;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.catalog.LuceneMigrationHelper;
import com.daltetra.dip.server.services.catalog.LuceneQueryWrapper;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.LuceneSecureIndexReader;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.QueryParser;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopDocs;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollectorManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExternalDataCatalogService extends AbstractSearchService {

    @Autowired private TransactionService transactionService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired @Qualifier("externalMappingsAnalyzer") private LuceneMappingsAnalyzer externalLuceneMappingsAnalyzer;
    @Autowired @Qualifier("externalIndexManager") private LuceneIndexManager externalIndexManager;

    /**
     * Built here rather than injected, so each service instance owns one handler; getQueueHandler
     * and indexConnections both use this same instance.
     */
    private ExternalCatalogIndexingQueueHandler queueHandler = new ExternalCatalogIndexingQueueHandler();

    private static final DKULogger logger = DKULogger.getLogger("dku.catalog.external.service");
    private static final Gson gson = new Gson();
    /**
     * Index name of the TABLE type; every analyzer mapping, facet and JSON lookup below is keyed
     * by it.
     */
    public static final String TYPE = IndexableType.TABLE.index();

    @Override
    public AbstractIndexingQueueHandler getQueueHandler() {
        return queueHandler;
    }

    /**
     * Whatever the queue handler leaves in messagesPerConnection is merged into one InfoMessages,
     * including entries the caller put in the map beforehand.
     */
    public InfoMessage.InfoMessages indexConnections(Collection<String> connectionNames,
                                         Map<String, InfoMessage.InfoMessages> messagesPerConnection) throws Exception {
        InfoMessage.InfoMessages result = new InfoMessage.InfoMessages();
        queueHandler.indexConnections(connectionNames, messagesPerConnection);

        // Merge all the messages
        for (InfoMessage.InfoMessages messages : messagesPerConnection.values()) {
            result.mergeFrom(messages);
        }
        return result;
    }

    @Override
    public void subscribeEvents() {
        // Nothing to do for now
    }

    /**
     * retryEscaped allows at most one retry, because both recursive calls pass false. A maxSize of
     * zero or less falls back to MAX_RESULTS, and explainDocId is only forwarded to the
     * explanation logger.
     */
    public LuceneResponseWrapper searchExternal(String q, Map<String, List<String>> facets, AuthCtx user,
                               boolean retryEscaped, @Nullable String explainDocId,
                               int maxSize) throws Exception {
        LuceneResponseWrapper result = new LuceneResponseWrapper();

        LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();

        Map<String, Float> boosts = getSearchableFields();
        Query stringQuery;
        try {
            // Field boosts, analyzers and mappings all come from the external analyzer for TYPE,
            // so the query uses the same analysis as the indexed documents.
            stringQuery = buildStringQuery(q, boosts, externalLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(TYPE), externalLuceneMappingsAnalyzer.getMappingForType(TYPE));
        } catch (ParseException e) {
            // retry with the escaped version of the query
            if (retryEscaped && !AbstractSearchService.isEscapedQueryString(q)) {
                String qString = QueryParser.escape(q);
                // For example, an unbalanced "name:(" fails to parse, so the escaped form
                // "name\:\(" is searched once as literal text. A query that is already escaped
                // rethrows instead of looping.
                return searchExternal(qString, facets, user, false, explainDocId, maxSize);
            } else {
                throw e;
            }
        }

        BooleanQuery.Builder boolQueryBuilder = buildBoolQueryBuilder(stringQuery, user);

        luceneQueryWrapper.setQuery(boolQueryBuilder.build());
        prepareSearch(facets, externalLuceneMappingsAnalyzer.getFacetsConfig(), IndexableType.forName(TYPE),
                externalLuceneMappingsAnalyzer.getBooleanFieldSetForType(TYPE), luceneQueryWrapper);

        // The searcher must be released in the finally below even when the search throws, or the
        // index manager keeps holding it.
        IndexSearcher indexSearcher = externalIndexManager.acquireIndexSearcher();
        try {
            final Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.searchExternal.request")) {
                // For example, maxSize 20 keeps the top 20 scored documents, while maxSize 0 keeps
                // MAX_RESULTS; total hit counting stops at MAX_TOTAL_HITS.
                TopDocs topDocs = indexSearcher.search(topDocsCollectorQuery,
                        new TopScoreDocCollectorManager(maxSize > 0 ? maxSize : IInternalDataCatalogService.MAX_RESULTS, LuceneResponseWrapper.MAX_TOTAL_HITS));
                // Hits and facets are read through the same secure reader built on this searcher,
                // so both come from one index view.
                LuceneSecureIndexReader secureIndexReader = externalIndexManager.getSecureIndexReader(indexSearcher);

                addHitsInResponse(secureIndexReader, IndexableType.forName(TYPE), topDocs, result, externalIndexManager,
                        getFieldsToHighlight(), externalLuceneMappingsAnalyzer.getTermVectorMappingForType(TYPE),
                        stringQuery, externalLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(TYPE));
                searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
            }
            // Runs outside the timing block, so logging the explanation is not counted in the
            // request metric.
            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, explainDocId, IndexableType.TABLE.index());
        } finally {
            externalIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }
        // if nothing was found, retry once with escaped characters
        if (result.totalHits.value == 0 && retryEscaped && !AbstractSearchService.isEscapedQueryString(q)) {
            String qString = QueryParser.escape(q);
            return searchExternal(qString, facets, user, false, explainDocId, maxSize);
        }
        // Pruning runs only on the result actually returned, after the searcher has been released,
        // because it reads project permissions rather than the index.
        transformHits(result, user);
        result.serializeJsonPayloads(externalLuceneMappingsAnalyzer.getJsons(TYPE));
        return result;
    }

    /**
     * Loads the allowed project keys once per call. It then parses each hit's raw related-items
     * JSON into maps and lists and drops project entries with a missing or disallowed key. The
     * field is rewritten only when an entry was removed.
     */
    private void transformHits(LuceneResponseWrapper result, AuthCtx user) throws DKUSecurityException, IOException {
        // Drop related projects the user is not allowed to see
        Set<String> allowedProjects = getAllowedProjects(user);

        for (final LuceneResponseWrapper.Hit hit : result.hits) {
            Map<String, Object> source = hit._source;
            boolean relatedItemsChanged = false;

            // Hits without this field yield a null string, Gson returns null for it, and the hit
            // is left as is.
            String relatedItemsString = (String) source.get("$json_rawRelatedItems");
            Map relatedItems = gson.fromJson(relatedItemsString, Map.class);
            if (relatedItems != null) {
                List<Object> relatedProjects = (List<Object>) relatedItems.get("projects");
                if (relatedProjects != null) {
                    ListIterator<Object> it = relatedProjects.listIterator();
                    boolean removedSomething = false;
                    while (it.hasNext()) {
                        Map<String, Object> relatedProjectMap = (Map) it.next();
                        String projectKey = (String) relatedProjectMap.get("key");
                        // For example, with allowed keys {A, B}, the projects [{key:A}, {key:C},
                        // {}] become [{key:A}], since both C and the keyless entry are removed.
                        if (projectKey != null && allowedProjects.contains(projectKey)) {
                            continue;
                        }

                        relatedItemsChanged = true;
                        removedSomething = true;
                        it.remove();
                    }
                    if (removedSomething) {
                        relatedItems.put("projects", relatedProjects);
                        // The rewritten string is what serializeJsonPayloads later turns into the
                        // response payload, so the removed projects never reach the caller.
                        source.put("$json_rawRelatedItems", gson.toJson(relatedItems));
                    }
                }
            }
        }
    }

    /**
     * Every project key is checked inside one read transaction, so the cost grows with the number
     * of projects on each search.
     */
    private Set<String> getAllowedProjects(AuthCtx user) throws DKUSecurityException, IOException {
        Set<String> allowedProjects = new HashSet<>();
        try (Transaction t = transactionService.beginRead()) {
            for (String projectKey : projectsService.listKeys()) {
                // Only return projects on which the user has READ_CONF
                if (permissionsService.hasProjectPrivilege(user, projectKey,
                        Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                    allowedProjects.add(projectKey);
                }
            }
        }
        return allowedProjects;
    }

    @Override
    public Query accessFilter(AuthCtx user) throws DKUSecurityException {
        // Every clause is SHOULD, so a table is visible when any one matches: public policy,
        // ownership, group membership or the Hive permission. The accessPolicy ALL clause is
        // always added, so this inner query is never empty.
        BooleanQuery.Builder accessibleTablesQuery = new BooleanQuery.Builder();

        // Checking the accessPolicy to see if everybody can see the connection is always needed
        accessibleTablesQuery.add(new TermQuery(new Term("security.accessPolicy", DSSConnection.ConnectionUsableBy.ALL.toString())), BooleanClause.Occur.SHOULD);

        // Is the user the owner of the connection ?
        accessibleTablesQuery.add(new TermQuery(new Term("security.owner", user.getIdentifier())), BooleanClause.Occur.SHOULD);
        //  -- or could the user be allowed access to the connection because they belong to one of the accessGroups that has access ?
        user.getGroups().forEach(g -> accessibleTablesQuery.add(new TermQuery(new Term("security.accessGroups", g)), BooleanClause.Occur.SHOULD));

        // Users allowed to view indexed Hive connections also see those tables
        if (((DSSAuthCtx) user).getPermissions().mayViewIndexedHiveConnections()) {
            accessibleTablesQuery.add(new TermQuery(new Term("security.accessPolicy", "INDEXED_HIVE")), BooleanClause.Occur.SHOULD);
        }

        // Wrapping the alternatives as one MUST clause forces at least one of them to match once
        // this filter is combined with other clauses.
        return new BooleanQuery.Builder().add(accessibleTablesQuery.build(), BooleanClause.Occur.MUST).build();
    }

    /**
     * Returns a new mutable map on each call, so callers may change it without affecting later
     * searches. The weights rank name matches at 5, most metadata at 3, index column names at 2
     * and user fields at 1.
     */
    public static HashMap<String, Float> getSearchableFields() {
        HashMap<String, Float> boosts = new HashMap<>();
        boosts.put("name", 5f);
        boosts.put("name.lower", 5f);
        boosts.put("catalog", 3f);
        boosts.put("schema", 3f);
        boosts.put("connection", 3f);
        boosts.put("remarks", 3f);
        boosts.put("description", 3f);
        boosts.put("tag", 3f);
        boosts.put("tag.plaintext", 3f);
        boosts.put("remarks.lower", 3f );
        boosts.put("columns.name", 3f );
        boosts.put("columns.remarks", 3f );
        boosts.put("column", 3f );
        boosts.put("partitioning.name", 3f );
        boosts.put("foreignKeys.fkTableKey.name", 3f);
        boosts.put("foreignKeys.fkTableKey.catalog", 3f);
        boosts.put("foreignKeys.fkTableKey.schema", 3f);
        boosts.put("foreignKeys.pkTableKey.name", 3f);
        boosts.put("foreignKeys.pkTableKey.catalog", 3f);
        boosts.put("foreignKeys.pkTableKey.schema", 3f);
        boosts.put("foreignKeys.pkColumnName", 3f);
        boosts.put("foreignKeys.fkColumnName", 3f);
        boosts.put("foreignKeys.fkName", 3f);

        boosts.put("indexes.name", 3f);
        boosts.put("indexes.columnName", 2f);

        boosts.put("relatedItems.projects.name", 3f);
        boosts.put("relatedItems.projects.key", 3f);
        boosts.put("relatedItems.projects.datasets.name", 3f);
        boosts.put("relatedItems.projects.datasets.description", 3f);
        boosts.put("relatedItems.projects.datasets.contributors.login", 3f);
        boosts.put("relatedItems.projects.datasets.contributors.displayName", 3f);
        boosts.put("relatedItems.projects.datasets.contributors.email", 3f);

        boosts.put("users.login", 1f);
        boosts.put("users.displayName", 1f);
        boosts.put("users.email", 1f);

        return boosts;
    }

    /**
     * The set is immutable, and its field names differ from the boosted fields; for example,
     * name.raw is highlighted but not searched.
     */
    public static Set<String> getFieldsToHighlight() {
        return Set.of(
            "column",
            "description",
            "indexes.name",
            "name.raw",
            "name",
            "relatedItems.projects.datasets.description",
            "relatedItems.projects.datasets.name",
            "relatedItems.projects.key",
            "relatedItems.projects.name",
            "remarks",
            "tag",
            "users.displayName",
            "users.email",
            "users.login"
        );
    }

    /**
     * Looks the document up as a TABLE in the external index, not in the internal catalog index.
     */
    public LuceneResponseWrapper getLuceneDocById(String docId) throws IOException, LuceneIndexException {
        return getLuceneDocById(docId, IndexableType.TABLE, externalIndexManager);
    }

    /**
     * The document id is the DatabaseObjectKey built from the four parts, so a table can only be
     * found if it was indexed under exactly that key.
     */
    public LuceneResponseWrapper getExternalTable(String connection, String catalog, String schema, String table) throws IOException, LuceneIndexException {
        return getLuceneDocById(new DatabaseObjectKey(connection, catalog, schema, table).toKey());
    }

}
