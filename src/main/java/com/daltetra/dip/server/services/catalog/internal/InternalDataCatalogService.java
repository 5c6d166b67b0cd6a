/*
 * Provides catalog search and dataset detail lookups over three Lucene indexes: a main index of
 * project objects, a column index that also holds meanings, and a combined index that adds
 * external tables. Most searches follow one path. prepareSearch turns facet selections into a
 * LuceneQueryWrapper, and a boosted multi-field string query is parsed and passed with the user to
 * buildBoolQueryBuilder. boostLargeProjectsAndDatasets then rescales scores by usage counts.
 * Finally a searcher is acquired from an index manager, hits and facets are read, and the searcher
 * is released in a finally block. A parse failure or an empty result triggers at most one retry
 * with an escaped query. Dataset detail methods gather configuration inside their own read
 * transactions and then enrich it from index documents.
 */
package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.datacatalog.UIDataCatalog;
import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.featurestore.Usages;
import com.daltetra.dip.partitioning.DimensionType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DataCollectionPermissionsService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.CustomMultiFieldQueryParser;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.IndexingDisabledException;
import com.daltetra.dip.server.services.catalog.LuceneConfiguration;
import com.daltetra.dip.server.services.catalog.LuceneHelpers;
import com.daltetra.dip.server.services.catalog.LuceneHighlighter;
import com.daltetra.dip.server.services.catalog.LuceneIndexException;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.catalog.LuceneMigrationHelper;
import com.daltetra.dip.server.services.catalog.LuceneQueryWrapper;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.LuceneSecureIndexReader;
import com.daltetra.dip.server.services.catalog.TotalHitsCount;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.daltetra.dip.server.services.catalog.opensearch.CombineFunction;
import com.daltetra.dip.server.services.catalog.opensearch.FieldValueFactorFunction;
import com.daltetra.dip.server.services.catalog.opensearch.FunctionScoreQuery;
import com.daltetra.dip.server.services.dataquality.DataQualityService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.document.IntPoint;
import com.daltetra.dss.shadelib.org.apache.lucene.facet.FacetsConfig;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexableField;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.QueryParser;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BoostQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchAllDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchNoDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.ScoreDoc;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopDocs;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopScoreDocCollectorManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service holding a single instance for the application. Helpers called here but not
 * defined in this class, such as prepareSearch, buildStringQuery, addHitsInResponse, searchFacets,
 * checkIndexReady, pubSub, logger and MAX_RESULTS, come from AbstractSearchService.
 */
@Service
public class InternalDataCatalogService extends AbstractSearchService implements IInternalDataCatalogService {


    /**
     * Created once with the service and returned by getQueueHandler. searchMeaning reads its
     * isInitialized flag and refuses to query until it is set.
     */
    private final InternalCatalogIndexingQueueHandler queueHandler = new InternalCatalogIndexingQueueHandler();

    @Autowired
    protected InterestsService interestsService;

    /**
     * Read by limitedVisibilityAclFilter at each access check to pick the project visibility mode,
     * so a settings change affects the next query without rebuilding anything.
     */
    @Autowired
    protected GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    protected ProjectsService projectsService;

    @Autowired
    protected TransactionService transactionService;

    /**
     * Source of the dataset definitions used by the detail methods; they call it only inside a
     * read transaction.
     */
    @Autowired
    private DatasetsDAO datasetsDAO;

    /**
     * Supplies per-user object authorizations and usages for the dataset detail views.
     */
    @Autowired
    private ExposedObjectsService exposedObjectsService;

    /**
     * Used only to test the EXPORT_DATASETS_DATA project privilege when building readable dataset
     * details.
     */
    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private DatasetMetricsStatusService datasetMetricsStatusService;

    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    /**
     * Queried for the latest successful build of a dataset. Its SQLException is caught and turned
     * into the -1 sentinel.
     */
    @Autowired
    private ReadOnlyJobsInternalDB jobsDBService;

    @Autowired
    private UsersService usersService;

    /**
     * Provides the access filter for external table documents, which externalTableFilter requires
     * alongside the table type.
     */
    @Autowired
    private ExternalDataCatalogService externalDataCatalogService;

    @Autowired
    private DataQualityService dataQualityService;

    @Autowired
    private DataStewardService dataStewardService;

    /**
     * Resolves data collection ids found in index documents back to live objects. Ids that no
     * longer resolve are dropped by the callers.
     */
    @Autowired
    private DataCollectionsService dataCollectionsService;

    /**
     * Applies data collection level privilege checks after index lookups, because index matches
     * alone do not prove the user may read a collection.
     */
    @Autowired
    private DataCollectionPermissionsService dataCollectionPermissionsService;

    /**
     * Mappings for the main index; getDatasetById uses its dataset-specific JSON field list to
     * serialize payloads.
     */
    @Autowired
    @Qualifier("internalMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;

    /**
     * Mappings for the column index. searchMeaning takes meaning facets, analyzers, highlight
     * settings and payload serialization from it.
     */
    @Autowired
    @Qualifier("columnMappingsAnalyzer")
    private LuceneMappingsAnalyzer columnLuceneMappingsAnalyzer;

    @Autowired
    @Qualifier("internalAndExternalMultiMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalAndExternalMultiMappingsAnalyzer;

    /**
     * Main index manager, queried for datasets, dashboards and data collections. Every
     * acquireIndexSearcher on it is paired with a releaseIndexSearcher in a finally block.
     */
    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;

    /**
     * Index manager for columns and meanings. searchColumn, searchMeaning and columnsWithMeaning
     * all query it.
     */
    @Autowired
    @Qualifier("columnIndexManager")
    private LuceneIndexManager columnIndexManager;

    /**
     * Combined index manager. search compares against this exact instance to decide whether to add
     * the external catalog's searchable fields.
     */
    @Autowired
    @Qualifier("internalAndExternalMultiIndexManager")
    private LuceneIndexManager internalAndExternalMultiIndexManager;

    /**
     * Registers this service as listener on 13 pub/sub channels covering collections, datasets,
     * charts, discussions, meanings, generic object changes and timeline items. A new kind of
     * change reaches this service only if its channel is added here.
     */
    @Override
    public void subscribeEvents() {
        pubSub.subscribe("flush-requested", this);
        pubSub.subscribe("data-collection-change", this);
        pubSub.subscribe("dataset-change", this);
        pubSub.subscribe("dataset-charts-change", this);
        pubSub.subscribe("discussion-close", this);
        pubSub.subscribe("discussion-delete", this);
        pubSub.subscribe("discussion-import", this);
        pubSub.subscribe("discussion-reply", this);
        pubSub.subscribe("discussion-update", this);
        pubSub.subscribe("meaning-change", this);
        pubSub.subscribe("meanings-folder-change", this);
        pubSub.subscribe("object-change", this);
        pubSub.subscribe("timeline-item", this);
    }

    @Override
    public AbstractIndexingQueueHandler getQueueHandler() {
        return queueHandler;
    }

    /**
     * Holds creation and modification timestamps, logins and contributors. The timestamps are
     * boxed Longs, so a missing value stays null instead of becoming 0.
     */
    static class TimelineDigest {
        Long createdOn;
        String createdBy;
        Long lastModifiedOn;
        String lastModifiedBy;
        List<String> contributors;
    }

    /**
     * Per-project counters, one per object kind, each starting at zero so that an unseen kind
     * reads as none.
     */
    public static class ProjectItemCounts{
        int numCodeStudios = 0;
        int numDatasets = 0;
        int numRecipes = 0;
        int numModels = 0;
        int numNotebooks = 0;
        int numAnalyses = 0;
        int numManagedFolders = 0;
        int numScenarios = 0;
        int numDashboards = 0;
        int numInsights = 0;
        int numWebApps = 0;
        int numReports = 0;
        int numSavedModels = 0;
        int numModelEvaluationStores = 0;
        int numGenAiEvaluationStores = 0;
        int numModelEvaluationComparators = 0;
        int numGenAiEvaluationComparators = 0;
        int numTasks = 0;
        int numWikiArticles = 0;
        int numStatisticsWorksheets = 0;
        int numFlowZones = 0;
        int numLabelingTasks = 0;
        int numAgentReviews = 0;
        int numKnowledgeBanks = 0;
        int numPromptStudios = 0;
        int numGenAIModels = 0;
        int numAgents = 0;
    }

    /**
     * The same five parameter keys that getSearchableFields boosts as params.table,
     * params.connection, params.collection, params.index and params.path.
     */
    protected static final List<String> DATASET_PARAMS = Arrays.asList("table", "connection", "collection", "index", "path");
    /**
     * Blocks the caller until a listener marks the published event done. The flag is checked
     * inside the monitor, and wait is called in a loop, so a notify sent before waiting or a
     * spurious wakeup cannot end the wait early. If nothing ever sets done, the call waits without
     * limit. Interruption surfaces as InterruptedException through the throws Exception clause.
     */
    @Override
    public void flush() throws Exception {
        CatalogFlushRequestedEvent flushRequestedEvent = new CatalogFlushRequestedEvent();
        pubSub.publish(flushRequestedEvent);
        synchronized (flushRequestedEvent.lock) {
            while (!flushRequestedEvent.done) {
                flushRequestedEvent.lock.wait();
            }
        }
    }

    /**
     * Convenience form with aggregations turned off and explain bound to the column type. It
     * passes no extra filter and delegates to the full searchColumn.
     */
    @Override
    public LuceneResponseWrapper searchColumn(String query, Map<String, List<String>> facetMap,
                                              AuthCtx user, @Nullable String explainDocId) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return searchColumn(query, facetMap, user,
                Options.getDefaultOptions().withAggregations(false).withExplainDocId(explainDocId).withExplainDocType(IndexableType.COLUMN.index()), null);
    }

    /**
     * additionalFilter is added as MUST, so it contributes to scoring. The column type restriction
     * is a FILTER clause and does not score. The combined query is then handed to search as its
     * additional filter, and search adds it to the scoring query as a FILTER clause.
     */
    public LuceneResponseWrapper searchColumn(String query, Map<String, List<String>> facetMap,
                                              AuthCtx user, Options options, Query additionalFilter) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        BooleanQuery.Builder filterBuilder = new BooleanQuery.Builder();
        if (additionalFilter != null)
            filterBuilder.add(additionalFilter, BooleanClause.Occur.MUST);
        filterBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);
        return search(query, facetMap, user, IndexableType.COLUMN, filterBuilder.build(),
                options.withExplainDocType(IndexableType.COLUMN.index()), true, columnIndexManager);
    }

    /**
     * Runs a prebuilt query against the combined index across all types, without highlighting or
     * escape retries.
     */
    public LuceneResponseWrapper searchNoHighlight(Query stringQuery,
                                                   Map<String, List<String>> facets,
                                                   AuthCtx user, Options options) throws IOException, DKUSecurityException, LuceneIndexException {
        return searchNoHighlight(stringQuery, facets, user, IndexableType.ALL, options, internalAndExternalMultiIndexManager);
    }

    /**
     * Full text search over the combined internal and external index, with one escaped retry
     * allowed.
     */
    @Override
    public LuceneResponseWrapper search(String queryString, Map<String, List<String>> facets,
                                        AuthCtx user, Options options) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return search(queryString, facets, user, IndexableType.ALL, null, options, true, internalAndExternalMultiIndexManager);
    }

    /**
     * Same as search but limited to the main index, so external tables never appear and external
     * searchable fields are not added.
     */
    public LuceneResponseWrapper searchInternal(String queryString, Map<String, List<String>> facets,
                                        AuthCtx user, Options options) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return search(queryString, facets, user, IndexableType.ALL, null, options, true, internalIndexManager);
    }

    @Override
    public LuceneResponseWrapper searchInternal(String queryString, Map<String, List<String>> facets, AuthCtx user, Options options, Query additionalFilter)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        return search(queryString, facets, user, IndexableType.ALL, additionalFilter, options, true, internalIndexManager);
    }

    /**
     * Forces the dataset doc type, so the dataset-specific mapping, analyzer and JSON fields are
     * used from the start.
     */
    @SuppressWarnings("unused")
    public LuceneResponseWrapper searchDataset(String queryString, Map<String, List<String>> facets,
                                               AuthCtx user, Options options, Query additionalFilter) throws LuceneIndexException, ParseException,
            IOException, DKUSecurityException {
        return search(queryString, facets, user, IndexableType.DATASET, additionalFilter, options, true, internalIndexManager);
    }

    /**
     * Search internal and external catalog datasets to find out which facets are available for the filters in the UI.
     */
    public Map<String, List<String>> getDatasetAndExternalTableFacets(AuthCtx user) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        // Uses an empty query string, so aggregation counts cover every visible dataset and
        // external table. The _type facet restricts the search to those two types.
        Options options = new Options(1, true, true, false);
        Map<String, List<String>> facetsMap = new HashMap<>();
        facetsMap.put("_type", List.of(IndexableType.DATASET.index(), IndexableType.TABLE.index()));
        LuceneResponseWrapper response = search("", facetsMap, user, IndexableType.ALL, null, options, true, internalAndExternalMultiIndexManager);
        // Each aggregation is cast to LuceneResponseWrapper.Aggregation and reduced to its labels.
        // The __DKU__NULL__VALUE__ label is dropped, so the UI receives only real filter values.
        return response.aggregations.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        e -> ((LuceneResponseWrapper.Aggregation) e.getValue()).labelsAndValues.stream().map(lv -> lv.label).filter(l -> !"__DKU__NULL__VALUE__".equals(l)).toList()));
    }

    /**
     * Builds the full catalog key from project, type and id, and looks it up on the main index.
     * Zero hits raise NoSuchElementException, which enrichReadableDatasetFromCatalog catches.
     * Payloads are serialized with the dataset's JSON fields before the first hit is returned.
     */
    public LuceneResponseWrapper.Hit getDatasetById(String projectKey, String datasetId) throws IOException, LuceneIndexException, NoSuchElementException {

        String fullDatasetId = InternalDataCatalogHelper.objectKey(projectKey, ITaggingService.TaggableType.DATASET, datasetId, null);
        LuceneResponseWrapper response = getLuceneDocByIdMainIndex(fullDatasetId, IndexableType.DATASET);
        if (response.totalHits.value == 0) {
            throw new NoSuchElementException("No datasets match the ID " + fullDatasetId);
        }
        response.serializeJsonPayloads(internalLuceneMappingsAnalyzer.getJsons(IndexableType.DATASET.index()));
        return response.hits.get(0);
    }

    /**
     * Returns the data collections the user can read, sorted by display name, paired with the
     * count of all resolvable collections containing the dataset. For example, 3 resolvable
     * collections of which 1 is readable yield a list of 1 and a count of 3. A dataset missing
     * from the index yields an empty list and 0 and only logs a warning.
     */
    public Pair<List<DataCollection>, Integer> getDataCollectionsOfDataset(AuthCtx user, String projectKey, String datasetId) throws LuceneIndexException, IOException {
        checkIndexReady();

        String fullDatasetId = InternalDataCatalogHelper.objectKey(projectKey, ITaggingService.TaggableType.DATASET, datasetId, null);
        // Both clauses are FILTER, so matching is exact on _id and _type with no scoring, and one
        // hit is enough.
        Query datasetQuery = new BooleanQuery.Builder()
                .add(new TermQuery(new Term("_id", fullDatasetId)), BooleanClause.Occur.FILTER)
                .add(new TermQuery(new Term("_type", IndexableType.DATASET.index())), BooleanClause.Occur.FILTER)
                .build();

        IndexSearcher indexSearcher = internalIndexManager.acquireIndexSearcher();
        Document datasetPartialDocument;
        try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.getDataCollectionsOfDataset")) {
            TopDocs topDocs = indexSearcher.search(datasetQuery, 1);

            if (topDocs.totalHits.value == 0) {
                logger.warnV("Dataset [%s] not found", fullDatasetId);
                return new Pair<>(List.of(), 0);
            }

            // Loads only the dataCollection stored field of the single match, so no other stored
            // fields are read.
            datasetPartialDocument = indexSearcher.getIndexReader().storedFields().document(topDocs.scoreDocs[0].doc, Set.of("dataCollection"));
        } finally {
            // Released before the data collection lookup, so the searcher is not held during
            // transaction work. An early return above still passes through this finally block.
            internalIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        // Document.getFields returns an empty array when the field is absent, so a dataset in no
        // collection gives an empty id list.
        List<String> dataCollectionIds = Arrays.stream(datasetPartialDocument.getFields("dataCollection"))
                .map(IndexableField::stringValue)
                .collect(Collectors.toList());

        List<DataCollection> dataCollections;
        // Ids are resolved inside a read transaction. Ids whose collection no longer exists
        // resolve to null and are removed, so the returned count reflects only live collections.
        try (Transaction ignored = transactionService.beginRead()) {
            dataCollections = dataCollectionIds.stream()
                    .map(dataCollectionsService::getOrNullNoThrowsUnsafe)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        // Counts are taken before this privilege filter, which keeps only collections with READ
        // privilege for the user.
        List<DataCollection> readableCollections = dataCollections.stream()
                    .filter(dataCollection -> dataCollectionPermissionsService.filterOnHasDataCollectionPrivileges(
                            user,
                            dataCollection,
                            Privileges.DataCollectionLevelPrivilegeType.READ))
                    .sorted(Comparator.comparing(DataCollection::getDisplayName))
                    .collect(Collectors.toList());
        return new Pair<>(readableCollections, dataCollections.size());
    }

    /**
     * Finds data collections either by their own name, tag or description, or through datasets
     * whose name matches and that belong to a collection. Results come back in index hit order,
     * with directly matched collections and dataset-derived ones mixed in the order their ids were
     * first added. Only collections readable by the user are returned.
     */
    public List<DataCollection> searchDataCollections(AuthCtx user, String rawQuery) throws LuceneIndexException, IOException, ParseException {
        checkIndexReady();

        // Compute fields to search on for each object
        final Map<String, Float> fieldsToSearchOnDataCollection = Map.ofEntries(
                Map.entry("name", 5F),
                Map.entry("tag", 3F),
                Map.entry("description", 1F));

        final Map<String, Float> fieldsToSearchOnDataset = Map.ofEntries(
                Map.entry("name", 3F));

        // Build queries for each type
        Query inputQueryOnDataCollection;
        Query inputQueryOnDataset;
        // If either query fails to parse, both are rebuilt from the escaped input, so the two
        // queries always use the same form. An input that was already escaped is rethrown. A
        // failure on the escaped form propagates to the caller.
        try {
            inputQueryOnDataCollection = buildStringQueryForType(IndexableType.DATA_COLLECTION, internalIndexManager, fieldsToSearchOnDataCollection, rawQuery);
            inputQueryOnDataset = buildStringQueryForType(IndexableType.DATASET, internalIndexManager, fieldsToSearchOnDataset, rawQuery);
        } catch (ParseException e) {
            if (AbstractSearchService.isEscapedQueryString(rawQuery)) {
                throw e;
            }
            final String escapedRawQuery = QueryParser.escape(rawQuery);
            inputQueryOnDataCollection = buildStringQueryForType(IndexableType.DATA_COLLECTION, internalIndexManager, fieldsToSearchOnDataCollection, escapedRawQuery);
            inputQueryOnDataset = buildStringQueryForType(IndexableType.DATASET, internalIndexManager, fieldsToSearchOnDataset, escapedRawQuery);
        }

        // Matches collection documents whose text matches the query. The type check is a FILTER
        // and does not affect scoring.
        final Query queryOnDataCollection = new BooleanQuery.Builder()
                .add(buildQueryTypeIs(IndexableType.DATA_COLLECTION), BooleanClause.Occur.FILTER)
                .add(inputQueryOnDataCollection, BooleanClause.Occur.MUST)
                .build();
        // Only datasets flagged isInDataCollection=true are considered, so datasets outside every
        // collection cannot add results.
        final Query queryOnDataset = new BooleanQuery.Builder()
                .add(buildQueryFieldIs("isInDataCollection", "true"), BooleanClause.Occur.FILTER)
                .add(buildQueryTypeIs(IndexableType.DATASET), BooleanClause.Occur.FILTER)
                .add(inputQueryOnDataset, BooleanClause.Occur.MUST)
                .build();
        // Two SHOULD clauses and no MUST clause mean a document must match at least one branch.
        // The index is then searched once for both kinds.
        final Query finalQuery = new BooleanQuery.Builder()
                .add(queryOnDataCollection, BooleanClause.Occur.SHOULD)
                .add(queryOnDataset, BooleanClause.Occur.SHOULD)
                .build();

        // Run search on the index
        final Set<String> resultsOnDataCollection = new LinkedHashSet<>();
        final Map<String, Set<String>> resultsOnDataset = new LinkedHashMap<>();
        IndexSearcher indexSearcher = internalIndexManager.acquireIndexSearcher();
        try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.searchDataCollections")) {
            // Caps the combined search at 1000 documents. Matches beyond that are not considered.
            TopDocs topDocs = indexSearcher.search(finalQuery, 1000);

            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                // Reads only the three stored fields needed to tell the type and get the ids.
                Document partialDocument = indexSearcher.getIndexReader().storedFields().document(
                        scoreDoc.doc,
                        Set.of("_id", "_type", "dataCollection")
                );

                // The result is either a data-collection item (1) or a dataset
                if (isDocumentOfType(partialDocument, IndexableType.DATA_COLLECTION)) {
                    // 1. Use data-collection that directly matches the input query
                    resultsOnDataCollection.add(InternalDataCatalogHelper.objectId(partialDocument.getField("_id").stringValue()));
                } else if (isDocumentOfType(partialDocument, IndexableType.DATASET)) {
                    // 2. The result is a dataset. Export the data-collections of the dataset.
                    resultsOnDataset.put(
                            partialDocument.getField("_id").stringValue(),
                            Arrays.stream(partialDocument.getFields("dataCollection"))
                                    .map(IndexableField::stringValue)
                                    .collect(Collectors.toSet())
                    );
                }
            }
        } finally {
            internalIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        // Transform the search results
        final List<DataCollection> userReadableDataCollections;
        final List<DataCollection> dataCollections;
        try (Transaction ignored = transactionService.beginRead()) {
            userReadableDataCollections = dataCollectionsService.listReadableUnsafe(user);

            final Set<AbstractDataCollectionItemRef> itemRefsOfUserReadableDataCollections = userReadableDataCollections
                    .stream()
                    .flatMap(dataCollection -> dataCollection.items.stream())
                    .map(AbstractDataCollectionItem::getRef)
                    .collect(Collectors.toSet());

            // 2. Use data-collections of datasets if the user can see this dataset
            resultsOnDataset.keySet().stream()
                    .filter(datasetId -> itemRefsOfUserReadableDataCollections.contains(new AbstractDataCollectionItemRef.DatasetRef(InternalDataCatalogHelper.projectKey(datasetId), InternalDataCatalogHelper.objectId(datasetId))))
                    .filter(datasetId -> !resultsOnDataCollection.containsAll(resultsOnDataset.get(datasetId)))
                    .filter(datasetId -> dataCollectionPermissionsService.hasAnyVisibilityOnDataCollectionObjectNoThrows(
                            user,
                            InternalDataCatalogHelper.projectKey(datasetId),
                            ITaggingService.TaggableType.DATASET,
                            InternalDataCatalogHelper.objectId(datasetId)
                    ))
                    .map(resultsOnDataset::get)
                    .forEachOrdered(resultsOnDataCollection::addAll);

            // Ids that no longer resolve to a collection are dropped here.
            dataCollections = resultsOnDataCollection.stream()
                    .map(dataCollectionsService::getOrNullNoThrowsUnsafe)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        // 3. Filter unreadable data-collections
        final Set<TaggableObjectsService.TaggableObjectRef> userReadableDataCollectionRefs = userReadableDataCollections
                .stream()
                .map(TaggableObjectsService.TaggableObject::getRef)
                .collect(Collectors.toSet());

        return dataCollections.stream()
                .filter(dataCollection -> userReadableDataCollectionRefs.contains(dataCollection.getRef()))
                .collect(Collectors.toList());
    }

    /**
     * Requires highlighting to be disabled; the assert is only checked when JVM assertions are on.
     * The caller's query is used as is, with no escape retry, additional filter or exact-match
     * boost. Facet preparation, score boosting, hit reading and payload serialization match
     * search.
     */
    public LuceneResponseWrapper searchNoHighlight(final Query stringQuery,
                                                   final Map<String, List<String>> facets,
                                                   AuthCtx user, IndexableType docType, final Options options,
                                                   final LuceneIndexManager indexManager) throws IOException, DKUSecurityException, LuceneIndexException {
        assert(options.isHighlightDisabled());
        this.checkIndexReady();

        final LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();
        final LuceneMappingsAnalyzer luceneMappingsAnalyzer = indexManager.getMappingsAnalyzer();
        final FacetsConfig facetsConfig = luceneMappingsAnalyzer.getFacetsConfig();
        prepareSearch(facets, facetsConfig, docType, luceneMappingsAnalyzer.getBooleanFieldCondensedSet(), luceneQueryWrapper);

        // ALL uses the condensed mapping merged across types. A concrete type uses its own
        // analyzer and term-vector settings.
        PerFieldAnalyzerWrapper perFieldAnalyzerWrapper = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper()
                : luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(docType.index());
        Map<String, Boolean> isTermVectorEnabledByField = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getTermVectorCondensedMapping()
                : luceneMappingsAnalyzer.getTermVectorMappingForType(docType.index());
        BooleanQuery.Builder scoreFunctionQueryBuilder = buildBoolQueryBuilder(stringQuery, user);

        BooleanQuery scoreFunctionQuery = scoreFunctionQueryBuilder.build();

        Query query = boostLargeProjectsAndDatasets(scoreFunctionQuery);
        luceneQueryWrapper.setQuery(query);

        LuceneResponseWrapper result = new LuceneResponseWrapper();
        IndexSearcher indexSearcher = indexManager.acquireIndexSearcher();
        try {
            Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();
            try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.request")) {
                // With accurate totals, the collector counts hits exactly up to MAX_TOTAL_HITS.
                // Otherwise the searcher's default counting applies, and the reported total can be
                // a lower bound.
                TopDocs topDocs = options.needsAccurateTotalHits()
                        ? indexSearcher.search(topDocsCollectorQuery, (new TopScoreDocCollectorManager(options.getMaxSize(), LuceneResponseWrapper.MAX_TOTAL_HITS)))
                        : indexSearcher.search(topDocsCollectorQuery, options.getMaxSize());
                // Hits are read through the secure reader for this searcher, so stored fields are
                // fetched per requested type.
                LuceneSecureIndexReader secureIndexReader = indexManager.getSecureIndexReader(indexSearcher);
                addHitsInResponse(secureIndexReader, docType, topDocs, result, indexManager, null,
                        isTermVectorEnabledByField, null,
                        perFieldAnalyzerWrapper);

                if (options.needsAggregation()) {
                    searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
                }
            }
            // Runs after the search, using only the query and the options, to log the scoring
            // explanation.
            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, options);
        } finally {
            indexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }
        result.serializeJsonPayloads(
                docType == IndexableType.ALL ? luceneMappingsAnalyzer.getCondensedJsons()
                        : luceneMappingsAnalyzer.getJsons(docType.index()));
        return result;
    }

    /**
     * Main search path. It prepares facet filters, may narrow the doc type, parses a boosted
     * multi-field query, adds an exact-match boost and an optional filter, and applies usage-based
     * score boosting. It then reads hits, highlights and facets. retryEscaped allows exactly one
     * recursive call with the escaped input, after either a parse failure or zero hits. The
     * recursive call passes false, so recursion depth is at most one.
     */
    public LuceneResponseWrapper search(String inputString,
                                        final Map<String, List<String>> facets, AuthCtx user, IndexableType docType,
                                        final Query additionalFilter, final Options options, final boolean retryEscaped, final LuceneIndexManager indexManager) throws LuceneIndexException, ParseException, IOException, DKUSecurityException {

        LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();

        LuceneMappingsAnalyzer luceneMappingsAnalyzer = indexManager.getMappingsAnalyzer();
        FacetsConfig facetsConfig = luceneMappingsAnalyzer.getFacetsConfig();

        prepareSearch(facets, facetsConfig, docType, luceneMappingsAnalyzer.getBooleanFieldCondensedSet(), luceneQueryWrapper);

        // if search is only for a single requested type, narrow the doc type to it
        if (docType.equals(IndexableType.ALL) && luceneQueryWrapper.getRequestedTypes().size() == 1) {
            IndexableType potentialDocType = luceneQueryWrapper.getRequestedTypes().stream().findFirst().get();
            if (luceneMappingsAnalyzer.getTypes().contains(potentialDocType.index())) {
                docType = potentialDocType;
            }
        }

        Map<String, LuceneMappingsAnalyzer.Field> mapping = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getCondensedMapping()
                : luceneMappingsAnalyzer.getMappingForType(docType.index());
        PerFieldAnalyzerWrapper perFieldAnalyzerWrapper = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper()
                : luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(docType.index());
        Map<String, Boolean> isTermVectorEnabledByField = docType.equals(IndexableType.ALL) ? luceneMappingsAnalyzer.getTermVectorCondensedMapping()
                : luceneMappingsAnalyzer.getTermVectorMappingForType(docType.index());

        // while building the string query we aim for a more lenient behavior
        String preparedString = escapeReservedLuceneWords(inputString);
        // Boosts are pruned to the fields of the requested types. The combined index then adds the
        // external catalog's searchable fields, and putAll overrides any shared key with the
        // external value.
        Map<String, Float> boosts = getSearchableFields(luceneQueryWrapper.getRequestedTypes(), luceneMappingsAnalyzer);

        if (indexManager == internalAndExternalMultiIndexManager) {
            boosts.putAll(ExternalDataCatalogService.getSearchableFields());
        }

        Query stringQuery;
        try {
            stringQuery = buildStringQuery(preparedString, boosts, perFieldAnalyzerWrapper, mapping);
        } catch (ParseException e) {
            // Only unescaped input is retried. The retry passes the possibly narrowed docType and
            // false, so a second parse failure is thrown.
            if (retryEscaped && !AbstractSearchService.isEscapedQueryString(inputString)) {
                inputString = QueryParser.escape(inputString);
                return search(inputString, facets, user, docType, additionalFilter, options, false, indexManager);
            }
            throw e;
        }

        BooleanQuery.Builder scoreFunctionQueryBuilder = buildBoolQueryBuilder(stringQuery, user);

        // The exact-match clause is added only for non-blank input that expandQueryString would
        // change. As a SHOULD clause with boost 5, it can only raise scores of documents the main
        // query already matches.
        if (!expandQueryString(inputString).equals(inputString) && StringUtils.isNotBlank(inputString)) {
            Query exactMatchBoostQuery = exactMatchBoosting(perFieldAnalyzerWrapper, luceneMappingsAnalyzer, preparedString);
            scoreFunctionQueryBuilder.add(new BoostQuery(exactMatchBoostQuery, 5F), BooleanClause.Occur.SHOULD);
        }

        // Add an optional filter
        if (additionalFilter != null) {
            // Added as a FILTER, so the caller's restriction, such as the column type from
            // searchColumn, narrows results without affecting scores.
            scoreFunctionQueryBuilder.add(additionalFilter, BooleanClause.Occur.FILTER);
        }

        BooleanQuery scoreFunctionQuery = scoreFunctionQueryBuilder.build();

        Query query = boostLargeProjectsAndDatasets(scoreFunctionQuery);
        luceneQueryWrapper.setQuery(query);

        LuceneResponseWrapper result = new LuceneResponseWrapper();
        Set<String> fieldsToHighlight = null;
        Query highlightQuery = null;
        if (!options.isHighlightDisabled()) {
            // Highlighting uses the same field set as the search boosts, with a separate query
            // built for highlighting only.
            fieldsToHighlight = boosts.keySet();
            highlightQuery = buildStringQueryForHighlight(preparedString, boosts, perFieldAnalyzerWrapper, mapping, false);
        }
        IndexSearcher indexSearcher = indexManager.acquireIndexSearcher();
        try {
            Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();
            try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.request")) {
                TopDocs topDocs = options.needsAccurateTotalHits()
                        ? indexSearcher.search(topDocsCollectorQuery, (new TopScoreDocCollectorManager(options.getMaxSize(), LuceneResponseWrapper.MAX_TOTAL_HITS)))
                        : indexSearcher.search(topDocsCollectorQuery, options.getMaxSize());
                LuceneSecureIndexReader secureIndexReader = indexManager.getSecureIndexReader(indexSearcher);
                addHitsInResponse(secureIndexReader, docType, topDocs, result, indexManager,
                        options.isHighlightDisabled() ? null : fieldsToHighlight,
                        isTermVectorEnabledByField, highlightQuery,
                        perFieldAnalyzerWrapper);

                if (options.needsAggregation()) {
                    searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
                }
            }
            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, options);
        } finally {
            indexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        // An empty result set is retried once with the escaped input, for example when special
        // characters matched nothing. The escaped call serializes its own payloads, so this call
        // skips serialization.
        if (result.totalHits.value == 0 && retryEscaped && !AbstractSearchService.isEscapedQueryString(inputString)) {
            inputString = QueryParser.escape(inputString);
            return search(inputString, facets, user, docType, additionalFilter, options, false, indexManager);
        }
        result.serializeJsonPayloads(
                docType == IndexableType.ALL ? luceneMappingsAnalyzer.getCondensedJsons()
                        : luceneMappingsAnalyzer.getJsons(docType.index()));
        return result;
    }

    /**
     * Builds a query over the raw and lower-cased name and over column name and comment raw
     * fields, weighted 5, 5, 3 and 2. It always uses the condensed mapping, whatever doc type the
     * caller narrowed to. A parse failure propagates to search.
     */
    private Query exactMatchBoosting(PerFieldAnalyzerWrapper perFieldAnalyzerWrapper, LuceneMappingsAnalyzer luceneMappingsAnalyzer, String queryString) throws ParseException {
        HashMap<String, Float> boosts = new HashMap<>();
        boosts.put("name.raw", 5F);
        boosts.put("name.lower", 5F);
        boosts.put("columns.name.raw", 3F);
        boosts.put("columns.comment.raw", 2F);
        String[] fields = boosts.keySet().toArray(new String[0]);

        CustomMultiFieldQueryParser queryParser = new CustomMultiFieldQueryParser(fields, perFieldAnalyzerWrapper, boosts,
                luceneMappingsAnalyzer.getCondensedMapping(), new CustomMultiFieldQueryParser.ParserOptions(false, false));

        return queryParser.parse(queryString);
    }

    /**
     * Wraps the query so its score is multiplied by a combination of six per-document count
     * fields. Each function's filter is the query itself, so every matched document is eligible.
     * Default weights are 200 for numDataCollections, 20 for numUsedIn, 1 for numOutputs and
     * numSuccessors, and 0.5 for numInputs and numAncestors. Each weight is read from the
     * application parameters at every call, so a changed value takes effect on the next search.
     */
    private Query boostLargeProjectsAndDatasets(BooleanQuery query) {

        float boostFactorInCollection = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsInCollection", 200);
        float boostFactorInProject = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsInProject", 20);
        float boostFactorFinalOutput = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsFinalOutput", 1);
        float boostFactorDirectSuccessor = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsDirectSuccessor", 1);
        float boostFactorInitialInput = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsInitialInput", (float)0.5);
        float boostFactorDirectAncestor = DKUApp.getParams().getFloatParam("dku.catalog.boostFactor.dsDirectAncestor", (float)0.5);

        List<FunctionScoreQuery.FilterScoreFunction> filterFunctions = new ArrayList<>();
        filterFunctions.add(
                new FunctionScoreQuery.FilterScoreFunction(
                        query,
                        new FieldValueFactorFunction("numDataCollections", boostFactorInCollection, FieldValueFactorFunction.Modifier.NONE, 0d)
                )
        );

        filterFunctions.add(
                new FunctionScoreQuery.FilterScoreFunction(
                        query,
                        new FieldValueFactorFunction("numUsedIn", boostFactorInProject,
                                FieldValueFactorFunction.Modifier.NONE, 0d)
                )
        );

        filterFunctions.add(
                new FunctionScoreQuery.FilterScoreFunction(
                        query,
                        new FieldValueFactorFunction("numOutputs", boostFactorFinalOutput,
                                FieldValueFactorFunction.Modifier.NONE, 0d))
        );

        filterFunctions.add(
                new FunctionScoreQuery.FilterScoreFunction(
                        query,
                        new FieldValueFactorFunction("numSuccessors", boostFactorDirectSuccessor,
                                FieldValueFactorFunction.Modifier.NONE,
                                0d))
        );

        filterFunctions.add(
                new FunctionScoreQuery.FilterScoreFunction(
                        query,
                        new FieldValueFactorFunction("numInputs", boostFactorInitialInput,
                                FieldValueFactorFunction.Modifier.NONE, 0d))
        );

        filterFunctions.add(
                new FunctionScoreQuery.FilterScoreFunction(
                        query,
                        new FieldValueFactorFunction("numAncestors", boostFactorDirectAncestor,
                                FieldValueFactorFunction.Modifier.NONE,
                                0d))
        );

        // LOG10P_OF_SUM combines the six function values and CombineFunction.MULTIPLY applies the
        // result to the query score. Documents without usage counts therefore keep their relative
        // text ranking, and popular datasets rank higher.
        return new FunctionScoreQuery(
                query,
                FunctionScoreQuery.ScoreMode.LOG10P_OF_SUM,
                filterFunctions.toArray(new FunctionScoreQuery.FilterScoreFunction[0]),
                CombineFunction.MULTIPLY,
                null,
                Float.MAX_VALUE
        );
    }

    @SuppressWarnings("unused")
    private static Set<String> getFieldsToHighlight() {
        return Set.of("attachments.displayName.raw", "attachments.displayName", "attachments.mimeType",
                "attachments.projectKey", "attachments.type",   "code", "column.plaintext", "column", "dataset.plaintext",
                "dataset.raw", "dataset", "description.plaintext", "description", "discussionAuthor", "discussionAuthorName",
                "discussionReply", "discussions.topic", "name.plaintext", "name.raw", "name", "projectKey.plaintext",
                "projectKey", "projectName.plaintext", "projectName", "shortDesc.plaintext", "shortDesc",
                "tag.plaintext", "tag", "text");
    }

    /**
     * Returns field-to-boost weights for the string query. Names weigh 5, columns 3, short
     * descriptions and tags 2, and project context 0.1. Pruning to fields present in the requested
     * types' mappings happens only when the set is non-empty, does not contain ALL, and every
     * non-TABLE type is known to the analyzer. Otherwise the full map is returned. search calls
     * putAll on the result, so it must stay mutable.
     */
    public static Map<String, Float> getSearchableFields(Set<IndexableType> docTypes, LuceneMappingsAnalyzer luceneMappingsAnalyzer) {
        HashMap<String, Float> boosts = new HashMap<>();
        boosts.put("name", 5F);
        boosts.put("name.lower", 5F);
        boosts.put("name.plaintext", 5F);
        boosts.put("columns.name", 3F);
        boosts.put("columns.comment", 2F);
        boosts.put("column", 3F);
        boosts.put("column.plaintext", 3F);
        boosts.put("shortDesc", 2F);
        boosts.put("shortDesc.plaintext", 2F);
        boosts.put("description", 1F);
        boosts.put("description.plaintext", 1F);
        boosts.put("tag", 2F);
        boosts.put("tag.plaintext", 2F);
        boosts.put("type", 1F);
        boosts.put("code", 0.5F);
        // dataset params
        boosts.put("params.table", 1F);
        boosts.put("params.connection", 1F);
        boosts.put("params.collection", 1F);
        boosts.put("params.index", 1F);
        boosts.put("params.path", 1F);
        // object's project
        boosts.put("projectName", 0.1F);
        boosts.put("projectName.plaintext", 0.1F);
        boosts.put("projectKey", 0.1F);
        boosts.put("projectKey.plaintext", 0.1F);
        boosts.put("workspaceKey", 0.1F);
        boosts.put("workspaceName", 0.1F);

        // everything related to discussions
        boosts.put("dataset", 1F);
        boosts.put("discussionAuthor", 0.1F);
        boosts.put("discussionAuthorName", 0.1F);
        boosts.put("discussionReply", 0.5F);
        boosts.put("discussions.topic", 0.5F);

        boosts.put("text", 1F);
        boosts.put("attachments.projectKey", 0.01F);
        boosts.put("attachments.type", 0.1F);
        boosts.put("attachments.displayName", 0.5F);
        boosts.put("attachments.displayName.lower", 0.5F);
        boosts.put("attachments.mimeType", .1F);

        boosts.put("objectName", 1F);
        boosts.put("objectName.lower", 1F);

        // remove boosts on unindexed fields
        final Set<String> docTypeStrings = docTypes.stream()
                .filter(docType -> docType != IndexableType.TABLE)
                .map(IndexableType::index)
                .collect(Collectors.toSet());

        // For {DATASET} with a known mapping, only keys such as name or columns.name that appear
        // in the dataset mapping survive, so parsing never targets fields the dataset type lacks.
        if (!docTypes.contains(IndexableType.ALL) && !docTypes.isEmpty() && luceneMappingsAnalyzer.getTypes().containsAll(docTypeStrings)) {
            final Set<String> availableFields = docTypes.stream()
                    .filter(docType -> docType != IndexableType.TABLE)
                    .map(docType -> luceneMappingsAnalyzer.getMappingForType(docType.index()).keySet())
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());

            return boosts.entrySet().stream()
                    .filter(entry -> availableFields.contains(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }

        return boosts;
    }

    /**
     * Searches meanings on the column index and attaches, for each meaning hit, up to 1000 columns
     * tagged with that meaning as inner hits under "column". The queue handler must be
     * initialized, and the catalog must be enabled. Facets are always computed. A parse failure or
     * zero hits leads to one escaped retry, controlled by retryEscaped.
     */
    @Override
    public LuceneResponseWrapper searchMeaning(final String queryString, Map<String, List<String>> facets,
                                               AuthCtx user, boolean retryEscaped, @Nullable String explainDocId) throws LuceneIndexException, ParseException, IOException {
        if (!LuceneConfiguration.IS_CATALOG_ENABLED) {
            throw new IndexingDisabledException();
        }

        if (!getQueueHandler().isInitialized()) {
            throw new IndexNotBuiltException();
        }

        LuceneResponseWrapper result = new LuceneResponseWrapper();
        LuceneQueryWrapper luceneQueryWrapper = new LuceneQueryWrapper();

        BooleanQuery.Builder meaningRootBoolQueryBuilder = new BooleanQuery.Builder();

        // Facet filters and aggregations use the meaning type's facet configuration and boolean
        // fields from the column analyzer.
        addAggregationsAndFilters(facets, IndexableType.MEANING,
                columnLuceneMappingsAnalyzer.getFacetsConfig(), columnLuceneMappingsAnalyzer.getBooleanFieldSetForType(IndexableType.MEANING.index()), luceneQueryWrapper);

        Map<String, Float> boosts = new HashMap<>();
        boosts.put("label", 4F);
        boosts.put("prefix", 4F);
        boosts.put("description", 2F);

        Query meaningStringQuery;

        try {
            meaningStringQuery = buildStringQuery(queryString, boosts,
                    columnLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(IndexableType.MEANING.index()),
                    false, columnLuceneMappingsAnalyzer.getMappingForType(IndexableType.MEANING.index()),
                    false);
        } catch (ParseException e) {
            if (retryEscaped && !AbstractSearchService.isEscapedQueryString(queryString)) {
                final String escapedQueryString = QueryParser.escape(queryString);
                return searchMeaning(escapedQueryString, facets, user, false, explainDocId);
            }
            throw e;
        }

        // The string query must match, and the meaning type is a non-scoring FILTER, so columns
        // stored in the same index never appear as top-level hits.
        meaningRootBoolQueryBuilder.add(meaningStringQuery, BooleanClause.Occur.MUST);
        meaningRootBoolQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.MEANING.index())), BooleanClause.Occur.FILTER);

        Query meaningRootBoolQuery = meaningRootBoolQueryBuilder.build();
        luceneQueryWrapper.setQuery(meaningRootBoolQuery);

        IndexSearcher indexSearcher = columnIndexManager.acquireIndexSearcher();
        try {
            Query topDocsCollectorQuery = luceneQueryWrapper.getTopDocsCollectorQuery();
            try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.searchMeaning.request")) {
                TopDocs topDocs = indexSearcher.search(topDocsCollectorQuery, MAX_RESULTS);
                result.totalHits = new TotalHitsCount(topDocs.totalHits);
                LuceneSecureIndexReader secureIndexReader = columnIndexManager.getSecureIndexReader(indexSearcher);

                for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                    Document document = secureIndexReader.document(scoreDoc.doc, IndexableType.MEANING);
                    LuceneResponseWrapper.Hit hit = new LuceneResponseWrapper.Hit(columnIndexManager.getIndexName());

                    // Highlights only label, prefix and description, matching the fields boosted
                    // above.
                    LuceneHighlighter.highlight(meaningStringQuery, secureIndexReader,
                            document, scoreDoc.doc, Set.of("label", "prefix", "description"),
                            columnLuceneMappingsAnalyzer.getMultivaluedFieldSetForType(IndexableType.MEANING.index()),
                            columnLuceneMappingsAnalyzer.getTermVectorMappingForType(IndexableType.MEANING.index()),
                            columnLuceneMappingsAnalyzer.getPerFieldAnalyzerWrapper(IndexableType.MEANING.index()), hit);
                    LuceneHelpers.convertDocumentToSourceMap(document, hit, columnLuceneMappingsAnalyzer);
                    hit._score = scoreDoc.score;
                    result.hits.add(hit);

                    // The sub-search keys on the meaning document's stored id field. A meaning
                    // document without that stored field would fail at
                    // getField(...).stringValue().
                    TopDocs subTopDocs = indexSearcher.search(
                            new BooleanQuery.Builder()
                                    .add(new TermQuery(new Term("_type", "column")), BooleanClause.Occur.MUST)
                                    .add(new TermQuery(new Term("meaning", document.getField("id").stringValue())), BooleanClause.Occur.MUST)
                                    .build(),
                            1000);

                    Map<String, LuceneResponseWrapper.InnerHitsList> innerHitMap = new HashMap<>();
                    LuceneResponseWrapper.InnerHitsList innerHitsList = new LuceneResponseWrapper.InnerHitsList();

                    for (int j = 0; j < subTopDocs.scoreDocs.length; j++) {
                        Document innerHitDoc = secureIndexReader.document(subTopDocs.scoreDocs[j].doc, IndexableType.COLUMN);

                        LuceneResponseWrapper.InnerHit innerHit = new LuceneResponseWrapper.InnerHit();
                        innerHit._id = innerHitDoc.get("_id");
                        innerHit._index = columnIndexManager.getIndexName();
                        innerHit._score = subTopDocs.scoreDocs[j].score;
                        innerHit._type = IndexableType.COLUMN.index();

                        LuceneHelpers.convertDocumentToSourceMap(innerHitDoc, innerHit, columnLuceneMappingsAnalyzer);
                        innerHitsList.hits.add(innerHit);
                    }

                    // The inner total is the number of retrieved columns, capped at 1000, not the
                    // full match count.
                    innerHitsList.total = subTopDocs.scoreDocs.length;

                    innerHitMap.put("column", innerHitsList);

                    hit.inner_hits = innerHitMap;

                    // A meaning with no tagged columns gets half its score. Hits stay in retrieval
                    // order; only the reported score changes.
                    if (innerHitsList.hits.isEmpty()) {
                        hit._score = hit._score / 2;
                    }
                }
                searchFacets(indexSearcher, secureIndexReader, luceneQueryWrapper, result);
            }

            LuceneMigrationHelper.logLuceneExplanation(indexSearcher, topDocsCollectorQuery, explainDocId,
                    IndexableType.MEANING.index());
        } finally {
            columnIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        // no hits: retry once with an escaped query
        if (result.totalHits.value == 0 && retryEscaped && !AbstractSearchService.isEscapedQueryString(queryString)) {
            String escapedQueryString = QueryParser.escape(queryString);
            return searchMeaning(escapedQueryString, facets, user, false, explainDocId);
        }

        result.serializeJsonPayloads(columnLuceneMappingsAnalyzer.getJsons(IndexableType.MEANING.index()));

        return result;
    }

    /**
     * Lists columns tagged with the given meaning id, using the meaning type name as the field
     * name. Admins skip the access filter. Everyone else sees only columns that pass accessFilter.
     * Results are capped at MAX_RESULTS.
     */
    public LuceneResponseWrapper columnsWithMeaning(String meaningId, AuthCtx user) throws IOException, DKUSecurityException {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term(IndexableType.MEANING.index(), meaningId)), BooleanClause.Occur.FILTER);
        if (!user.isAdmin()) {
            booleanQueryBuilder.add(accessFilter(user), BooleanClause.Occur.FILTER);
        }
        LuceneResponseWrapper response = new LuceneResponseWrapper();
        IndexSearcher indexSearcher = columnIndexManager.acquireIndexSearcher();
        try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.columnsWithMeaning.request")) {
            TopDocs topDocs = indexSearcher.search(booleanQueryBuilder.build(), MAX_RESULTS);
            addHitsInResponse(columnIndexManager.getSecureIndexReader(indexSearcher), IndexableType.COLUMN, topDocs, response, columnIndexManager);
        } finally {
            columnIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }
        return response;
    }

    /**
     * A document is visible if it matches any of five SHOULD branches: readable dashboards or
     * insights, objects listing the user or a group as an authorized member, accessible
     * discussions, external tables allowed by the external catalog, and projects open through
     * limited visibility.
     */
    @Override
    protected Query accessFilter(AuthCtx user) throws IOException, DKUSecurityException {
        BooleanQuery.Builder rootBoolQueryBuilder = new BooleanQuery.Builder();
        rootBoolQueryBuilder.add(dashboardAclFilter(user), BooleanClause.Occur.SHOULD);
        rootBoolQueryBuilder.add(authorizedMembersAclFilter(user), BooleanClause.Occur.SHOULD);
        rootBoolQueryBuilder.add(discussionAclFilter(user), BooleanClause.Occur.SHOULD);
        rootBoolQueryBuilder.add(externalTableFilter(user), BooleanClause.Occur.SHOULD);
        rootBoolQueryBuilder.add(limitedVisibilityAclFilter(), BooleanClause.Occur.SHOULD);
        return rootBoolQueryBuilder.build();
    }
    
    /**
     * Matches discussion documents. Admins see every discussion. Other users need their identifier
     * in authorized_discussion_users or one of their groups in authorized_discussion_groups.
     */
    public Query discussionAclFilter(AuthCtx user) throws DKUSecurityException {
        BooleanQuery.Builder accessibleDiscussionsQuery = new BooleanQuery.Builder().add(
                new TermQuery(new Term("_type", IndexableType.DISCUSSION.index())), BooleanClause.Occur.MUST);

        if (user.isAdmin()) {
            return accessibleDiscussionsQuery.build();
        }

        BooleanQuery.Builder userDiscussionsQuery = new BooleanQuery.Builder().add(
                new TermQuery(new Term("authorized_discussion_users", user.getIdentifier())), BooleanClause.Occur.SHOULD);
        user.getGroups().forEach(g -> userDiscussionsQuery.add(
                new TermQuery(new Term("authorized_discussion_groups", g)),
                BooleanClause.Occur.SHOULD));
        
        return accessibleDiscussionsQuery.add(userDiscussionsQuery.build(), BooleanClause.Occur.MUST).build();
    }
    

    /**
     * Matches dashboards and insights that are listed or owned by the user and whose project
     * dashboards the user may read. All three parts are MUST clauses.
     */
    public Query dashboardAclFilter(AuthCtx user) throws DKUSecurityException {
        BooleanQuery.Builder rootBoolQueryBuilder = new BooleanQuery.Builder()
            .add(new BooleanQuery.Builder().add(new TermQuery(new Term("_type", IndexableType.DASHBOARD.index())), BooleanClause.Occur.SHOULD)
                    .add(new TermQuery(new Term("_type", IndexableType.INSIGHT.index())), BooleanClause.Occur.SHOULD).build(),
                    BooleanClause.Occur.MUST)
            .add(
                    new BooleanQuery.Builder().add(new TermQuery(new Term("listed", "true")), BooleanClause.Occur.SHOULD)
                            .add(new TermQuery(new Term("owner", user.getIdentifier())), BooleanClause.Occur.SHOULD).build(),
                    BooleanClause.Occur.MUST)
                    .add(canReadProjectDashboardsFilter(user), BooleanClause.Occur.MUST);
        return rootBoolQueryBuilder.build();
    }

    /**
     * Admins get match-all. Otherwise the user identifier or any of the user's groups must appear
     * in the dashboard authorization fields. At least one SHOULD clause matches because there are
     * no MUST clauses.
     */
    private Query canReadProjectDashboardsFilter(AuthCtx user) throws DKUSecurityException {
        if (user.isAdmin()) {
            return new MatchAllDocsQuery();
        }

        BooleanQuery.Builder userDashboardsQuery = new BooleanQuery.Builder()
                .add(new TermQuery(new Term("authorized_dashboard_users", user.getIdentifier())), BooleanClause.Occur.SHOULD);
        user.getGroups().forEach(g -> userDashboardsQuery.add(
                new TermQuery(new Term("authorized_dashboard_groups", g)),
                BooleanClause.Occur.SHOULD));

        return userDashboardsQuery.build();
    }

    /**
     * Member entries carry a prefix: "u:" plus the identifier for a user, and "g:" plus the name
     * for a group. The "g:$$ALL_USERS$$" term lets objects shared with everyone match any
     * non-admin user.
     */
    public Query authorizedMembersAclFilter(AuthCtx user) throws DKUSecurityException {
        if (user.isAdmin()) {
            return new MatchAllDocsQuery();
        }
        BooleanQuery.Builder userObjectsQuery = new BooleanQuery.Builder()
                .add(new TermQuery(new Term("authorized_members", "u:" + user.getIdentifier())), BooleanClause.Occur.SHOULD)
                .add(new TermQuery(new Term("authorized_members", "g:$$ALL_USERS$$")), BooleanClause.Occur.SHOULD);
        user.getGroups().forEach(g -> userObjectsQuery.add(
                new TermQuery(new Term("authorized_members", "g:" + g)),
                BooleanClause.Occur.SHOULD));
        return userObjectsQuery.build();
    }

    /**
     * Mode ALL_DISABLED opens no project. ALL_ENABLED opens every project document.
     * DISABLED_BY_DEFAULT opens only projects whose limitedVisibilityEnabled is ENABLED. Any other
     * mode also opens projects set to INHERIT. For example, with DISABLED_BY_DEFAULT, a project
     * marked INHERIT stays hidden through this branch.
     */
    private Query limitedVisibilityAclFilter() throws IOException {
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();
        if (generalSettings.projectVisibility.visibilityMode == GeneralSettingsDAO.InheritableEnabledSetting.ALL_DISABLED) {
            return new MatchNoDocsQuery();
        } else if (generalSettings.projectVisibility.visibilityMode == GeneralSettingsDAO.InheritableEnabledSetting.ALL_ENABLED) {
            return new TermQuery(new Term("_type", IndexableType.PROJECT.index()));
        } else if (generalSettings.projectVisibility.visibilityMode == GeneralSettingsDAO.InheritableEnabledSetting.DISABLED_BY_DEFAULT) {
            return new BooleanQuery.Builder()
                    .add(new TermQuery(new Term("_type", IndexableType.PROJECT.index())), BooleanClause.Occur.MUST)
                    .add(new TermQuery(
                                    new Term("limitedVisibilityEnabled", GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.ENABLED.toString())),
                            BooleanClause.Occur.MUST)
                    .build();
        } else {
            return new BooleanQuery.Builder()
                    .add(new TermQuery(new Term("_type", IndexableType.PROJECT.index())), BooleanClause.Occur.MUST)
                    .add(new BooleanQuery.Builder()
                                    .add(new TermQuery(
                                            new Term("limitedVisibilityEnabled", GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.ENABLED.toString())),
                                            BooleanClause.Occur.SHOULD)
                                    .add(new TermQuery(
                                            new Term("limitedVisibilityEnabled", GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT.toString())),
                                            BooleanClause.Occur.SHOULD).build(),
                            BooleanClause.Occur.MUST)
                    .build();
        }
    }

    /**
     * Builds a single-field query on the combined index's condensed mapping. The field must exist
     * in that mapping, because its type is read directly. Non-string fields are parsed with
     * expansion.
     */
    public Query buildQuery(String field, String value, float boost) throws ParseException {
        Map<String, Float> boosts = new HashMap<>();
        boosts.put(field, boost);
        LuceneMappingsAnalyzer luceneMappingsAnalyzer = internalAndExternalMultiIndexManager.getMappingsAnalyzer();

        Map<String, LuceneMappingsAnalyzer.Field> mapping = luceneMappingsAnalyzer.getCondensedMapping();
        boolean mustExpand = mapping.get(field).getType() != LuceneMappingsAnalyzer.MappingFieldType.STRING;

        PerFieldAnalyzerWrapper perFieldAnalyzerWrapper = luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper();

        return buildStringQueryFromInputString(value, boosts, perFieldAnalyzerWrapper, false, mustExpand, mapping,
                true, true);
    }

    /**
     * External tables are visible only when the external catalog's own access filter also matches.
     */
    private Query externalTableFilter(AuthCtx user) throws DKUSecurityException {
        return new BooleanQuery.Builder().add(new TermQuery(new Term("_type", IndexableType.TABLE.index())), BooleanClause.Occur.MUST)
                .add(externalDataCatalogService.accessFilter(user), BooleanClause.Occur.MUST)
                .build();
    }

    /**
     * Lists dashboards that are listed, readable through project dashboard permissions and have at
     * least one tile. All clauses are non-scoring filters. At least 1000 results are requested
     * even if MAX_RESULTS is smaller.
     */
    @Override
    public LuceneResponseWrapper getListedNonEmptyDashboards(AuthCtx user)
            throws IOException, LuceneIndexException, DKUSecurityException {
        this.checkIndexReady();
        LuceneResponseWrapper result = new LuceneResponseWrapper();

        BooleanQuery.Builder bqBuilder = new BooleanQuery.Builder()
                .add(canReadProjectDashboardsFilter(user), BooleanClause.Occur.FILTER)
                .add(new TermQuery(new Term("_type", "dashboard")), BooleanClause.Occur.FILTER)
                .add(new TermQuery(new Term("listed", "true")), BooleanClause.Occur.FILTER)
                .add(IntPoint.newRangeQuery("point_numTiles", 1, Integer.MAX_VALUE), BooleanClause.Occur.FILTER);

        IndexSearcher indexSearcher = internalIndexManager.acquireIndexSearcher();
        try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.listDashboards.request")) {
            TopDocs topDocs = indexSearcher.search(bqBuilder.build(), Math.max(1000, MAX_RESULTS));
            addHitsInResponse(internalIndexManager.getSecureIndexReader(indexSearcher), IndexableType.DASHBOARD, topDocs, result, internalIndexManager);
        } finally {
            internalIndexManager.releaseIndexSearcher(indexSearcher);
            indexSearcher = null;
        }

        return result;
    }

    /**
     * Walks the hits and the parsed hits array in parallel and assumes both are in the same order.
     * Hits failing the custom project access check are removed. Project hits are post-processed.
     * After a removal the index does not advance, so the next element, now shifted into the same
     * slot, is processed next. A failure while handling one hit logs it and drops that hit the
     * same way.
     */
    @Override
    public String searchResultPostTreatment(AuthCtx authCtx, Iterable<LuceneResponseWrapper.Hit> hits, String serialized, Function<JsonObject, JsonArray> getHitsArray) {
        JsonObject parsed = JsonParser.parseString(serialized).getAsJsonObject();
        JsonArray parsedHits = getHitsArray.apply(parsed);
        int index = 0;
        for (LuceneResponseWrapper.Hit hit : hits) {
            try {
                JsonObject source = parsedHits.get(index).getAsJsonObject().getAsJsonObject("_source");
                if(!projectsService.hasCustomProjectAccess(authCtx, source)) {
                    parsedHits.remove(index);
                    index--;
                } else if (IndexableType.PROJECT.index().equals(hit._type)) {
                    projectsService.searchResultPostTreatment(authCtx, source);
                }
                index++;
            } catch (Exception e) {
                logger.error("Unable to process result from search", e);
                parsedHits.remove(index);
            }
        }
        return parsed.toString();
    }


    /**
     * Must be called without an attached transaction, because it opens its own read transactions
     * and calls _NT services. Project, dataset, authorizations, export right, usages and data
     * stewards are read in one read transaction. Metrics, interest, last build time, data quality
     * and data collections are gathered afterwards. The result is then enriched with lineage and
     * timeline fields from the catalog index.
     */
    @Override
    public UIDataCatalog.AbstractDatasetDetails getReadableDatasetItemDetails_NT(AuthCtx authCtx, String projectKey, String datasetId) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        List<UIDataCatalog.DetailsDimension> partitioningDimensions = new ArrayList<>();
        SerializedProject project;
        SerializedDataset dataset;
        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        boolean canExportData;
        Usages usages;
        PublicUser dataSteward;
        PublicUser defaultDataSteward;
        try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getMandatoryUnsafe(projectKey);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetId);
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, datasetId,
                    ITaggingService.TaggableType.DATASET, authCtx);
            // canExportData is false when the project is null. Otherwise it reflects the
            // EXPORT_DATASETS_DATA project privilege.
            canExportData = project != null && (permissionsService.hasProjectPrivilege(authCtx, project,
                    Privileges.ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA));
            usages = exposedObjectsService.getUsages(authCtx, projectKey, datasetId, ITaggingService.TaggableType.DATASET);
            dataSteward = dataset.getDataSteward() == null ? null : usersService.getPublicUser(dataset.getDataSteward());
            defaultDataSteward = dataStewardService.getDefaultDataStewardUser_safe(dataset);
        }
        Iterator<String> nameIter = dataset.partitioning.getDimensionNames().iterator();
        Iterator<DimensionType> typeIter = dataset.partitioning.getDimensionTypes().iterator();
        // Names and types are paired by position. If one list is longer, its extra entries are
        // ignored.
        while(nameIter.hasNext() && typeIter.hasNext()) {
            partitioningDimensions.add(new UIDataCatalog.DetailsDimension(nameIter.next(), typeIter.next()));
        }
        DatasetMetricsStatusService.DatasetSummaryStatus status = datasetMetricsStatusService.getCachedSummaryStatus(Dataset.fromSerializedUnsafe(dataset.getFullName(), dataset));
        InterestsInternalDB.Interest interest = interestsService.getObjectAndUserInterest_NT(authCtx, ITaggingService.TaggableType.DATASET, projectKey, datasetId, null);
        // -1 marks no known build. It is kept when no successful build exists or when the jobs
        // database query fails.
        long lastBuildTime = -1;
        try {
            final ReadOnlyJobsInternalDB.ObjectBuild ob = jobsDBService.getLatestSuccessfulBuildForObject(projectKey, datasetId);
            lastBuildTime = (ob == null) ? -1 : ob.buildStartTime;
        } catch (SQLException e) {
            logger.warn("Failed to get last build time for dataset " + projectKey + "." + datasetId, e);
        }
        final DataQualityDailyStatus dataQualityStatus = getDataQualityStatus(dataset);
        final Pair<List<DataCollection>, Integer> dataCollections = getDataCollectionsOfDataset(authCtx, projectKey, datasetId);
        UIDataCatalog.DatasetDetails datasetDetails = new UIDataCatalog.DatasetDetails(project, dataset, objectAuthorizations, dataSteward, defaultDataSteward, interest,
                canExportData, status, usages, partitioningDimensions, lastBuildTime,
                dataQualityStatus, dataCollections.first, dataCollections.second);
        enrichReadableDatasetFromCatalog(projectKey, datasetId, datasetDetails);
        return datasetDetails;
    }

    /**
     * Fills in inputs and outputs grouped by type, timestamps and creator/modifier users from the
     * dataset's main-index document. If the document is missing or the index is unavailable, the
     * error is logged and the details stay as built. Timestamps keep their existing values when
     * the document lacks createdOn or lastModifiedOn.
     */
    public void enrichReadableDatasetFromCatalog(String projectKey, String datasetId, UIDataCatalog.DatasetDetails datasetDetails) throws IOException{
        final LuceneResponseWrapper.Hit dataset;
        try {
            dataset = getDatasetById(projectKey, datasetId);
        } catch (LuceneIndexException | NoSuchElementException e) {
            logger.error("Failed to enrich dataset details from catalog", e);
            return;
        }
        // recursiveInputs and recursiveOutputs are expected as JSON arrays in the source map. Each
        // element's name and type are read, with missing members becoming empty strings.
        final JsonArray inputs = (JsonArray)dataset._source.get("recursiveInputs");
        final List<TaggableObjectsService.TaggableObjectRefWithName> inputObjects = new LinkedList<>();
        for (JsonElement input : inputs) {
            inputObjects.add(
                    parseCatalogObject(
                            JsonUtils.getStringMemberOrEmpty(
                                    input.getAsJsonObject(),
                                    "name"),
                            JsonUtils.getStringMemberOrEmpty(
                                    input.getAsJsonObject(),
                                    "type")));
        }

        final JsonArray outputs = (JsonArray)dataset._source.get("recursiveOutputs");
        final List<TaggableObjectsService.TaggableObjectRefWithName> outputObjects = new LinkedList<>();
        for (JsonElement output : outputs) {
            outputObjects.add(parseCatalogObject(JsonUtils.getStringMemberOrEmpty(output.getAsJsonObject(), "name"), JsonUtils.getStringMemberOrEmpty(output.getAsJsonObject(), "type")));
        }

        datasetDetails.splitInputsByType = computeCatalogDatasetInputsOutputsByType(inputObjects);
        datasetDetails.splitOutputsByType = computeCatalogDatasetInputsOutputsByType(outputObjects);
        datasetDetails.creationDate = (Long)dataset._source.getOrDefault("createdOn", datasetDetails.creationDate);
        String createdByLogin = (String) dataset._source.getOrDefault("createdBy", null);
        String lastModifiedByLogin = (String) dataset._source.getOrDefault("lastModifiedBy", null);
        datasetDetails.lastModificationDate = (Long)dataset._source.getOrDefault("lastModifiedOn", datasetDetails.lastModificationDate);
        // Logins are turned into public users inside a read transaction. Absent logins leave
        // createdBy and lastModifiedBy untouched.
        try (Transaction t = transactionService.beginRead()) {
            if (createdByLogin != null) {
                datasetDetails.createdBy = usersService.getPublicUser(createdByLogin);
            }
            if (lastModifiedByLogin != null) {
                datasetDetails.lastModifiedBy = usersService.getPublicUser(lastModifiedByLogin);
            }
        }
    }

    /**
     * Groups references by object type and drops null entries that parseCatalogObject returns for
     * badly formatted names.
     */
    private static Map<ITaggingService.TaggableType, List<TaggableObjectsService.TaggableObjectRefWithName>> computeCatalogDatasetInputsOutputsByType(List<TaggableObjectsService.TaggableObjectRefWithName> inputsOrOutputs) {
        // objects with an unparseable name are null and skipped
        return inputsOrOutputs.stream().filter(Objects::nonNull).collect(
                Collectors.groupingBy(TaggableObjectsService.TaggableObjectRef::getType));
    }

    /**
     * The type string is upper-cased with Locale.ROOT into a TaggableType. An unknown type throws
     * IllegalArgumentException from valueOf. The name is split on dots: the first segment is the
     * project key and the last is the id. "PROJ.orders" gives PROJ and orders, and "PROJ.a.orders"
     * also gives id orders. The display name falls back to the id when the object cannot be found.
     * A name without a dot is logged and returns null.
     */
    private TaggableObjectsService.TaggableObjectRefWithName parseCatalogObject(String name, String type) throws IOException {
        ITaggingService.TaggableType objectType = ITaggingService.TaggableType.valueOf(type.toUpperCase(Locale.ROOT));
        String[] splitName = name.split("\\.");
        if (splitName.length >= 2) {
            String projectKey = splitName[0];
            String id = splitName[splitName.length - 1];
            String displayName;
            try (Transaction t = transactionService.beginRead()) {
                TaggableObjectsService.TaggableObject object =
                        taggableObjectsReadService.getOrNullUnsafe(projectKey, objectType, id);
                displayName = object == null ? id : object.getDisplayName();
            }
            return new TaggableObjectsService.TaggableObjectRefWithName(projectKey, objectType, id, displayName);
        }
        logger.error("Unexpected name format for catalog object: " + name);
        return null;
    }

    /**
     * Reduced details for datasets the user can discover but may not read. It carries
     * authorizations, project, dataset, stewards, data quality and readable data collections, with
     * no usages, lineage or build information. Like the readable variant, it must run without an
     * attached transaction.
     */
    public UIDataCatalog.DiscoverableDatasetDetails getDiscoverableDatasetItemDetails_NT(AuthCtx authCtx, String projectKey, String datasetId) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        SerializedProject project;
        SerializedDataset dataset;
        PublicUser dataSteward;
        PublicUser defaultDataSteward;
        try (Transaction t = transactionService.beginRead()) {
            objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, datasetId,
                    ITaggingService.TaggableType.DATASET, authCtx);
            project = projectsService.getMandatoryUnsafe(projectKey);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetId);
            dataSteward = dataset.getDataSteward() == null ? null : usersService.getPublicUser(dataset.getDataSteward());
            defaultDataSteward = dataStewardService.getDefaultDataStewardUser_safe(dataset);
        }

        final DataQualityDailyStatus dataQualityStatus = getDataQualityStatus(dataset);
        final Pair<List<DataCollection>, Integer> dataCollections = getDataCollectionsOfDataset(authCtx, projectKey, datasetId);

        return new UIDataCatalog.DiscoverableDatasetDetails(project, dataset, objectAuthorizations, dataSteward, defaultDataSteward,
                dataQualityStatus, dataCollections.first, dataCollections.second);
    }

    /**
     * Latest daily data quality status; the _NT call runs outside any transaction, and
     * SQLException propagates to the detail methods.
     */
    private DataQualityDailyStatus getDataQualityStatus(SerializedDataset dataset) throws SQLException {
        return dataQualityService.getDatasetStatusLast_NT(dataset);
    }

    /**
     * Id lookup on the main index; getDatasetById relies on it.
     */
    public LuceneResponseWrapper getLuceneDocByIdMainIndex(String docId, IndexableType docType) throws IOException, LuceneIndexException {
        return getLuceneDocById(docId, docType, internalIndexManager);
    }

    /**
     * Same id lookup against the column index, for column and meaning documents.
     */
    public LuceneResponseWrapper getLuceneDocByIdColumnIndex(String docId, IndexableType docType) throws IOException, LuceneIndexException {
        return getLuceneDocById(docId, docType, columnIndexManager);
    }

}
