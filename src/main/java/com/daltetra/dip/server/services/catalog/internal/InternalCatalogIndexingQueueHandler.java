/*
 * Keeps two Lucene indexes in step with backend events. The internal index holds project objects,
 * their discussions, dataset and analysis charts, and data collections. The column index holds
 * dataset columns and user-defined meanings. handleQueueEvent routes each event by name to a
 * handler, which loads the changed object in a read transaction, fills the shared IndexationCache
 * and builds a document: startIndexingTaggableObject writes the common fields, type-specific
 * fields follow, and finishIndexingTaggableObject adds timeline and discussion data and pushes the
 * result. Deletions remove documents by key or by Lucene filter queries. Full rebuilds run at
 * startup through indexAll, and structural changes schedule a debounced whole-project re-index.
 */
package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.badges.ProjectTypeBadgesService;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.coremodel.Checklist;
import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionDataset;
import com.daltetra.dip.datacollections.DataCollectionsByItem;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.sort.SortRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.shaker.ShakerRecipeParams;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
import com.daltetra.dip.server.notifications.backend.DataCollectionChangedEvent;
import com.daltetra.dip.server.notifications.backend.DatasetChangedEvent;
import com.daltetra.dip.server.notifications.backend.DatasetChartsChangedEvent;
import com.daltetra.dip.server.notifications.backend.DebugForceIndexProjectEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionClosedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionDeletedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionImportEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionReplyEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionUpdateEvent;
import com.daltetra.dip.server.notifications.backend.MeaningChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.IndexableTypeUtils;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.projects.ProjectFeaturesUsageService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.expr.CreateColumnWithGREL;
import com.daltetra.dip.shaker.processors.expr.FilterAndFlagOnCustomFormulaResult;
import com.daltetra.dip.shaker.processors.expr.GrokProcessor;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfDesc;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfRule;
import com.daltetra.dip.shaker.processors.udf.PythonParameter;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchNoDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.annotation.Nullable;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import static java.util.Map.entry;

/**
 * Catalog indexing handler for the "internal-catalog" queue. logger, gson, the initialized flag,
 * deleteById and deleteByQuery are not declared here and come from AbstractIndexingQueueHandler.
 * All state below is shared by every event this instance handles. The cache is filled at the start
 * of an event and cleared at its end, so indexing code that runs outside an event handler, such as
 * a debounced project re-index, finds it empty.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {
    /**
     * These collaborators are filled by the explicit autowire call in the constructor. Most DAOs
     * and services serve twice: they load one object when its change event arrives, and they list
     * every object of a project during a whole-project re-index. Several also give the approximate
     * counts used by getProjectItemCounts.
     */
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private LabelingTasksDAO labelingTasksDAO;
    @Autowired private AgentReviewsDAO agentReviewsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private JupyterService jupyterService;
    @Autowired private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired private SearchNotebooksDAO searchNotebooksDAO;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private TimelinesService timelinesService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private MeaningsService meaningsService;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private InsightsService insightsService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private CodeStudioObjectsService codeStudioObjectsService;
    @Autowired private ReportsService reportsService;
    @Autowired private ComputableFromRefService computableFromRefService;
    @Autowired private DiscussionsService discussionsService;
    @Autowired private ScenariosService scenariosService;
    @Autowired private WikisService wikisService;
    @Autowired private ArticlesDAO articlesDAO;
    @Autowired private WorksheetsService worksheetsService;
    @Autowired private EnrichmentService enrichmentService;
    @Autowired private ZonesDAO zonesDAO;
    @Autowired private ModelComparisonsCRUDService modelComparisonsCRUDService;
    @Autowired private ExposedObjectsService exposedObjectsService;
    @Autowired private WorkspacesService workspacesService;
    @Autowired private ProjectFeaturesUsageService projectFeaturesUsageService;
    @Autowired private DataCollectionsService dataCollectionService;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private PromptStudioDAO promptStudioDAO;
    @Autowired private ExploresService exploresService;
    @Autowired private AgentToolsDAO agentToolsDAO;
    @Autowired private SemanticModelsDAO semanticModelsDAO;
    @Autowired private LambdaServicesCRUDService lambdaServicesCRUDService;
    @Autowired private ProjectTypeBadgesService projectTypeBadgesService;

    /**
     * Analyzer for documents bound for the internal index: objects, discussions, charts and data
     * collections. Column and meaning documents use columnLuceneMappingsAnalyzer instead, so each
     * document must be built with the analyzer of the index it is pushed to.
     */
    @Autowired
    @Qualifier("internalMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;

    /**
     * Analyzer for column and meaning documents. These documents go only to columnIndexManager,
     * through indexColumn and indexMeaning.
     */
    @Autowired
    @Qualifier("columnMappingsAnalyzer")
    private LuceneMappingsAnalyzer columnLuceneMappingsAnalyzer;

    /**
     * Target of pushToIndex for every object, discussion, chart and data-collection document. It
     * is queried by the project, discussion and chart delete helpers, and it is committed and
     * refreshed on flush, on a forced project index and at the end of indexAll.
     */
    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;

    /**
     * Holds column documents written by indexColumn and meaning documents written by indexMeaning.
     * It is cleaned per dataset or per project through the column queries below.
     */
    @Autowired
    @Qualifier("columnIndexManager")
    private LuceneIndexManager columnIndexManager;

    /**
     * Milliseconds to sleep before the first full index on "lucene-init-index". The default is
     * 15000, which is 15 s. Like the other flags below, it is read once when the class loads, so
     * changing the parameter later has no effect until restart.
     */
    private static final int INITIAL_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.initialDelay", 15000);
    /**
     * Debounce period in milliseconds for whole-project re-indexing, with a default of 30000 ms.
     * It configures debounceExecutor below.
     */
    private static final int DEBOUNCE_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.projectIndexingDebouncePeriod", 30000);
    /**
     * When false, indexColumn returns at once, so datasets are still indexed but the column index
     * gets no column documents.
     */
    private static final boolean INDEX_COLUMNS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.indexColumns", true);
    /**
     * When false, getTimeline returns null and indexDataset skips the timeline digest.
     * Timeline-derived creator, modifier and contributor fields are then left as the object tags
     * set them.
     */
    private static final boolean INDEX_TIMELINE = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.timeline.enabled", true);
    /**
     * When false, discussions are neither indexed as their own documents nor folded into their
     * object's document. handleDiscussionReply then returns early.
     */
    private static final boolean INDEX_DISCUSSIONS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true);

    /**
     * Project keys taken from a CSV parameter. The change handlers and most index entry points
     * check this set before doing any work, so nothing of these projects reaches the index.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));
    /**
     * Deployer infrastructure, service, deployment and project objects, plus code studio
     * templates. These are dropped at the top of handleObjectChanged before any lookup is made.
     */
    private static final Set<ITaggingService.TaggableType> ignoredTaggableTypes = Sets.newHashSet(ITaggingService.TaggableType.API_DEPLOYER_INFRA, ITaggingService.TaggableType.API_DEPLOYER_SERVICE, ITaggingService.TaggableType.API_DEPLOYER_DEPLOYMENT, ITaggingService.TaggableType.PROJECT_DEPLOYER_INFRA, ITaggingService.TaggableType.PROJECT_DEPLOYER_PROJECT, ITaggingService.TaggableType.PROJECT_DEPLOYER_DEPLOYMENT, ITaggingService.TaggableType.CODE_STUDIO_TEMPLATE);

    /**
     * The one cache instance shared by all events. handleObjectChanged and handleDiscussionReply
     * fill it for a single object, and indexAll fills it for all projects. Each of them clears it
     * in a finally block, so data never carries over from one event to the next.
     */
    private IndexationCache cache = new IndexationCache();
    /**
     * Nested map, keyed first by indexable-type index name and then by subtype, giving the extra
     * search terms that addSubtypeData writes into the "type" field. It is loaded once in the
     * constructor.
     */
    private Map<String, Map<String, List<String>>> synonyms;

    /**
     * Groups whole-project re-index requests under their project key, with the DEBOUNCE_DELAY
     * period. handleFlushRequest forces the pending actions to run.
     */
    private DebounceExecutor debounceExecutor = new DebounceExecutor("InternalCatalog", DEBOUNCE_DELAY);

    // Fields that hold multiple values in the index
    public static final Set<String> MULTIVALUED_FIELDS = Set.of("ancestors", "attachments", "code", "column", "columns", "discussionAuthor", "discussionAuthorName", "discussionReply", "discussions", "successors", "type",
                                                                "typeBadges", "usedIn",
                                                                "authorized_dashboard_groups", "authorized_dashboard_users",
                                                                "authorized_discussion_groups", "authorized_discussion_users", "authorized_members",
                                                                "dataCollection", "tag", "user");
    // Fields that are used as facets in the index
    public static final Set<String >FACETS = Set.of("_type", "catalog.raw", "closed", "connection.raw", "dataset", "isQuicklyShareable", "language", "objectType", "owner", "partitioned",
                                                    "projectKey.raw", "schema.raw", "tag.raw", "typeBadges", "type_raw", "workspaceKey", "dataCollection",
                                                    "dataSteward", "isInDataCollection", "user", "isShared");
    // Map type of object to fields that are JSON formatted
    public static final Map<IndexableType, Set<String>> JSON_FIELDS = Map.ofEntries(
          entry(IndexableType.ANALYSIS, Set.of("discussions", "mlTasks")),
          entry(IndexableType.ARTICLE, Set.of("attachments", "discussions")),
          entry(IndexableType.DASHBOARD, Set.of("discussions")),
          entry(IndexableType.DATASET, Set.of("columns", "discussions", "partitioning", "recursiveInputs", "recursiveOutputs")),
          entry(IndexableType.FLOW_ZONE, Set.of("discussions")),
          entry(IndexableType.INSIGHT, Set.of("discussions")),
          entry(IndexableType.KNOWLEDGE_BANK, Set.of("discussions")),
          entry(IndexableType.LABELING_TASK, Set.of("discussions", "inputs", "outputs")),
          entry(IndexableType.MANAGED_FOLDER, Set.of("discussions", "partitioning")),
          entry(IndexableType.MODEL_COMPARISON, Set.of("discussions")),
          entry(IndexableType.MODEL_EVALUATION_STORE, Set.of("discussions")),
          entry(IndexableType.NOTEBOOK, Set.of("discussions")),
          entry(IndexableType.PROJECT, Set.of("discussions")),
          entry(IndexableType.PROMPT_STUDIO, Set.of("discussions")),
          entry(IndexableType.AGENT_REVIEW, Set.of("discussions")),
          entry(IndexableType.RECIPE, Set.of("discussions", "inputs", "outputs")),
          entry(IndexableType.REPORT, Set.of("discussions")),
          entry(IndexableType.SAVED_MODEL, Set.of("discussions")),
          entry(IndexableType.SCENARIO, Set.of("discussions")),
          entry(IndexableType.STATISTICS_WORKSHEET, Set.of("discussions")),
          entry(IndexableType.WEB_APP, Set.of("discussions"))
                                                                           );
    // Columns additional fields
    public static final Set<String> MULTIVALUED_FIELDS_COLUMNS = Set.of("authorized_members", "tag", "user");
    /**
     * Facet fields of column-index documents. storedAs, dataset, meaning and isQuicklyShareable
     * are written by indexColumn, and udm_type is written by indexMeaning.
     */
    public static final Set<String> FACETS_COLUMNS = Set.of("_type", "dataset.raw", "dataset", "isQuicklyShareable", "meaning", "projectKey.raw", "storedAs", "tag.raw", "udm_type", "user");
    /**
     * Meaning documents store their entries and mappings as JSON strings, which indexMeaning
     * builds with gson.
     */
    public static final Map<IndexableType, Set<String>> JSON_FIELDS_COLUMNS = Map.ofEntries(
        entry(IndexableType.MEANING, Set.of("entries", "mappings"))
    );
    /**
     * Prepended to a plugin agent's registered label in getAgentPluginLabel. For example, a label
     * "Router" becomes type_raw "Plugin Agent: Router".
     */
    private static final String PLUGIN_AGENT_LABEL_PREFIX = "Plugin Agent: ";

    /**
     * Package-private constructor. It names the queue "internal-catalog" for the superclass,
     * autowires the fields itself because the instance is created with new rather than by Spring,
     * and loads the synonyms table.
     */
    InternalCatalogIndexingQueueHandler() {
        super("internal-catalog");
        SpringUtils.getInstance().autowire(this);
        // The resource path is resolved relative to InternalDataCatalogService's package. The
        // stream is closed by try-with-resources whether or not parsing succeeds.
        try (InputStream is = InternalDataCatalogService.class.getResourceAsStream("index-synonyms-internal.json")) {
            synonyms = JSON.parse(is, new TypeToken<Map<String, Map<String, List<String>>>>() {});
        } catch (IOException e) {
            // An Error is thrown instead of a checked exception, so a synonyms file that cannot be
            // read stops construction outright rather than leaving synonyms null.
            throw new Error("failed to load synonyms", e);
        }
    }

    /**
     * Dispatches on the event name. Each case casts to the event class that goes with that name,
     * so a name paired with the wrong class fails with ClassCastException. Names not listed fall
     * to default and are ignored.
     */
    @Override
    public void handleQueueEvent(BackendEvent abstractEvt) throws Exception {
        switch (abstractEvt.getName()) {
            case "lucene-init-index":
                // Blocks the calling thread for INITIAL_DELAY ms (15 s by default) before anything
                // is indexed.
                TimeUnit.MILLISECONDS.sleep(INITIAL_DELAY);
                // The startup switch is read now, when the event arrives, not at class load. When
                // it is false, initialized is set with nothing indexed, and neither the commit nor
                // the refresh threads that indexAll starts are run.
                if (DKUApp.getParams().getBoolParam("dku.catalog.indexAtStartup", true)) {
                    indexAll();
                } else {
                    logger.debug("Fake initial indexing");
                    initialized = true;
                }
                break;

            // Rebuilds everything on demand, following the same path as startup indexing.
            case "debug-force-index-all":
                logger.info("debug force index all");
                indexAll();
                break;

            // Re-indexes one project synchronously, bypassing the debounce. It then refreshes both
            // searchers so the new documents can be searched as soon as the event completes.
            case "debug-force-index-project": {
                DebugForceIndexProjectEvent dfipe = (DebugForceIndexProjectEvent)abstractEvt;
                logger.info("debug force index project: " + dfipe.projectKey);
                indexWholeProject(dfipe.projectKey);
                internalIndexManager.refreshIndexSearcherOrWait();
                columnIndexManager.refreshIndexSearcherOrWait();
                break;
            }

            // Flush requests carry a lock that the requester waits on. See handleFlushRequest.
            case "flush-requested":
                handleFlushRequest((CatalogFlushRequestedEvent)abstractEvt);
                break;

            case "object-change":
                handleObjectChanged((TaggableObjectChangedEvent)abstractEvt);
                break;

            case "dataset-charts-change":
                handleDatasetChartsChangedEvent((DatasetChartsChangedEvent) abstractEvt);
                break;

            // Import, update, reply and close events all take the same path: a TaggableObjectRef
            // is rebuilt from the event's project, type, id and workspace, and the object's
            // discussions are re-indexed.
            case "discussion-import": {
                DiscussionImportEvent impEvt = (DiscussionImportEvent)abstractEvt;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(impEvt.projectKey, impEvt.objectType, impEvt.objectId, impEvt.workspaceKey));
                break;
            }

            case "discussion-update": {
                DiscussionUpdateEvent upEvt = (DiscussionUpdateEvent)abstractEvt;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(upEvt.projectKey, upEvt.objectType, upEvt.objectId, upEvt.workspaceKey));
                break;
            }

            case "discussion-reply": {
                DiscussionReplyEvent replyEvt = (DiscussionReplyEvent)abstractEvt;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(replyEvt.projectKey, replyEvt.objectType, replyEvt.objectId, replyEvt.workspaceKey));
                break;
            }

            // Deletion first removes the object's discussion documents, because re-indexing only
            // writes the discussions that still exist.
            case "discussion-delete": {
                DiscussionDeletedEvent delEvt = (DiscussionDeletedEvent)abstractEvt;
                handleDiscussionDeleted(new TaggableObjectsService.TaggableObjectRef(delEvt.projectKey, delEvt.objectType, delEvt.objectId, delEvt.workspaceKey));
                break;
            }

            case "discussion-close": {
                DiscussionClosedEvent closeEvt = (DiscussionClosedEvent)abstractEvt;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(closeEvt.projectKey, closeEvt.objectType, closeEvt.objectId, closeEvt.workspaceKey));
                break;
            }

            // A dataset change with no action attached. handleDatasetChange receives a null
            // action, so it skips its creation and rename branches and simply re-indexes the
            // dataset, or deletes it if it is gone.
            case "dataset-change": {
                final DatasetChangedEvent evt = (DatasetChangedEvent)abstractEvt;
                AnyLoc loc = evt.fullDatasetName;
                // One read transaction covers both the project lookup and the dataset re-index.
                try (Transaction t = transactionService.beginRead()) {
                    // Don't index datasets of app instances
                    SerializedProject sp = projectsService.getOrNullUnsafe(loc.getProjectKey());
                    // A missing project and an app-instance project are both skipped, so datasets
                    // of app instances never reach the index through this event.
                    if (sp != null && sp.projectAppType != SerializedProject.ProjectAppType.APP_INSTANCE) {
                        handleDatasetChange(loc.getProjectKey(), loc.getId(), null, null);
                    }
                }
                break;
            }

            // Re-indexes or deletes the collection document, then re-indexes every dataset the
            // change touched.
            case "data-collection-change": {
                handleDataCollectionChange((DataCollectionChangedEvent)abstractEvt);
                break;
            }

            // A single meaning changed or was deleted. Only the column index is affected.
            case "meaning-change": {
                handleMeaningChange((MeaningChangedEvent)abstractEvt);
                break;
            }

            // The whole meanings folder changed, so every user-defined meaning is re-indexed.
            // Deleted meanings are not removed on this path.
            case "meanings-folder-change":
                handleAllMeaningsChanged();
                break;

            default:
                break;
        }
    }

    /**
     * Called from handleObjectChanged after its object switch, only for PROJECT events. It decides
     * between a project-document update, a debounced full re-index, or removal, based on the
     * action.
     */
    private void handleProjectChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        logger.info("Indexer handling project change event project=" + e.projectKey + " action=" + e.action + " subtype=" + e.projectEditSubtype);

        // Git operations can add, remove or rewrite any object. Every document of the project is
        // deleted from both indexes first, so objects that no longer exist leave the index, and
        // then the project is rebuilt synchronously.
        if (PythonDocPortalService.isEventGitRelated(e)) {
            logger.info("Full-project re-indexing after git event");
            deleteObjectsForProject(e.projectKey);
            deleteColumnsForProject(e.projectKey);
            indexWholeProject(e.projectKey);
            // Related projects are re-indexed through the debounce, since their documents can
            // mention this project through usedIn or through permissions copied from exposure
            // target projects.
            for (String related: e.relatedProjectsBeforeAndAfter) {
                indexWholeProjectDebounced(related);
            }
            return;
        }

        switch (e.action) {
            case EDIT_COLLABORATIVE_METADATA: {
                // A rename changes projectName, which startIndexingTaggableObject copies into
                // every object document, so the whole project is re-indexed rather than only its
                // own document.
                if (e.metadataDiff.renamed) {
                    logger.info("Full project indexing (renamed)");
                    indexWholeProjectDebounced(e.projectKey);
                } else {
                    // Metadata-only edits touch only the project document. That document is
                    // rebuilt with the approximate counts from getProjectItemCounts.
                    logger.info("Simple project-only indexing (metadata)");
                    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.project.simple");
                         Transaction t = transactionService.beginRead()) {
                        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
                        if (project != null) {
                            indexProject(project);
                        }
                    }
                }
                break;
            }

            case PROJECT_EDIT:
                // Local-settings and summary edits affect only the project document. Any other
                // edit subtype re-indexes the project and each related project, both before and
                // after the change.
                if (e.projectEditSubtype == TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY || e.projectEditSubtype == TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY) {
                    logger.info("Simple project-only indexing (edit)");
                    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.project.simple");
                         Transaction t = transactionService.beginRead()) {
                        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
                        if (project != null) {
                            indexProject(project);
                        }
                    }
                } else {
                    logger.info("Full-project indexing (with related)");
                    indexWholeProjectDebounced(e.projectKey);
                    for (String related : e.relatedProjectsBeforeAndAfter) {
                        indexWholeProjectDebounced(related);
                    }
                }
                break;

            // Deletes the project's documents from both indexes. Related projects are then
            // re-indexed because their exposure-derived fields may have pointed at it.
            case PROJECT_DELETE:
                logger.info("Deleted project removal (with related)");
                deleteObjectsForProject(e.projectKey);
                deleteColumnsForProject(e.projectKey);
                for (String projectKey : e.relatedProjectsBeforeAndAfter) {
                    indexWholeProjectDebounced(projectKey);
                }
                break;

            // A new project has no items yet, so only its own document is written.
            case PROJECT_CREATE:
                logger.info("Simple project-only indexing (creation)");
                try (Transaction t = transactionService.beginRead()) {
                    SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
                    if (project != null) {
                        indexProject(project);
                    }
                }
                break;

            default:
                // Unknown actions are logged and leave the index unchanged.
                logger.warn("Don't know how to handle project change type: " + e.action);
        }
    }

    /**
     * Removal must come before the re-index. handleDiscussionReply only writes discussions that
     * still exist, so a deleted one would otherwise keep its document.
     */
    private void handleDiscussionDeleted(TaggableObjectsService.TaggableObjectRef tor) throws Exception {
        deleteDiscussionsForObject(tor);
        handleDiscussionReply(tor);
    }

    /**
     * Skips refs that have neither a usable project nor a workspace key. A ref with a workspace
     * key passes even when its project is blank or in ignoredProjects, because workspace
     * discussions are indexed by workspace.
     */
    private void handleDiscussionReply(TaggableObjectsService.TaggableObjectRef tor) throws Exception {
        if ((StringUtils.isBlank(tor.projectKey) || ignoredProjects.contains(tor.projectKey)) && StringUtils.isBlank(tor.workspaceKey)) {
            return;
        }
        if (!INDEX_DISCUSSIONS) {
            logger.trace("Discussions are disabled, skipping reindexation after discussion reply");
            return;
        }
        // The cache is filled for this one object before indexing, so the timeline and discussion
        // lookups during the index find its data. It is cleared in the finally block even if
        // indexing throws.
        cache.fillForObject(tor);
        try(Transaction t = transactionService.beginRead(); DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.discussion")) {
            SerializedProject project = StringUtils.isNotBlank(tor.projectKey) ? projectsService.getOrNullUnsafe(tor.projectKey) : null;
            // A workspace ref re-indexes only the discussions, tagged with the workspace. A
            // project ref re-indexes the whole object document through indexTaggableObject, which
            // also rewrites each of its discussion documents from the cache.
            if (StringUtils.isNotBlank(tor.workspaceKey)) {
                Workspace workspace = workspacesService.getRawWorkspaceUnsafe(tor.workspaceKey);
                indexWorkspaceObject(workspace, tor, project);
            } else if (project != null) {
                indexTaggableObject(project, tor);
            }
        } finally {
            cache.clear();
        }
    }

    /**
     * Chart documents are keyed by dataset id plus chart position, so the old ones are deleted
     * first. Otherwise, if a dataset went from three charts to two, the document at position 2
     * would stay in the index.
     */
    private void handleDatasetChartsChangedEvent(DatasetChartsChangedEvent chartEvt) throws InterruptedException, IOException {
        String projectKey = chartEvt.getProjectKey();
        if (ignoredProjects.contains(projectKey)) {
            return;
        }
        String datasetName = chartEvt.getDatasetName();
        deleteChartsForObjectId(projectKey, chartEvt.getDatasetName());

        try(Transaction ignored = transactionService.beginRead()) {
            try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.charts")) {
                SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
                // The chart documents were already deleted above, so when the project or the
                // dataset is gone, the dataset simply ends up with no charts in the index.
                if (project == null) {
                    logger.infoV("Project %s no longer exists, skipping indexing of charts", projectKey);
                    return;
                }
                SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
                if (dataset == null) {
                    logger.infoV("Dataset %s.%s no longer exists, skipping indexing of charts", projectKey, datasetName);
                    return;
                }
                // Computed once and passed to every chart, so all charts of the dataset share the
                // dataset's authorized members.
                Set<String> authorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DATASET, dataset.name);
                // Uses the chart list carried by the event rather than re-reading the explore
                // settings.
                indexCharts(project, dataset, authorizedMembers, getTimeline(dataset, project), chartEvt.getCharts());
            }
        }
    }

    /**
     * Indexes every discussion attached to a workspace object, enriching each one before writing
     * its document. The first failure is logged and ends the loop for this object, and nothing is
     * thrown to the caller.
     */
    private void indexWorkspaceObject(Workspace workspace, TaggableObjectsService.TaggableObjectRef tor, SerializedProject project) {
        if (!INDEX_DISCUSSIONS || workspace == null) {
            return;
        }
        try {
            List<Discussion> discussions = discussionsService.getForObject(tor);
            for (Discussion discussion : discussions) {
                discussionsService.enrich(discussion);
                indexDiscussion(discussion, tor, project, workspace);
            }
        } catch (Exception e) {
            logger.error("Failed to index discussion on workspace object " + tor, e);
        }
    }

    /**
     * Reloads the object named by the ref and re-indexes it by type. Load failures are logged and
     * treated like a missing object, so nothing is written. Types not listed here, such as code
     * studios or agent tools, produce no document on this path.
     */
    private void indexTaggableObject(SerializedProject project, TaggableObjectsService.TaggableObjectRef tor) throws IOException {
        switch (tor.type) {
            case PROJECT:
                indexProject(project);
                break;
            case DATASET: {
                SerializedDataset dataset = null;
                try {
                    dataset = datasetsDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get dataset " + tor.projectKey + "." + tor.id, e);
                }
                if (dataset != null) {
                    indexDataset(dataset, project);
                }
                break;
            }
            case RECIPE: {
                SerializedRecipe recipe = null;
                try {
                    recipe = recipesDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get recipe " + tor.projectKey + "." + tor.id, e);
                }
                // The recipe and its payload are read separately. A failed recipe read still tries
                // the payload, but a failed payload read breaks out of the case, so the recipe is
                // not indexed at all.
                String payload = null;
                try {
                    payload = recipesDAO.getPayloadOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get recipe payload " + tor.projectKey + "." + tor.id, e);
                    break;
                }
                if (recipe != null) {
                    indexRecipe(recipe, project, payload);
                }
                break;
            }
            case SQL_NOTEBOOK: {
                SQLNotebook notebook = null;
                try {
                    notebook = sqlNotebooksDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get sql notebook " + tor.projectKey + "." + tor.id, e);
                }
                if (notebook != null) {
                    indexSQLNotebook(notebook, project);
                }
                break;
            }
            case SEARCH_NOTEBOOK: {
                SearchNotebook searchNotebook = null;
                try {
                    searchNotebook = searchNotebooksDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get search notebook " + tor.projectKey + "." + tor.id, e);
                }
                if (searchNotebook != null) {
                    indexSearchNotebook(searchNotebook, project);
                }
                break;
            }
            case JUPYTER_NOTEBOOK: {
                JupyterUtils.JupyterNotebookListEntry jnle = null;
                try {
                    jnle = jupyterService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get jupyter notebook " + tor.projectKey + "." + tor.id, e);
                }
                if (jnle != null) {
                    indexJupyterNotebook(jnle, project);
                }
                break;
            }
            case INSIGHT: {
                Insight insight = null;
                try {
                    insight = insightsService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get insight " + tor.projectKey + "." + tor.id, e);
                }
                if (insight != null) {
                    // Passing null sets makes indexInsight compute the authorized members and
                    // dashboard readers for this one insight.
                    indexInsight(insight, project, null, null, null);
                }
                break;
            }
            case DASHBOARD: {
                Dashboard dashboard = null;
                try {
                    dashboard = dashboardsService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get dashboard " + tor.projectKey + "." + tor.id, e);
                }
                if (dashboard != null) {
                    indexDashboard(dashboard, project, null, null, null);
                }
                break;
            }
            case WEB_APP: {
                WebApp webapp = null;
                try {
                    webapp = webAppsService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get webapp " + tor.projectKey + "." + tor.id, e);
                }
                if (webapp != null) {
                    indexWebApp(webapp, project);
                }
                break;
            }
            case REPORT: {
                Report report = null;
                try {
                    report = reportsService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get report " + tor.projectKey + "." + tor.id, e);
                }
                if (report != null) {
                    indexReport(report, project);
                }
                break;
            }
            case ANALYSIS: {
                AnalysisCoreParams acp = null;
                AnalysisCoreParams.AnalysisListItem analysis = null;
                try {
                    acp = analysisCRUDService.getCoreMandatoryUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get analysis core params " + tor.projectKey + "." + tor.id, e);
                }
                try {
                    analysis = analysisCRUDService.getHeadMandatoryUnsafe(tor.projectKey, tor.id, true);
                } catch (Exception e) {
                    logger.error("Failed to get analysis " + tor.projectKey + "." + tor.id, e);
                }
                // Both the core params and the head are needed. If either fails to load, the
                // analysis is skipped.
                if (acp != null && analysis != null) {
                    indexAnalysis(analysis, acp, project);
                }
                break;
            }
            case SAVED_MODEL: {
                SavedModel savedModel = null;
                try {
                    savedModel = savedModelsDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get saved model " + tor.projectKey + "." + tor.id, e);
                }
                if (savedModel != null) {
                    indexSavedModel(savedModel, project);
                }
                break;
            }
            case MODEL_EVALUATION_STORE: {
                ModelEvaluationStore modelEvaluationStore = null;
                try {
                    modelEvaluationStore = modelEvaluationStoresCRUDService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get model evaluation store " + tor.projectKey + "." + tor.id, e);
                }
                if (modelEvaluationStore != null) {
                    indexModelEvaluationStore(modelEvaluationStore, project);
                }
                break;
            }
            case MANAGED_FOLDER: {
                ManagedFolder mf = null;
                try {
                    mf = managedFolderDAO.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get managed folder " + tor.projectKey + "." + tor.id, e);
                }
                if (mf != null) {
                    indexManagedFolder(mf, project);
                }
                break;
            }
            case SCENARIO: {
                Scenario scenario = null;
                try {
                    scenario = scenariosService.getOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get scenario " + tor.projectKey + "." + tor.id, e);
                }
                if (scenario != null) {
                    indexScenario(scenario, project);
                }
                break;
            }
            case ARTICLE: {
                Article article = null;
                try {
                    article = wikisService.getArticleOrNullUnsafe(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get article " + tor.projectKey + "." + tor.id, e);
                }
                if (article != null) {
                    // The article payload is read only after the article loads, and becomes the
                    // document's "text" field.
                    String articlePayload = wikisService.getArticlePayloadOrNull(tor.projectKey, tor.id);
                    indexArticle(article, project, articlePayload);
                }
                break;
            }
            case STATISTICS_WORKSHEET: {
                Worksheet worksheet = null;
                try {
                    worksheet = worksheetsService.getWorksheetOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get worksheet " + tor.projectKey + "." + tor.id, e);
                }
                if (worksheet != null) {
                    indexWorksheet(worksheet, project);
                }
                break;
            }
            case MODEL_COMPARISON: {
                ModelComparison modelComparison = null;
                try {
                    modelComparison = modelComparisonsCRUDService.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get model comparison " + tor.projectKey + "." + tor.id, e);
                }
                if (modelComparison != null) {
                    indexModelComparison(modelComparison, project);
                }
                break;
            }
            case FLOW_ZONE: {
                Zone zone = null;
                try {
                    zone = zonesDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get zone " + tor.projectKey + "." + tor.id, e);
                }
                if (zone != null) {
                    indexZone(zone, project);
                }
                break;
            }
            case LABELING_TASK: {
                LabelingTask labelingTask = null;
                try {
                    labelingTask = labelingTasksDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get labeling task " + tor.projectKey + "." + tor.id, e);
                }
                if (labelingTask != null) {
                    indexLabelingTask(labelingTask, project);
                }
                break;
            }
            case AGENT_REVIEW: {
                AgentReview agentReview = null;
                try {
                    agentReview = agentReviewsDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get agent review " + tor.projectKey + "." + tor.id, e);
                }
                if (agentReview != null) {
                    indexAgentReview(agentReview, project);
                }
                break;
            }
            case RETRIEVABLE_KNOWLEDGE: {
                RetrievableKnowledge knowledgeBank = null;
                try {
                    knowledgeBank = retrievableKnowledgeDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get knowledge bank " + tor.projectKey + "." + tor.id, e);
                }
                if (knowledgeBank != null) {
                    indexKnowledgeBank(knowledgeBank, project);
                }
                break;
            }
            case PROMPT_STUDIO: {
                PromptStudio promptStudio = null;
                try {
                    promptStudio = promptStudioDAO.getOrNull(tor.projectKey, tor.id);
                } catch (Exception e) {
                    logger.error("Failed to get prompt studio " + tor.projectKey + "." + tor.id, e);
                }
                if (promptStudio != null) {
                    indexPromptStudio(promptStudio, project);
                }
                break;
            }
        }
    }

    /**
     * Shared tail of every object index. Timeline fields are added after the base fields so
     * addEditionDataFromTimeline can replace the tag-derived creator and modifier values.
     * Discussions are indexed next, both as their own documents and folded into this one, and the
     * document is pushed last, once complete.
     */
    private void finishIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project, LuceneDocBuilder doc) throws Exception {
        indexTimeline(to, project, doc);
        indexObjectDiscussions(to.getRef(), project, doc);
        pushToIndex(doc, internalIndexManager);
    }

    /**
     * Reads discussions only from the cache. When the cache holds nothing for the ref,
     * getDiscussions returns an empty list, so no discussion documents are written and the
     * object's discussion fields are empty.
     */
    private void indexObjectDiscussions(TaggableObjectsService.TaggableObjectRef tor, SerializedProject project, LuceneDocBuilder doc) {
        if (!INDEX_DISCUSSIONS) {
            return;
        }
        List<Discussion> discussions = cache.getDiscussions(tor);
        for (Discussion discussion : discussions) {
            discussionsService.enrich(discussion);
            indexDiscussion(discussion, tor, project, null);
        }
        addDataFromDiscussions(doc, discussions);
    }

    /**
     * Maps the object to its IndexableType and returns that type's index name, which becomes the
     * Lucene document type.
     */
    private String getIndexableTypeAsString(TaggableObjectsService.TaggableObject taggableObject) {
        return IndexableTypeUtils.getFromTaggableObject(taggableObject).index();
    }

    // ---- Methods ----

    private void indexDiscussion(final Discussion discussion,
                                 final TaggableObjectsService.TaggableObjectRef tor,
                                 @Nullable final SerializedProject project,
                                 @Nullable final Workspace workspace) {
        // A workspace discussion may have no project, so the ignored-project check below runs only
        // for project discussions. With a workspace given, project may be null and the project
        // fields become empty strings.
        Preconditions.checkArgument(project != null || workspace != null, "A project or a workspace must be specified");
        // Do not index discussions from ignored project
        if (workspace == null && ignoredProjects.contains(project.projectKey))
            return;

        // One document per discussion. The key combines the object's project and id with the
        // discussion id and workspace key, so two discussions on the same object never overwrite
        // each other.
        final String objectKey = InternalDataCatalogHelper.objectKey(tor.projectKey, tor.id, discussion.id, discussion.workspaceKey);
        try {
            final List<String> userLogins = new ArrayList<>(discussion.users.size());
            final List<String> userDisplayNames = new ArrayList<>(discussion.users.size());
            final List<String> replies = new ArrayList<>(discussion.getReplies().size());

            // Keeps only users who have replied (lastReplyTime > 0), newest first. For example,
            // users with times 300, 0 and 500 yield the order 500, 300, and the user with 0 is
            // dropped. Logins and display names are then added in that same order.
            final List<Discussion.User> users = Lists.newArrayList(discussion.users.values());
            CollectionUtils.filter(users, discussionUser -> discussionUser.lastReplyTime > 0);
            users.sort((user1, user2) -> Long.compare(user2.lastReplyTime, user1.lastReplyTime));

            for (Discussion.User user : users) {
                userLogins.add(user.login);
                userDisplayNames.add(user.displayName);
            }

            // Every reply text is kept in the order getReplies returns them, so replies are
            // searchable on the discussion document.
            for (Discussion.DiscussionReply r : discussion.getReplies()) {
                replies.add(r.text);
            }

            final String torKey = InternalDataCatalogHelper.objectKey(tor);
            final String docType = IndexableType.DISCUSSION.index();
            final LuceneDocBuilder doc =
                    LuceneDocBuilder.from(docType, internalLuceneMappingsAnalyzer, objectKey);
            doc.addString("projectKey", project != null ? project.projectKey : "");
            doc.addString("projectName", project != null ? project.name : "");
            // A taggable type can map to more than one indexable type, so the DAOs are consulted
            // to pick the concrete one. objectTypeFilterQuery accepts any of them when discussions
            // are deleted.
            IndexableType objectType = IndexableTypeUtils.getIndexableTypeFromTaggableObjectRef(tor, savedModelsDAO, modelEvaluationStoresCRUDService, modelComparisonsCRUDService);
            doc.addString("objectType", objectType.name().toLowerCase());
            doc.addString("objectName", discussion.objectDisplayName);
            doc.addString("objectId", discussion.objectId);
            // Absent workspaces are written as empty strings. storedDiscussionsForObjectQuery
            // defaults missing keys to "" too, so a delete finds these documents.
            doc.addString("workspaceKey", workspace != null ? workspace.workspaceKey : "");
            doc.addString("workspaceName", workspace != null ? workspace.displayName : "");
            doc.addString("tor", torKey);
            doc.addString("discussionId", discussion.id);
            doc.addBoolean("closed", discussion.closedOn > 0);
            doc.addStrings("discussionAuthor", userLogins);
            doc.addStrings("discussionAuthorName", userDisplayNames);
            doc.addStrings("discussionReply", replies);
            doc.addLong("lastReplyTime", discussion.lastReplyTime);
            // A one-element JSON array shaped like the "discussions" JSON that
            // addDataFromDiscussions writes on object documents, so both kinds of document can be
            // read the same way.
            final JsonArray jsonDiscussions = new JsonArray();
            final JsonObject jsonDiscussionElement = new JsonObject();
            jsonDiscussionElement.addProperty("topic", discussion.topic);
            jsonDiscussionElement.addProperty("id", discussion.id);
            jsonDiscussions.add(jsonDiscussionElement);
            doc.addString("discussions.topic", discussion.topic);
            doc.addJson("discussions", gson.toJson(jsonDiscussions));
            // With a workspace, members come from the workspace's read permissions. Otherwise they
            // come from the object's project and exposure rules, through getAuthorizedMembers.
            addAuthorizedMembersData(doc, project, workspace, tor.type, tor.id, null);
            if (project != null) {
                // Dashboard readers are stored without the "u:" and "g:" prefixes used in
                // authorized_members. See getDashboardReaderUsers.
                doc.addStrings("authorized_discussion_groups", getDashboardReaderGroups(project));
                doc.addStrings("authorized_discussion_users", getDashboardReaderUsers(project));
            }
            pushToIndex(doc, internalIndexManager);
        } catch (Exception e) {
            // Indexing failures are logged and swallowed, so one bad discussion does not stop the
            // discussions after it.
            logger.error("Failed to index discussion " + objectKey, e);
        }
    }

    /**
     * Pending debounced re-indexes run first so that their documents are included in the commit.
     * Both indexes are then committed and their searchers refreshed before the requester is
     * released.
     */
    private void handleFlushRequest(CatalogFlushRequestedEvent e) throws Exception {
        logger.info("Forcing the execution of all pending debounced actions.");
        debounceExecutor.executePending();
        internalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        columnIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        // done is set while the event's lock is held, so a thread that checks done under the same
        // lock cannot miss the signal. notify wakes a single thread waiting on that lock.
        synchronized (e.lock) {
            e.done = true;
            e.lock.notify();
        }
    }
    /**
     * Entry point for every taggable-object change. It filters out ignored types and app-instance
     * projects, prepares the cache, then either deletes the object or calls its type's handler.
     * The project handler runs afterward for PROJECT events. Ignored projects are filtered by the
     * type handlers, not here.
     */
    private void handleObjectChanged(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredTaggableTypes.contains(e.objectType)) {
            return;
        }
        final TaggableObjectsService.TaggableObjectRef tor = e.getTaggableObjectRef();
        final boolean isOnDeletedProject;
        // This short read transaction is used only to check the project. It closes before the
        // cache is filled and before the main transaction below opens.
        try (Transaction t = transactionService.beginRead()) {
            SerializedProject sp = projectsService.getOrNullUnsafe(tor.projectKey);
            if (sp != null && sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                return;
            }
            isOnDeletedProject = sp == null;
        }
        // When the project is gone there is nothing to look up, so the cache is only cleared. A
        // deletion then needs no timeline or discussion data.
        if (isOnDeletedProject) {
            cache.clear();
        } else {
            cache.fillForObject(tor);
        }
        try {
            try (Transaction t = transactionService.beginRead();
                    DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged." + tor.type.toString().toLowerCase())) {
                // Any deleting action routes to delete, whatever the object type. Its per-type
                // side effects include column cleanup, chart cleanup and a debounced project
                // re-index.
                if (e.action != null && e.action.isDeletion()) {
                    logger.debugV("object deleted type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);
                    delete(e.objectType, e.projectKey, e.objectId);
                } else {
                    logger.debugV("object changed type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);
                    e.objectType.assertNotFakeType();
                    switch (e.objectType) {
                        case DATASET:
                            // On a rename the dataset is indexed under its new id, and the old id
                            // is passed so handleDatasetChange can remove the stale document.
                            String datasetName = (e.action != null && e.action.isRenaming()) ? e.newObjectId : e.objectId;
                            handleDatasetChange(e.projectKey, datasetName, e.action, e.objectId);
                            break;
                        case RECIPE:
                            handleRecipeChange(e);
                            break;
                        case SQL_NOTEBOOK:
                            handleSQLNotebookChange(e);
                            break;
                        case SEARCH_NOTEBOOK:
                            handleSearchNotebookChange(e);
                            break;
                        case JUPYTER_NOTEBOOK:
                            handleJupyterNotebookChange(e);
                            break;
                        case INSIGHT:
                            handleInsightChange(e);
                            break;
                        case DASHBOARD:
                            handleDashboardChange(e);
                            break;
                        case WEB_APP:
                            handleWebAppChange(e);
                            break;
                        case REPORT:
                            handleReportChange(e);
                            break;
                        case ANALYSIS:
                            handleAnalysisChange(e);
                            break;
                        case SAVED_MODEL:
                            handleSavedModelChange(e);
                            break;
                        case MODEL_EVALUATION_STORE:
                            handleModelEvaluationStoreChange(e);
                            break;
                        case MANAGED_FOLDER:
                            handleManagedFolderChange(e);
                            break;
                        case SCENARIO:
                            handleScenarioChange(e);
                            break;
                        case ARTICLE:
                            handleArticleChange(e);
                            break;
                        case STATISTICS_WORKSHEET:
                            handleWorksheetChange(e);
                            break;
                        case MODEL_COMPARISON:
                            handleModelEvaluationComparatorChange(e);
                            break;
                        case FLOW_ZONE:
                            handleFlowZoneChange(e);
                            break;
                        case LABELING_TASK:
                            handleLabelingTaskChange(e);
                            break;
                        case AGENT_REVIEW:
                            handleAgentReviewChange(e);
                            break;
                        case RETRIEVABLE_KNOWLEDGE:
                            handleKnowledgeBankChange(e);
                            break;
                        case PROMPT_STUDIO:
                            handlePromptStudioChange(e);
                            break;
                        case LAMBDA_SERVICE:
                            handleLambdaServiceChange(e);
                            break;
                        case CODE_STUDIO:
                            handleCodeStudioChange(e);
                            break;
                        case AGENT_TOOL:
                            handleAgentToolChange(e);
                            break;
                        case SEMANTIC_MODEL:
                            handleSemanticModelChange(e);
                            break;
                        default:
                            // For the other object types, nothing happens
                            break;
                    }
                }
            }
            // Project events run after the object transaction has closed, because
            // handleProjectChange opens its own transactions. This also happens for deletions,
            // after delete has run.
            if (e.objectType == ITaggingService.TaggableType.PROJECT) {
                handleProjectChange(e);
            }
        } finally {
            // Always clears the cache, including when a handler throws, so a later event cannot
            // read this object's data.
            cache.clear();
        }
    }

    /**
     * A created dataset changes the lineage fields of its neighbours, so the whole project is
     * re-indexed through the debounce. A rename deletes the document under the old name. Otherwise
     * the dataset is reloaded and either re-indexed or, if it is gone, deleted.
     */
    private void handleDatasetChange(String projectKey, String datasetName, TaggableObjectChangedEvent.ActionType action, String datasetOldName) throws Exception {
        if (action != null && action.isCreation()) {
            indexWholeProjectDebounced(projectKey);
            return;
        }
        if (action != null && action.isRenaming()) {
            delete(ITaggingService.TaggableType.DATASET, projectKey, datasetOldName);
        }

        // These lookups use the caller's transaction. Both the handleObjectChanged and
        // "dataset-change" paths open one before calling.
        SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
        SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(projectKey, datasetName);

        if (dataset == null) {
            delete(ITaggingService.TaggableType.DATASET, projectKey, datasetOldName);
        } else {
            indexDataset(dataset, project);
        }

        // After a rename, discussions on the dataset inside workspaces still carry the old object
        // name, so each workspace's discussions are deleted and re-indexed under the new name.
        if (action != null && action.isRenaming()) {
            // if this dataset is contained in workspaces, we need to update indexed discussions
            for (String workspaceKey : workspacesService.listAllWorkspacesContainingObject(projectKey, ITaggingService.TaggableType.DATASET, datasetName)) {
                // Fetched per workspace because indexWorkspaceObject needs the workspace for the
                // workspace fields and the authorized members.
                Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
                deleteDiscussionsForObject(new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.DATASET, datasetName, workspaceKey));
                indexWorkspaceObject(workspace, new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.DATASET, datasetName, workspaceKey), project);
            }
        }
    }

    /**
     * Updates the collection document, then re-indexes each impacted dataset so its
     * dataCollection, isInDataCollection and numDataCollections fields reflect the new membership.
     */
    private void handleDataCollectionChange(DataCollectionChangedEvent dataCollectionChangedEvent) throws Exception {
        logger.infoV("Indexing modified data collection [%s]", dataCollectionChangedEvent.dataCollection.getId());
        if (dataCollectionChangedEvent.action.isDeletion()) {
            // Data collections belong to no project, so deletion uses an empty project key.
            delete(ITaggingService.TaggableType.DATA_COLLECTION, "", dataCollectionChangedEvent.dataCollection.getId());
        } else {
            indexDataCollection(dataCollectionChangedEvent.dataCollection, dataCollectionChangedEvent.getTaggableObjectRef());
        }
        try (Transaction ignored = transactionService.beginRead()) {
            for (AbstractDataCollectionItem dataCollectionItem: dataCollectionChangedEvent.impactedItems) {
                // Only dataset items are handled. Any other item class throws, which ends the loop
                // and skips the items after it.
                if (dataCollectionItem instanceof DataCollectionDataset dataCollectionDataset) {
                    final String projectKey = dataCollectionDataset.reference.getProjectKey();
                    final String datasetName = dataCollectionDataset.reference.getId();
                    SerializedDataset dataset = this.datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
                    // An impacted dataset that has since been deleted has its documents removed
                    // instead of being re-indexed.
                    if (dataset == null) {
                        delete(ITaggingService.TaggableType.DATASET, projectKey, datasetName);
                    } else {
                        final SerializedProject project = this.projectsService.getOrNullUnsafe(projectKey);
                        indexDataset(dataset, project);
                    }
                } else {
                    throw new IllegalStateException("Unhandled data collection item type " + dataCollectionItem.getClass());
                }
            }
        }
    }

    /**
     * Meaning documents use the meaning id as their document id, so a deletion targets that id on
     * the column index.
     */
    private void handleMeaningChange(MeaningChangedEvent e) throws Exception {
        if (e.action == MeaningChangedEvent.MeaningActionType.MEANING_DELETE) {
            // TODO handle deletions differently?
            deleteById(columnIndexManager, IndexableType.MEANING.index(), e.id);
        } else {
            // Loaded and indexed in a read transaction. getUnsafe is expected to return the
            // meaning, since indexMeaning reads its fields directly.
            try (Transaction t = transactionService.beginRead()) {
                UserDefinedMeaning udm = meaningsService.getUnsafe(e.id);
                indexMeaning(udm);
            }
        }
    }

    /**
     * Re-indexes every user-defined meaning in one transaction. indexAll calls it too, and the
     * "meanings-folder-change" event uses it.
     */
    private void handleAllMeaningsChanged() throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            for (UserDefinedMeaning udm : meaningsService.listUserDefinedUnsafe()) {
                indexMeaning(udm);
            }
        }
    }

    /**
     * A mandatory lookup that throws if the insight is gone, and the exception propagates to
     * handleObjectChanged. The project document is rewritten afterward because its insight count
     * may have changed.
     */
    private void handleInsightChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Insight insight = insightsService.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexInsight(insight, project, null, null, null);
        indexProject(project);
    }

    /**
     * Indexes the notebook entry as loaded, then refreshes the project document and its
     * approximate counts.
     */
    private void handleJupyterNotebookChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        JupyterUtils.JupyterNotebookListEntry notebook = jupyterService.getOrNullUnsafe(e.projectKey, e.objectId);
        indexJupyterNotebook(notebook, project);
        indexProject(project);
    }

    /**
     * A missing model is skipped without a delete, and the project document is not refreshed in
     * that case either.
     */
    private void handleSavedModelChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (savedModel != null) {
            indexSavedModel(savedModel, project);
            indexProject(project);
        }
    }

    /**
     * Same pattern as saved models: index and refresh the project only when the store still
     * exists.
     */
    private void handleModelEvaluationStoreChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        ModelEvaluationStore modelEvaluationStore = modelEvaluationStoresCRUDService.getOrNullUnsafe(e.projectKey, e.objectId);
        if (modelEvaluationStore != null) {
            indexModelEvaluationStore(modelEvaluationStore, project);
            indexProject(project);
        }
    }

    /**
     * Indexes the task and refreshes the project document when the task exists. A missing task
     * causes neither.
     */
    private void handleLabelingTaskChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        LabelingTask labelingTask = labelingTasksDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (labelingTask != null) {
            indexLabelingTask(labelingTask, project);
            indexProject(project);
        }
    }

    /**
     * A mandatory lookup, so a missing folder throws before anything is indexed.
     */
    private void handleManagedFolderChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        ManagedFolder managedFolder = managedFolderDAO.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexManagedFolder(managedFolder, project);
        indexProject(project);
    }

    /**
     * The scenario is passed to indexScenario even if the lookup returned null. The project
     * document is refreshed afterward.
     */
    private void handleScenarioChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Scenario scenario = scenariosService.getOrNullUnsafe(e.projectKey, e.objectId);
        indexScenario(scenario, project);
        indexProject(project);
    }

    /**
     * A missing article has its document deleted, and an existing one is re-indexed with its
     * payload as the searchable "text" field. The project document is refreshed either way.
     */
    private void handleArticleChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        String articleId = e.objectId;
        Article article = wikisService.getArticleOrNullUnsafe(e.projectKey, articleId);
        if (article == null) {
            delete(ITaggingService.TaggableType.ARTICLE, e.projectKey, articleId);
        } else {
            String payload = wikisService.getArticlePayloadOrNull(e.projectKey, articleId);
            indexArticle(article, project, payload);
        }
        indexProject(project);
    }

    /**
     * Recipes follow the dataset rules. A creation re-indexes the whole project through the
     * debounce, because lineage fields of the datasets around the recipe change.
     */
    private void handleRecipeChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        if (e.action != null && e.action.isCreation()) {
            indexWholeProjectDebounced(e.projectKey);
            return;
        }
        String recipeName = e.objectId;
        // On a rename the document under the old name is deleted, and the new name is the one
        // loaded below. delete also schedules a debounced project re-index for recipes.
        if (e.action != null && e.action.isRenaming()) {
            delete(ITaggingService.TaggableType.RECIPE, e.projectKey, e.objectId);
            recipeName = e.newObjectId;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SerializedRecipe recipe = recipesDAO.getOrNullUnsafe(e.projectKey, recipeName);
        // There is no project-document refresh here, unlike most handlers. A deleted recipe still
        // causes a debounced whole-project re-index through delete.
        if (recipe == null) {
            delete(ITaggingService.TaggableType.RECIPE, e.projectKey, recipeName);
        } else {
            String payload = recipesDAO.getPayloadOrNull(e.projectKey, recipeName);
            indexRecipe(recipe, project, payload);
        }
    }


    /**
     * A missing notebook is skipped, and the project document is refreshed only when the notebook
     * exists.
     */
    private void handleSQLNotebookChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SQLNotebook notebook = sqlNotebooksDAO.getOrNullUnsafe(e.projectKey, e.objectId);

        if (notebook != null) {
            indexSQLNotebook(notebook, project);
            indexProject(project);
        }
    }

    /**
     * Same pattern as SQL notebooks, through the search notebook DAO.
     */
    private void handleSearchNotebookChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SearchNotebook notebook = searchNotebooksDAO.getOrNullUnsafe(e.projectKey, e.objectId);

        if (notebook != null) {
            indexSearchNotebook(notebook, project);
            indexProject(project);
        }
    }

    /**
     * Both the core params and the head are loaded with mandatory lookups. Chart documents for the
     * analysis are deleted before re-indexing, because indexAnalysis rewrites them by position.
     */
    private void handleAnalysisChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(e.projectKey, e.objectId);
        AnalysisCoreParams.AnalysisListItem analysis = analysisCRUDService.getHeadMandatoryUnsafe(e.projectKey, e.objectId, true);

        deleteChartsForObjectId(project.projectKey, analysis.id);
        indexAnalysis(analysis, acp, project);
        indexProject(project);
    }

    /**
     * The web app is loaded without its code, since only its metadata and type are indexed.
     */
    private void handleWebAppChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        WebApp webApp = webAppsService.getMandatoryUnsafe_noCode(e.projectKey, e.objectId);

        indexWebApp(webApp, project);
        indexProject(project);
    }

    /**
     * A mandatory lookup, then the report and the project document are re-indexed.
     */
    private void handleReportChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Report report = reportsService.getMandatoryUnsafe(e.projectKey, e.objectId);

        indexReport(report, project);
        indexProject(project);
    }

    /**
     * Handles both model and GenAI comparisons. A missing comparison is deleted from the index,
     * and the project document is refreshed either way.
     */
    private void handleModelEvaluationComparatorChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        ModelComparison modelComparison = modelComparisonsCRUDService.getOrNull(e.projectKey, e.objectId);
        if (modelComparison == null) {
            delete(ITaggingService.TaggableType.MODEL_COMPARISON, e.projectKey, e.objectId);
        } else {
            indexModelComparison(modelComparison, project);
        }
        indexProject(project);
    }

    /**
     * The null sets make indexDashboard compute members and readers for this dashboard alone.
     */
    private void handleDashboardChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Dashboard dashboard = dashboardsService.getMandatoryUnsafe(e.projectKey, e.objectId);

        indexDashboard(dashboard, project, null, null, null);
        indexProject(project);
    }

    /**
     * Deletes the worksheet's document when the worksheet is gone, otherwise re-indexes it, and
     * refreshes the project document in both cases.
     */
    private void handleWorksheetChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Worksheet worksheet = worksheetsService.getWorksheetOrNull(e.projectKey, e.objectId);
        if (worksheet == null) {
            delete(ITaggingService.TaggableType.STATISTICS_WORKSHEET, e.projectKey, e.objectId);
        } else {
            indexWorksheet(worksheet, project);
        }
        indexProject(project);
    }

    /**
     * Deletes or re-indexes the zone, then refreshes the project document.
     */
    private void handleFlowZoneChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Zone zone = zonesDAO.getOrNull(e.projectKey, e.objectId);
        if (zone == null) {
            delete(ITaggingService.TaggableType.FLOW_ZONE, e.projectKey, e.objectId);
        } else {
            indexZone(zone, project);
        }
        indexProject(project);
    }


    /**
     * Deletes or re-indexes the knowledge bank, then refreshes the project document.
     */
    private void handleKnowledgeBankChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        RetrievableKnowledge knowledgeBank = retrievableKnowledgeDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (knowledgeBank == null) {
            delete(ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, e.projectKey, e.objectId);
        } else {
            indexKnowledgeBank(knowledgeBank, project);
        }
        indexProject(project);
    }

    /**
     * Deletes or re-indexes the code studio. The project document is not refreshed here.
     */
    private void handleCodeStudioChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        CodeStudioObject codeStudioObject = codeStudioObjectsService.getOrNull(e.projectKey, e.objectId);
        if (codeStudioObject == null) {
            delete(ITaggingService.TaggableType.CODE_STUDIO, e.projectKey, e.objectId);
        } else {
            indexCodeStudioObject(codeStudioObject, project);
        }
    }

    /**
     * Deletes or re-indexes the review, then refreshes the project document.
     */
    private void handleAgentReviewChange(TaggableObjectChangedEvent e) throws IOException, InterruptedException {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        AgentReview agentReview = agentReviewsDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (agentReview == null) {
            delete(ITaggingService.TaggableType.AGENT_REVIEW, e.projectKey, e.objectId);
        } else {
            indexAgentReview(agentReview, project);
        }
        indexProject(project);
    }

    /**
     * Deletes or re-indexes the prompt studio, then refreshes the project document.
     */
    private void handlePromptStudioChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        PromptStudio promptStudio = promptStudioDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (promptStudio == null) {
            delete(ITaggingService.TaggableType.PROMPT_STUDIO, e.projectKey, e.objectId);
        } else {
            indexPromptStudio(promptStudio, project);
        }
        indexProject(project);
    }

    /**
     * Only existing tools are indexed. There is no delete branch and no project refresh on this
     * path.
     */
    private void handleAgentToolChange(TaggableObjectChangedEvent e) throws IOException {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        AgentTool agentTool = agentToolsDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (agentTool != null) {
            indexAgentTool(agentTool, project);
        }
    }

    /**
     * Indexes the semantic model when it exists. No delete branch and no project refresh.
     */
    private void handleSemanticModelChange(TaggableObjectChangedEvent e) throws IOException {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SemanticModel semanticModel = semanticModelsDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        if (semanticModel != null) {
            indexSemanticModel(semanticModel, project);
        }
    }

    /**
     * Indexes the lambda service when it exists. No delete branch and no project refresh.
     */
    private void handleLambdaServiceChange(TaggableObjectChangedEvent e) throws IOException {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        LambdaService lambdaService = lambdaServicesCRUDService.getOrNullUnsafe(e.projectKey, e.objectId);
        if (lambdaService != null) {
            indexLambdaService(lambdaService, project);
        }
    }

    /**
     * Matches every internal-index document of the project, whatever its type, including
     * discussions and charts, because all of them carry projectKey.
     */
    private Query storedObjectsForProjectQuery(String projectKey) {
        return new TermQuery(new Term("projectKey.raw", projectKey));
    }

    /**
     * All three clauses are FILTER clauses, so a document must match every one and no scores are
     * computed. This selects the column documents of one dataset in one project.
     */
    private Query storedColumnsForDatasetQuery(String projectKey, String datasetName) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("dataset.raw", datasetName)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * Selects the discussion documents of one object. Missing project or workspace keys become "",
     * which matches the empty strings that indexDiscussion writes. For example, a workspace-less
     * ref matches only documents whose workspaceKey is "".
     */
    private Query storedDiscussionsForObjectQuery(TaggableObjectsService.TaggableObjectRef tor) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", StringUtils.defaultString(tor.projectKey, ""))), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(objectTypeFilterQuery(tor.type, "objectType"), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("objectId", tor.id)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("workspaceKey", StringUtils.defaultString(tor.workspaceKey,""))), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.DISCUSSION.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * Builds a filter on a type field from the taggable type's possible indexable types. With
     * none, it matches nothing, so a delete removes no documents. With one, it is a single term.
     * With two or more, it is a BooleanQuery of SHOULD clauses, which matches a document that has
     * any one of them.
     */
    private Query objectTypeFilterQuery(ITaggingService.TaggableType taggableType, String fieldKey) {
        List<IndexableType> possibleIndexableTypes = IndexableTypeUtils.getPossibleIndexableTypes(taggableType);
        if (possibleIndexableTypes.isEmpty()) {
            return new MatchNoDocsQuery();
        } else if (possibleIndexableTypes.size() > 1) {
            BooleanQuery.Builder indexableTypesQuery = new BooleanQuery.Builder();
            possibleIndexableTypes.forEach(indexableType -> indexableTypesQuery.add(new TermQuery(new Term(fieldKey, indexableType.index())), BooleanClause.Occur.SHOULD));
            return indexableTypesQuery.build();
        } else {
            return new TermQuery(new Term(fieldKey, possibleIndexableTypes.get(0).index()));
        }
    }

    /**
     * Column documents of a whole project, used when a project is deleted or rebuilt after a git
     * event.
     */
    private Query storedColumnsForProjectQuery(String projectKey) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * Chart documents store their owner's id in objectId, so this matches every chart of one
     * dataset or analysis.
     */
    private Query storedChartsForObjectIdQuery(String projectKey, String objectId) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("objectId", objectId)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.CHART.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * Full rebuild. It snapshots the projects, workspaces and data collections in one transaction,
     * bulk-fills the cache, and indexes each project in its own transaction, logging failures and
     * moving on. It then indexes workspace discussions, collections and meanings, commits, starts
     * the refresh threads and marks the handler initialized. An exception outside the per-project
     * try skips everything after it, and initialized stays false.
     */
    private void indexAll() {
        try {
            logger.debug("Starting complete reindexing");

            List<SerializedProject> projects;
            List<Workspace> workspaces;
            DataCollectionsByItem dataCollectionsByItem;
            try (Transaction t = transactionService.beginRead()) {
                projects = projectsService.listAllUnsafe();
                workspaces = workspacesService.listWorkspacesUnsafe();
                dataCollectionsByItem = dataCollectionService.listByItemUnsafe();
            }

            // Bulk-loads timeline and discussion data for every listed project, so each object's
            // index step reads from memory instead of querying per object.
            cache.fillForAllObjects(projects);

            logger.info("Indexing full configuration");
            for (SerializedProject project : projects) {
                try (Transaction t = transactionService.beginRead();
                     DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWholeProject")) {
                    try {
                        // dataCollectionsByItem is passed so indexWholeProject does not list the
                        // collections again for each project.
                        indexWholeProject(project, dataCollectionsByItem);
                    } catch (Exception e) {
                        logger.warn("Project indexing failed: " + project.projectKey, e);
                    }
                }
            }

            for (Workspace workspace : workspaces) {
                TaggableObjectsService.TaggableObjectRef workspaceRef = workspace.getRef();
                try (Transaction t = transactionService.beginRead();
                     DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWorkspaceDiscussions")) {
                    // Discussions attached to the workspace itself. They are indexed with a null
                    // project.
                    List<Discussion> discussions = discussionsService.getForObject(workspaceRef);
                    for (Discussion discussion : discussions) {
                        discussionsService.enrich(discussion);
                        indexDiscussion(discussion, workspaceRef, null, workspace);
                    }

                    for (Workspace.WorkspaceObject workspaceObject : workspace.workspaceObjects) {
                        if (workspaceObject.reference != null) {
                            // Linear search of the snapshot. A workspace object whose project is
                            // not in the list is still indexed, with a null project, which
                            // indexDiscussion accepts because the workspace is given.
                            SerializedProject project = projects.stream().filter(p -> p.projectKey.equals(workspaceObject.reference.projectKey)).findFirst().orElse(null);
                            indexWorkspaceObject(workspace, workspaceObject.reference, project);
                        }
                    }
                }
            }

            for (DataCollection dataCollection : dataCollectionsByItem.allDataCollections) {
                try (Transaction t = transactionService.beginRead()) {
                    indexDataCollection(dataCollection, new TaggableObjectsService.TaggableObjectRef(null, ITaggingService.TaggableType.DATA_COLLECTION, dataCollection.id, null));
                }
            }

            handleAllMeaningsChanged();

            logger.debug("Complete reindexing done");

            // The commit happens only after everything is indexed, so searchers refresh onto the
            // complete index.
            internalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
            columnIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();

            internalIndexManager.startRefreshThread();
            columnIndexManager.startRefreshThread();
            initialized = true;
        } catch (Exception e) {
            logger.error("Complete reindexing failed", e);
        } finally {
            cache.clear();
        }
    }

    /**
     * Queues a full re-index of the project under its key on the debounce executor. It runs later
     * without the cache filled, so discussion data comes from an empty cache, and timeline data
     * falls back to TimelinesService lookups.
     */
    private void indexWholeProjectDebounced(final String projectKey) {
        debounceExecutor.addAction(projectKey, () -> {
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWholeProject")) {
                indexWholeProject(projectKey);
            }
        });
    }

    /**
     * Loads the project and re-indexes it when it exists. Any failure is logged only at debug
     * level and never reaches the caller.
     */
    private void indexWholeProject(String projectKey) {
        try (Transaction t = transactionService.beginRead()) {
            SerializedProject serializedProject = projectsService.getOrNullUnsafe(projectKey);
            if (serializedProject != null) {
                indexWholeProject(serializedProject, null);
            }
        } catch (Exception e) {
            logger.debug("Project reindexing failed: " + projectKey, e);
        }
    }

    /**
     * Indexes every item of the project, then the project itself with the collected item counts.
     */
    private void indexWholeProject(SerializedProject project, @Nullable DataCollectionsByItem dataCollectionsByItem) throws Exception {
        // Ignored projects, business applications and temporary app instances are skipped. Each
        // object type is indexed in its own try block, so a failure stops only that type and the
        // remaining types still run. The counts then reflect only what was indexed.
        long before = System.currentTimeMillis();
        if (ignoredProjects.contains(project.projectKey)) {
            logger.infoV("Skipping indexation of project %s", project.projectKey);
            return;
        }
        if (SerializedProject.ProjectType.BUSINESS_APP.equals(project.projectType)) {
            logger.infoV("Skipping indexation of Business Application instance %s", project.projectKey);
            return;
        }

        if (project.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && project.isTemporaryAppInstance != null && project.isTemporaryAppInstance == true) {
            logger.infoV("Skipping indexation of temporary application instance %s", project.projectKey);
            return;
        }

        logger.debug("Indexing whole project " + project.projectKey);
        // When the caller gave no collection index, it is listed once here and reused for every
        // dataset of the project.
        DataCollectionsByItem dataCollectionsBI = dataCollectionsByItem == null ? dataCollectionService.listByItemUnsafe() : dataCollectionsByItem;
        InternalDataCatalogService.ProjectItemCounts counts = new InternalDataCatalogService.ProjectItemCounts();
        // Counts the unchecked checklist items. See countTasks.
        counts.numTasks = countTasks(project);
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.datasets")) {
            for (SerializedDataset dataset : datasetsDAO.listUnsafe(project.projectKey)) {
                List<DataCollection> dataCollectionsOfDataset = dataCollectionsBI.getDataCollectionsOfDataset(project.projectKey, dataset.name);
                // Passes true, so indexDataset skips its per-dataset column cleanup and uses the
                // collections looked up here.
                indexDataset(dataset, project, true, dataCollectionsOfDataset);
                counts.numDatasets++;
            }
        } catch (Exception e) {
            logger.error("Failed to index datasets", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.recipes")) {
            for (SerializedRecipe recipe : recipesDAO.listUnsafe(project.projectKey)) {
                String payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
                indexRecipe(recipe, project, payload);
                
                counts.numRecipes++;
            }
        } catch (Exception e) {
            logger.error("Failed to index recipes", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.jupyterNotebooks")) {
            // Lists with an empty auth context, so all notebooks are listed regardless of user.
            for (JupyterUtils.JupyterNotebookListEntry jupyterNotebook : jupyterService.listSimple(DSSAuthCtx.newNone(), project.projectKey)) {
                indexJupyterNotebook(jupyterNotebook, project);
                counts.numNotebooks++;
            }
        } catch (Exception e) {
            logger.error("Failed to index jupyter notebooks", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.sqlNotebooks")) {
            for (SQLNotebook sqlNotebook : sqlNotebooksDAO.listUnsafe(project.projectKey)) {
                indexSQLNotebook(sqlNotebook, project);
                counts.numNotebooks++;
            }
        } catch (Exception e) {
            logger.error("Failed to index sql notebooks", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.searchNotebooks")) {
            for (SearchNotebook searchNotebook : searchNotebooksDAO.listUnsafe(project.projectKey)) {
                indexSearchNotebook(searchNotebook, project);
                counts.numNotebooks++;
            }
        } catch (Exception e) {
            logger.error("Failed to index search notebooks", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.analyses")) {
            for (AnalysisCoreParams.AnalysisListItem analysis : analysisCRUDService.listHeadsUnsafe(project.projectKey, null, true)) {
                AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(analysis.projectKey, analysis.id);
                indexAnalysis(analysis, acp, project);
                counts.numAnalyses++;
                // The number of models counts the ML tasks of each analysis, plus the saved models
                // added below.
                counts.numModels += analysis.nbMLTasks;
            }
        } catch (Exception e) {
            logger.error("Failed to index analyses", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.webApps")) {
            for (WebApp webApp : webAppsService.listUnsafe(project.projectKey)) {
                indexWebApp(webApp, project);
                counts.numWebApps++;
            }
        } catch (Exception e) {
            logger.error("Failed to index webapps", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.codeStudios")) {
            for (CodeStudioObject codeStudioObject : codeStudioObjectsService.listUnsafe(project.projectKey)) {
                indexCodeStudioObject(codeStudioObject, project);
                counts.numCodeStudios++;
            }
        } catch (Exception e) {
            logger.error("Failed to index code studios", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.reports")) {
            for (Report report : reportsService.listUnsafe(project.projectKey)) {
                indexReport(report, project);
                counts.numReports++;
            }
        } catch (Exception e) {
            logger.error("Failed to index reports", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.savedModels")) {
            for (SavedModel savedModel : savedModelsDAO.listUnsafe(project.projectKey)) {
                indexSavedModel(savedModel, project);
                // Splits saved models into GenAI models, agents and other saved models for the
                // project counts.
                incrementModelsCount(savedModel, counts);
            }
        } catch (Exception e) {
            logger.error("Failed to index saved models", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.agentTools")) {
            for (AgentTool agentTool : agentToolsDAO.listUnsafe(project.projectKey)) {
                // Agent tools, semantic models and lambda services are indexed but not counted.
                indexAgentTool(agentTool, project);
            }
        } catch (Exception e) {
            logger.error("Failed to index agent tools", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.semanticModels")) {
            for (SemanticModel semanticModel : semanticModelsDAO.listUnsafe(project.projectKey)) {
                indexSemanticModel(semanticModel, project);
            }
        } catch (Exception e) {
            logger.error("Failed to index semantic models", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.lambdaServices")) {
            for (LambdaService lambdaService : lambdaServicesCRUDService.list(project.projectKey)) {
                indexLambdaService(lambdaService, project);
            }
        } catch (Exception e) {
            logger.error("Failed to index lambda services", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.modelEvaluationStores")) {
            for (ModelEvaluationStore modelEvaluationStore : modelEvaluationStoresCRUDService.listUnsafe(project.projectKey)) {
                indexModelEvaluationStore(modelEvaluationStore, project);
                // Stores whose indexable type is GENAI_EVALUATION_STORE are counted apart from all
                // others.
                switch (modelEvaluationStore.getIndexableType()) {
                case GENAI_EVALUATION_STORE:
                    counts.numGenAiEvaluationStores++;
                    break;
                default:
                    counts.numModelEvaluationStores++;
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("Failed to index model evaluation store", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.modelEvaluationComparators")) {
            for (ModelComparison modelComparison : modelComparisonsCRUDService.list(project.projectKey)) {
                indexModelComparison(modelComparison, project);
                // GenAI comparisons and model comparisons are counted separately, on the same rule
                // as the stores above.
                switch (modelComparison.getIndexableType()) {
                case GENAI_COMPARISON:
                    counts.numGenAiEvaluationComparators++;
                    break;
                default:
                    counts.numModelEvaluationComparators++;
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("Failed to index model comparisons", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.managedFolders")) {
            for (ManagedFolder managedFolder : managedFolderDAO.listUnsafe(project.projectKey)) {
                indexManagedFolder(managedFolder, project);
                counts.numManagedFolders++;
            }
        } catch (Exception e) {
            logger.error("Failed to index managed folders", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.scenarios")) {
            for (Scenario scenario : scenariosService.listUnsafe(project.projectKey)) {
                indexScenario(scenario, project);
                counts.numScenarios++;
            }
        } catch (Exception e) {
            logger.error("Failed to index scenarios", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.articles")) {
            for (Article article : wikisService.listArticlesUnsafe(project.projectKey)) {
                String payload = wikisService.getArticlePayloadOrNull(article.projectKey, article.id);
                indexArticle(article, project, payload);
                counts.numWikiArticles++;
            }
        } catch (Exception e) {
            logger.error("Failed to index articles", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.statisticsWorksheets")) {
            for (Worksheet worksheet : worksheetsService.listUnsafe(project.projectKey)) {
                indexWorksheet(worksheet, project);
                counts.numStatisticsWorksheets++;
            }
        } catch (Exception e) {
            logger.error("Failed to index worksheets", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.zones")) {
            for (Zone zone : zonesDAO.listUnsafe(project.projectKey)) {
                indexZone(zone, project);
                counts.numFlowZones++;
            }
        } catch (Exception e) {
            logger.error("Failed to index zones", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.labelingTasks")) {
            for (LabelingTask labelingTask : labelingTasksDAO.listUnsafe(project.projectKey)) {
                indexLabelingTask(labelingTask, project);
                counts.numLabelingTasks++;
            }
        } catch (Exception e) {
            logger.error("Failed to index labeling tasks", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.knowledgeBanks")) {
            for (RetrievableKnowledge knowledgeBank : retrievableKnowledgeDAO.listUnsafe(project.projectKey)) {
                indexKnowledgeBank(knowledgeBank, project);
                counts.numKnowledgeBanks++;
            }
        } catch (Exception e) {
            logger.error("Failed to index knowledge banks", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.agentReviews")) {
            for (AgentReview agentReview : agentReviewsDAO.listUnsafe(project.projectKey)) {
                indexAgentReview(agentReview, project);
                counts.numAgentReviews++;
            }
        } catch (Exception e) {
            logger.error("Failed to index agent reviews", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.promptStudios")) {
            for (PromptStudio promptStudio : promptStudioDAO.listUnsafe(project.projectKey)) {
                indexPromptStudio(promptStudio, project);
                counts.numPromptStudios++;
            }
        } catch (Exception e) {
            logger.error("Failed to index prompt studios", e);
        }
        // Computed once per project and shared by every insight and dashboard, rather than
        // recomputed per object as the single-object handlers do.
        Set<String> dashboardAuthorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DASHBOARD, null);
        Set<String> dashboardReaderGroups = getDashboardReaderGroups(project);
        Set<String> dashboardReaderUsers = getDashboardReaderUsers(project);
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.insights")) {
            for (Insight insight : insightsService.listUnsafe(project.projectKey)) {
                indexInsight(insight, project, dashboardAuthorizedMembers, dashboardReaderGroups, dashboardReaderUsers);
                counts.numInsights++;
            }
        } catch (Exception e) {
            logger.error("Failed to index insights", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.dashboards")) {
            for (Dashboard dashboard : dashboardsService.listUnsafe(project.projectKey)) {
                indexDashboard(dashboard, project, dashboardAuthorizedMembers, dashboardReaderGroups, dashboardReaderUsers);
                counts.numDashboards++;
            }
        } catch (Exception e) {
            logger.error("Failed to index dashboards", e);
        }

        // Index project last, so that we have updated counts
        indexProject(project, counts);
        // Elapsed time covers only non-skipped projects and is logged at debug level.
        long after = System.currentTimeMillis();
        logger.debugV("Done indexing whole project %s (t=%dms)", project.projectKey, (after - before));
    }

    /**
     * Collects the logins of the additional dashboard users plus every user permission item that
     * includes READ_DASHBOARDS. Null items and group-only items are skipped. Logins are stored
     * bare, without the "u:" prefix used in authorized_members.
     */
    private Set<String> getDashboardReaderUsers(SerializedProject project) {
        Set<String> projectDashboarUsers = new HashSet<>();
        for (SerializedProject.AdditionalDashboardUser additionalDashboardUser : project.additionalDashboardUsers.users) {
            projectDashboarUsers.add(additionalDashboardUser.login);
        }
        for (SerializedProject.PermissionItem permissionItem : project.permissions) {
            if (permissionItem == null || permissionItem.user == null || !PermissionsService.permissionItemIncludes(permissionItem, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                continue;
            }
            projectDashboarUsers.add(permissionItem.user);
        }
        return projectDashboarUsers;
    }

    /**
     * Collects the groups of every permission item that includes READ_DASHBOARDS, stored bare,
     * without the "g:" prefix.
     */
    private Set<String> getDashboardReaderGroups(SerializedProject project) {
        Set<String> projectDashboardReaders = new HashSet<>();
        for (SerializedProject.PermissionItem permissionItem : project.permissions) {
            if (permissionItem == null || permissionItem.group == null || !PermissionsService.permissionItemIncludes(permissionItem, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                continue;
            }
            projectDashboardReaders.add(permissionItem.group);
        }
        return projectDashboardReaders;
    }

	/**
	 * With timelines disabled the digest is null, and addEditionDataFromTimeline returns without
	 * changing the document.
	 */
	private void indexTimeline(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project, LuceneDocBuilder doc) {
		InternalDataCatalogService.TimelineDigest timeline = getTimeline(taggableObject, project);
		String type = getIndexableTypeAsString(taggableObject);
		addEditionDataFromTimeline(doc, timeline, type);
	}

	/**
	 * Returns null when timelines are disabled. Callers must accept a null digest.
	 */
	private InternalDataCatalogService.TimelineDigest getTimeline(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project) {
		if (!INDEX_TIMELINE) {
			return null;
		}
		return getTimelineDigest(taggableObject, project);
	}

	/**
	 * Writes the quick-share flag to the document and returns it, so indexDataset can copy the
	 * same value into each column document.
	 */
	private boolean indexQuickShareableElement(TaggableObjectsService.TaggableObject taggableObject, LuceneDocBuilder doc) throws IOException {
		boolean isQuicklyShareable = exposedObjectsService.isQuickSharingEnabled(taggableObject.getProjectKey(),
				taggableObject.getTaggableType(), taggableObject.getId());
		doc.addBoolean("isQuicklyShareable", isQuicklyShareable);
		return isQuicklyShareable;
	}

	/**
	 * Collects the target project of every rule of every exposed object whose local name equals
	 * this object's id. The match is on local name alone. For example, rules to P1, P2 and P1
	 * again give usedIn {P1, P2} and numUsedIn 2.
	 */
	private void indexElementExpositions(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project, LuceneDocBuilder doc) {
		Set<String> usedIn = new HashSet<>();
		for (ExposedObject exposedObject : project.exposedObjects.objects) {
			if (exposedObject.localName.equals(taggableObject.getId())) {
				for (ExposedObject.Rule rule : exposedObject.rules) {
					usedIn.add(rule.targetProject);
				}
			}
		}
		doc.addStrings("usedIn", usedIn);
		doc.addInt("numUsedIn", usedIn.size());
	}

	/**
	 * Adds backend and task types when a mini task exists. predictionType is added only for
	 * prediction tasks, where the mini task is cast to PredictionMLTask. The saved model type is
	 * always written, and the proxy protocol is added for external models.
	 */
	private void indexSMSpecifics(SavedModel savedModel, LuceneDocBuilder doc) {
		if (savedModel.miniTask != null) {
			doc.addString("backendType", savedModel.miniTask.backendType.toString());
			doc.addString("taskType", savedModel.miniTask.taskType.toString());
			if (savedModel.miniTask.taskType == MLTask.MLTaskType.PREDICTION) {
				PredictionMLTask.PredictionType predictionType = ((PredictionMLTask) savedModel.miniTask).predictionType;
				doc.addString("predictionType", predictionType != null ? predictionType.toString() : null);
			}
		}
		doc.addString("savedModelType", savedModel.savedModelType.toString());
		if (savedModel.proxyModelConfiguration != null)
			doc.addString("externalSavedModelType", savedModel.proxyModelConfiguration.protocol);
	}

	/**
	 * Builds creation, modification and contributor data for one object. The ref built here has no
	 * workspace key, so cache lookups must match a ref keyed the same way. Creation and
	 * modification data come from the cached head when there is one, and otherwise from the
	 * timeline.
	 */
	private InternalDataCatalogService.TimelineDigest getTimelineDigest(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project) {
		ITaggingService.TaggableType objectType = taggableObject.getTaggableType();
		String objectId = taggableObject.getId();
		String projectKey = project.projectKey;
		TaggableObjectsService.TaggableObjectRef tor = new TaggableObjectsService.TaggableObjectRef(projectKey, objectType, objectId);

		InternalDataCatalogService.TimelineDigest timeline = new InternalDataCatalogService.TimelineDigest();

		HeadWithVersioningInfo head = cache.getCreationAndUpdateInfo(tor);
		updateCreationData(timeline, head, objectType, projectKey, objectId);
		updateModificationData(timeline, head, objectType, projectKey, objectId);
		// Contributors come from the cache for non-project objects that have a cached head.
		// Projects, and objects with no head, get the contributors of the whole project.
		if ((objectType != ITaggingService.TaggableType.PROJECT) && (head != null) && (cache.getContributors(tor) != null)) {
			timeline.contributors = cache.getContributors(tor);
		} else {
			timeline.contributors = timelinesService.getContributors(projectKey);
		}
		return timeline;
	}

	/**
	 * With no head, or a head whose createdOn is 0, the first timeline item gives the creation
	 * time and user. Projects never take creation data from the timeline, so their digest keeps
	 * null creation fields in that case.
	 */
	private void updateCreationData(InternalDataCatalogService.TimelineDigest timelineDigest, HeadWithVersioningInfo head, ITaggingService.TaggableType taggableType,
			String projectKey, String id) {
		if ((head == null) || (head.createdOn == 0)) {
			TimelineItem timelineItem = timelinesService.getFirstForObject(taggableType, projectKey, id);
			if (timelineItem != null && taggableType != ITaggingService.TaggableType.PROJECT) {
				timelineDigest.createdOn = timelineItem.time;
				timelineDigest.createdBy = timelineItem.user;
			}
		} else {
			timelineDigest.createdOn = head.createdOn;
			timelineDigest.createdBy = head.createdBy.login;
		}
	}

	private void updateModificationData(InternalDataCatalogService.TimelineDigest timelineDigest, HeadWithVersioningInfo head,
			ITaggingService.TaggableType taggableType, String projectKey, String id) {
		// Mirrors updateCreationData using the latest timeline item, but projects are not excluded
		// here. A head with lastModifiedOn 0 counts as missing.
		if ((head == null) || (head.lastModifiedOn == 0)) {
			TimelineItem timelineItem = timelinesService.getLatestForObject(taggableType, projectKey, id);
			if (timelineItem != null) {
				timelineDigest.lastModifiedOn = timelineItem.time;
				timelineDigest.lastModifiedBy = timelineItem.user;
			}
		} else {
			timelineDigest.lastModifiedOn = head.lastModifiedOn;
			timelineDigest.lastModifiedBy = head.lastModifiedBy.login;
		}
	}

	/**
	 * Writes the subtype once to type_raw. The multivalued "type" field gets the synonyms, the
	 * subtype, the type's index name and the subtype lower-cased. For example, if the synonyms
	 * file maps subtype "S" to ["a", "b"], then type becomes a, b, S, the index name, s. A type
	 * absent from the file gets an empty map.
	 */
	private void addSubtypeData(LuceneDocBuilder doc, IndexableType type, String subtype) {
		Map<String, List<String>> s = synonyms.get(type.index());
		if (s == null) {
			s = new HashMap<>();
		}
		List<String> forType = s.get(subtype);
		List<String> allTypes = new ArrayList<>();
		if (forType != null)
			allTypes.addAll(forType);
		allTypes.add(subtype);
		allTypes.add(type.index());
		allTypes.add(subtype.toLowerCase());
		doc.addString("type_raw", subtype);
		doc.addStrings("type", allTypes);
	}

	/**
	 * Only permission items with read set count. Users become "u:login" and groups "g:name", and
	 * blank entries are skipped. Members of the workspace's objects are not added.
	 */
	private Set<String> getWorkspaceAuthorizedMembers(Workspace workspace) {
		Set<String> authorizedMembers = new HashSet<>();
		for (BasePermissions.PermissionItem permission : workspace.permissions) {
			if (permission.read) {
				if (StringUtils.isNotBlank(permission.user)) {
					authorizedMembers.add("u:" + permission.user);
				}
				if (StringUtils.isNotBlank(permission.group)) {
					authorizedMembers.add("g:" + permission.group);
				}
			}
		}
		return authorizedMembers;
	}

	/**
	 * Starts from the project's READ_CONF holders and its owner. Insights and dashboards also
	 * admit holders of MODERATE_DASHBOARDS on legacy-permission projects, or WRITE_DASHBOARDS
	 * otherwise. Other objects with an id also admit the READ_CONF holders and owner of every
	 * project they are exposed to, matched by local name and type.
	 */
	private Set<String> getObjectAuthorizedMembers(SerializedProject project, ITaggingService.TaggableType objectType,
			@Nullable String objectId) throws IOException {
		Set<String> authorizedMembers = new HashSet<>();
		addProjectPermissions(authorizedMembers, project);
		if ((objectType == ITaggingService.TaggableType.INSIGHT) || (objectType == ITaggingService.TaggableType.DASHBOARD)) {
			for (SerializedProject.PermissionItem permissionItem : project.permissions) {
				Privileges.ProjectLevelPrivilegeType privilegeType = (project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY)
						? Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS
						: Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS;
				if (PermissionsService.permissionItemIncludes(permissionItem, privilegeType)) {
					if (permissionItem.group != null) {
						authorizedMembers.add("g:" + permissionItem.group);
					}
					if (permissionItem.user != null) {
						authorizedMembers.add("u:" + permissionItem.user);
					}
				}
			}
		} else {
			if ((objectId != null)) {
				for (ExposedObject exposedObject : project.exposedObjects.objects) {
					if (exposedObject.localName.equals(objectId) && exposedObject.type.equals(objectType)) {
						for (ExposedObject.Rule rule : exposedObject.rules) {
							// A target project that no longer exists comes back null, which
							// addProjectPermissions ignores.
							SerializedProject targetProject = projectsService.getOrNullUnsafe(rule.targetProject);
							addProjectPermissions(authorizedMembers, targetProject);
						}
					}
				}
			}
		}
		return authorizedMembers;
	}

	/**
	 * Does nothing for a null project or null permissions. Otherwise it adds "g:" and "u:" entries
	 * for READ_CONF holders, and always adds the owner as "u:" plus the owner login.
	 */
	private void addProjectPermissions(Set<String> authorizedMembers, SerializedProject project) {
		if ((project == null) || (project.permissions == null)) {
			return;
		}
		for (SerializedProject.PermissionItem permItem : project.permissions) {
			if (PermissionsService.permissionItemIncludes(permItem, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
				if (permItem.group != null) {
					authorizedMembers.add("g:" + permItem.group);
				}
				if (permItem.user != null) {
					authorizedMembers.add("u:" + permItem.user);
				}
			}
		}
		authorizedMembers.add("u:" + project.owner);
		return;
	}

	/**
	 * Column documents are fresh, so the timeline fields are added directly, without the removal
	 * step of addEditionDataFromTimeline.
	 */
	private void addEditionDataFromTimelineColumns(LuceneDocBuilder doc, InternalDataCatalogService.TimelineDigest timeline, String type) {
		if (timeline == null) {
			return;
		}
		doc.addString("createdBy", timeline.createdBy);
		doc.addLong("createdOn", timeline.createdOn);
		doc.addString("lastModifiedBy", timeline.lastModifiedBy);
		doc.addLong("lastModifiedOn", timeline.lastModifiedOn);
		indexUserFromTimeline(doc, timeline);
	}

	/**
	 * Object documents may already carry creator and modifier fields from their creation and
	 * version tags. Each field is removed only when the digest has a non-null value to replace it,
	 * and then all fields are added. "user" is replaced only when contributors are known.
	 */
	private void addEditionDataFromTimeline(LuceneDocBuilder doc, InternalDataCatalogService.TimelineDigest timeline, String type) {
		if (timeline == null) {
			return;
		}
		if (doc.hasField("createdBy") && timeline.createdBy != null) {
			doc.remove("createdBy");
		}
		if (doc.hasField("createdOn") && timeline.createdOn != null) {
			doc.remove("createdOn");
		}
		if (doc.hasField("lastModifiedBy") && timeline.lastModifiedBy != null) {
			doc.remove("lastModifiedBy");
		}
		if (doc.hasField("lastModifiedOn") && timeline.lastModifiedOn != null) {
			doc.remove("lastModifiedOn");
		}
		if (doc.hasField("user") && timeline.contributors != null) {
			doc.remove("user");
		}
		doc.addString("createdBy", timeline.createdBy);
		doc.addLong("createdOn", timeline.createdOn);
		doc.addString("lastModifiedBy", timeline.lastModifiedBy);
		doc.addLong("lastModifiedOn", timeline.lastModifiedOn);
		indexUserFromTimeline(doc, timeline);
	}

	private void indexUserFromTimeline(LuceneDocBuilder doc, InternalDataCatalogService.TimelineDigest timeline) {
		doc.addStrings("user", timeline.contributors);
	}

	/**
	 * Folds all of an object's discussions into the object document: each topic appended, authors
	 * who have replied, every reply text, and a JSON array of id and topic pairs. Unlike
	 * indexDiscussion, authors are not sorted, and an author in two discussions appears twice.
	 */
	private void addDataFromDiscussions(LuceneDocBuilder doc, List<Discussion> discussions) {
		if (discussions == null) {
			return;
		}
		List<String> discussionAuthor = new ArrayList<>();
		List<String> discussionAuthorName = new ArrayList<>();
		List<String> discussionReply = new ArrayList<>();
		JsonArray jsonDiscussions = new JsonArray();
		for (Discussion c : discussions) {
			JsonObject jsonDiscussionObject = new JsonObject();
			JsonUtils.addFieldIfNotNull(jsonDiscussionObject, "id", c.id);
			JsonUtils.addFieldIfNotNull(jsonDiscussionObject, "topic", c.topic);
			doc.appendString("discussions.topic", c.topic);
			jsonDiscussions.add(jsonDiscussionObject);
			for (Discussion.User u : c.users.values()) {
				if (u.lastReplyTime > 0) {
					discussionAuthor.add(u.login);
					discussionAuthorName.add(u.displayName);
				}
			}
			for (Discussion.DiscussionReply r : c.getReplies()) {
				discussionReply.add(r.text);
			}
		}
		doc.addStrings("discussionAuthor", discussionAuthor);
		doc.addStrings("discussionAuthorName", discussionAuthorName);
		doc.addStrings("discussionReply", discussionReply);
		doc.addJson("discussions", gson.toJson(jsonDiscussions));
	}

	/**
	 * Walks upstream from the given nodes and returns the full ids of source computables, that is,
	 * computables with no predecessors. Recipes and other runnables are passed through. The
	 * visited set stops cycles and repeat work. Example: for A to r1 to B to r2 to C, C's
	 * predecessor r2 leads to B, then r1, then A, giving {A}.
	 */
	private Set<String> getInputs(@SuppressWarnings("rawtypes") List<? extends GraphNode> nodes,
			Set<GraphNode> visited) {
		Set<String> results = new HashSet<>();
		for (GraphNode<?, ?> node : nodes) {
			if (!visited.add(node)) {
				continue;
			}
			if (node instanceof FlowComputable) {
				FlowComputable<?, ?> flowComputable = (FlowComputable<?, ?>) node;
				if (flowComputable.getPredecessors().isEmpty()) {
					results.add(flowComputable.getFullId());
				} else {
					results.addAll(getInputs(flowComputable.getPredecessors(), visited));
				}
			} else if (node instanceof FlowRunnable) {
				results.addAll(getInputs(node.getPredecessors(), visited));
			}
		}
		return results;
	}

	/**
	 * Downstream mirror of getInputs: it returns the full ids of the computables that have no
	 * successors. Example: for A to r1 to B, A's successor r1 leads to B, which has no successors,
	 * giving {B}.
	 */
	private Set<String> getOutputs(@SuppressWarnings("rawtypes") List<? extends GraphNode> nodes,
			Set<GraphNode> visited) {
		Set<String> results = new HashSet<>();
		for (GraphNode<?, ?> node : nodes) {
			if (!visited.add(node)) {
				continue;
			}
			if (node instanceof FlowComputable) {
				FlowComputable<?, ?> flowComputable = (FlowComputable<?, ?>) node;
				if (flowComputable.getSuccessors().isEmpty()) {
					results.add(flowComputable.getFullId());
				} else {
					results.addAll(getOutputs(flowComputable.getSuccessors(), visited));
				}
			} else if (node instanceof FlowRunnable) {
				results.addAll(getOutputs(node.getSuccessors(), visited));
			}
		}
		return results;
	}

	/**
	 * Writes the authorized_members field of an object or discussion document, using
	 * getAuthorizedMembers to pick the source.
	 */
	private void addAuthorizedMembersData(LuceneDocBuilder doc, @Nullable SerializedProject project,
			@Nullable Workspace workspace, @Nullable ITaggingService.TaggableType objectType, @Nullable String objectId,
			@Nullable Set<String> authorizedMembers) throws IOException {
		doc.addStrings("authorized_members",
				getAuthorizedMembers(project, workspace, objectType, objectId, authorizedMembers));
	}

	/**
	 * Column variant. There is never a workspace, so members come from the given set or from the
	 * dataset's project and exposure rules.
	 */
	private void addAuthorizedMembersDataColumns(LuceneDocBuilder doc, @Nullable SerializedProject project,
			@Nullable ITaggingService.TaggableType objectType, @Nullable String objectId, @Nullable Set<String> authorizedMembers)
					throws IOException {
		doc.addStrings("authorized_members",
				getAuthorizedMembers(project, null, objectType, objectId, authorizedMembers));
	}

	/**
	 * Requires a project or a workspace. An explicit set always wins. Without one, the workspace's
	 * read permissions are used when a workspace is given, and otherwise the object's
	 * project-based members.
	 */
	private Set<String> getAuthorizedMembers(@Nullable SerializedProject project, @Nullable Workspace workspace,
			@Nullable ITaggingService.TaggableType objectType, @Nullable String objectId, @Nullable Set<String> authorizedMembers)
					throws IOException {
		Preconditions.checkArgument((project != null) || (workspace != null),
				"A project or a workspace must be specified");
		if (authorizedMembers == null) {
			if (workspace != null) {
				return getWorkspaceAuthorizedMembers(workspace);
			} else {
				return getObjectAuthorizedMembers(project, objectType, objectId);
			}
		} else {
			return authorizedMembers;
		}
	}

	/**
	 * Overload that lets getAuthorizedMembers compute members from the project and the object's
	 * own type and id.
	 */
	private LuceneDocBuilder startIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project)
			throws IOException {
		return startIndexingTaggableObject(to, project, null);
	}

	/**
	 * Initializes a LuceneDocBuilder with the fields found in every indexable
	 * element.
	 */
	private LuceneDocBuilder startIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project,
			@Nullable Set<String> authorizedMembers) throws IOException {
		// The document type comes from the object's indexable type, and the document id from its
		// object key. Creation and version tags fill the creator and modifier fields, which
		// finishIndexingTaggableObject may later replace with timeline data.
		String type = getIndexableTypeAsString(to);
		LuceneDocBuilder doc = LuceneDocBuilder.from(type, internalLuceneMappingsAnalyzer,
				InternalDataCatalogHelper.objectKey(to));

		doc.addString("id", to.getId());
		doc.addString("name", to.getDisplayName());
		doc.addString("description", to.description);
		doc.addString("shortDesc", to.shortDesc);
		doc.addStrings("tag", to.tags);
		doc.addString("projectKey", project.projectKey);
		doc.addString("projectName", project.name);
		if (to.creationTag != null) {
			doc.addString("createdBy", to.creationTag.getLastAuthor());
			doc.addLong("createdOn", to.creationTag.getLastModifiedOn());
		}
		if (to.versionTag != null) {
			doc.addString("lastModifiedBy", to.versionTag.getLastAuthor());
			doc.addLong("lastModifiedOn", to.versionTag.getLastModifiedOn());
		}
		addAuthorizedMembersData(doc, project, null, to.getTaggableType(), to.getId(), authorizedMembers);

		return doc;
	}

	/**
	 * Builds the base fields from a list item rather than the object itself: the description field
	 * repeats shortDesc, while the document type and key still come from the full object. It adds
	 * no authorized_members, creator or modifier fields.
	 */
	private LuceneDocBuilder startIndexingTaggableListItem(TaggableObjectsService.TaggableListItem tli, TaggableObjectsService.TaggableObject to,
			SerializedProject project) {

		String docType = getIndexableTypeAsString(to);

		LuceneDocBuilder doc = LuceneDocBuilder.from(docType, internalLuceneMappingsAnalyzer,
				InternalDataCatalogHelper.objectKey(to));
		doc.addString("id", tli.id);
		doc.addString("name", tli.name);
		doc.addString("description", tli.shortDesc);
		doc.addString("shortDesc", tli.shortDesc);
		doc.addStrings("tag", tli.tags);
		doc.addString("projectKey", project.projectKey);
		doc.addString("projectName", project.name);

		return doc;
	}

	/**
	 * Copies only the parameters named in DATASET_PARAMS. Each value is written as a string, both
	 * as a flat "params." field and inside a JSON "params" object. A null conversion leaves the
	 * document unchanged.
	 */
	private void addDatasetParamsData(LuceneDocBuilder doc, DatasetHandler.DatasetParams datasetParams) {
		JsonObject params = JSON.toJsonObject(datasetParams);
		if (params == null) {
			return;
		}
		JsonObject jsonParams = new JsonObject();
		for (String param : InternalDataCatalogService.DATASET_PARAMS) {
			if (params.get(param) != null) {
				jsonParams.addProperty(param, params.get(param).getAsString());
				doc.addString("params." + param, params.get(param).getAsString());
			}
		}
		doc.addJson("params", gson.toJson(jsonParams));
	}

	/**
	 * One hop downstream: the full ids of the targets of each recipe, explicit or implicit, that
	 * reads this dataset. For example, a dataset read by one recipe writing X and Y gives {X, Y}.
	 */
	private Set<String> getComputableSuccessors(FlowDataset flowDataset) {
		Set<String> results = new HashSet<>();
		if ((flowDataset == null) || (flowDataset.getSuccessors().isEmpty())) {
			return results;
		} else {
			for (GraphNode<?, ?> node : flowDataset.getSuccessors()) {
				if (node instanceof FlowRecipe) {
					FlowRecipe r = (FlowRecipe) node;
					for (FlowComputable<?, ?> target : r.getTargets()) {
						results.add(target.getFullId());
					}
				} else if (node instanceof FlowImplicitRecipe) {
					FlowImplicitRecipe r = (FlowImplicitRecipe) node;
					for (FlowComputable<?, ?> target : r.getTargets()) {
						results.add(target.getFullId());
					}
				}
			}
			return results;
		}
	}

	/**
	 * One hop upstream: the full ids of the sources of each recipe, explicit or implicit, that
	 * writes this dataset.
	 */
	private Set<String> getComputableAncestors(FlowDataset flowDataset) {
		Set<String> results = new HashSet<>();
		if ((flowDataset == null) || (flowDataset.getPredecessors().isEmpty())) {
			return results;
		} else {
			for (GraphNode<?, ?> node : flowDataset.getPredecessors()) {
				if (node instanceof FlowRecipe) {
					FlowRecipe r = (FlowRecipe) node;
					for (FlowComputable<?, ?> src : r.getSources()) {
						results.add(src.getFullId());
					}
				} else if (node instanceof FlowImplicitRecipe) {
					FlowImplicitRecipe r = (FlowImplicitRecipe) node;
					for (FlowComputable<?, ?> src : r.getSources()) {
						results.add(src.getFullId());
					}
				}
			}
			return results;
		}
	}

	/**
	 * Public entry for refreshing only the project document. The counts come from
	 * getProjectItemCounts, which mostly uses approximate counts rather than walking every object.
	 * Failures are logged here and not rethrown.
	 */
	public void indexProject(SerializedProject project) {
		logger.debugV("indexing project data: %s", project.projectKey);
		try {
			InternalDataCatalogService.ProjectItemCounts projectItemCounts = getProjectItemCounts(project);
			indexProject(project, projectItemCounts);
		} catch (Exception e) {
			logger.error("Failed to index project " + project.projectKey, e);
		}
		logger.debugV("done indexing project data: %s", project.projectKey);
	}

    private void indexProject(SerializedProject project, InternalDataCatalogService.ProjectItemCounts counts) {
        try {
            // The project passes its own key as object id, so the exposure branch of
            // getObjectAuthorizedMembers matches exposed objects named like the project key.
            LuceneDocBuilder doc = startIndexingTaggableObject(project, project, getObjectAuthorizedMembers(project, ITaggingService.TaggableType.PROJECT, project.projectKey));
            doc.addString("owner", project.owner);
            doc.addString("limitedVisibilityEnabled", project.settings.limitedVisibilityEnabled.name());
            doc.addInt("numDatasets", counts.numDatasets);
            doc.addInt("numRecipes", counts.numRecipes);
            doc.addInt("numManagedFolders", counts.numManagedFolders);
            doc.addInt("numScenarios", counts.numScenarios);
            doc.addInt("numModels", counts.numModels);
            doc.addInt("numNotebooks", counts.numNotebooks);
            doc.addInt("numAnalyses", counts.numAnalyses);
            doc.addInt("numDashboards", counts.numDashboards);
            doc.addInt("numInsights", counts.numInsights);
            doc.addInt("numCodeStudios", counts.numCodeStudios);
            doc.addInt("numWebApps", counts.numWebApps);
            doc.addInt("numReports", counts.numReports);
            doc.addInt("numTasks", counts.numTasks);
            doc.addInt("numWikiArticles", counts.numWikiArticles);
            doc.addInt("numStatisticsWorksheets", counts.numStatisticsWorksheets);
            doc.addInt("numFlowZones", counts.numFlowZones);
            doc.addInt("numLabelingTasks", counts.numLabelingTasks);
            doc.addInt("numAgentReviews", counts.numAgentReviews);
            doc.addInt("numKnowledgeBanks", counts.numKnowledgeBanks);
            doc.addInt("numPromptStudios", counts.numPromptStudios);
            doc.addInt("numSavedModels", counts.numSavedModels);
            doc.addInt("numGenAIModels", counts.numGenAIModels);
            doc.addInt("numAgents", counts.numAgents);



            // Adds the project's index name to the multivalued "type" field, since projects do not
            // go through addSubtypeData.
            doc.addString("type", IndexableType.PROJECT.index());

            // Badge enum names become a set, so duplicate badges are stored once.
            doc.addStrings("typeBadges", projectTypeBadgesService.listBadges(project.projectKey).stream().map(Enum::name).collect(Collectors.toSet()));

            finishIndexingTaggableObject(project, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index project " + project.projectKey, e);
        }
    }

    /**
     * Single-dataset entry. firstIndexing false makes indexDataset delete the dataset's old column
     * documents, and the null list makes it look up the dataset's data collections itself.
     */
    public void indexDataset(SerializedDataset sd, SerializedProject project) {
        indexDataset(sd, project, false, null);
    }

    /**
     * Builds the dataset document: base fields, parameters, subtype, partitioning, exposure, quick
     * sharing, lineage, columns, steward, collections, sharing and charts. It also rewrites the
     * column and chart documents. Failures anywhere are logged, and the dataset document is not
     * pushed.
     */
    public void indexDataset(SerializedDataset sd, SerializedProject project, boolean firstIndexing, @Nullable List<DataCollection> dataCollectionsOfDataset) {
        try {
            if (ignoredProjects.contains(project.projectKey)) {
                return;
            }

            // Updates project feature usage from the dataset before the document is built.
            projectFeaturesUsageService.update(project.projectKey, sd);

            // Computed once and reused for the dataset document and its charts.
            final Set<String> authorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DATASET, sd.name);
            LuceneDocBuilder doc = startIndexingTaggableObject(sd, project, authorizedMembers);

            // Specific dataset meta
            addDatasetParamsData(doc, sd.getParams());
            addSubtypeData(doc, IndexableType.DATASET, sd.type);
            doc.addBoolean("partitioned", sd.isPartitioned());
            // Partitioning JSON is written only when dimension names exist. Each element holds a
            // dimension's name and type.
            if (sd.partitioning != null && !sd.partitioning.getDimensionNames().isEmpty()) {
                JsonArray jsonPartitioning = new JsonArray();
                for (String dimensionName : sd.partitioning.getDimensionNames()) {
                    final Dimension dimension =  sd.partitioning.getDimension(dimensionName);
                    JsonObject jsonPartitioningElement = new JsonObject();
                    jsonPartitioningElement.addProperty("name", dimension.getName());
                    jsonPartitioningElement.addProperty("type", dimension.getType());
                    jsonPartitioning.add(jsonPartitioningElement);
                }
                doc.addJson("partitioning", gson.toJson(jsonPartitioning));
            }

            indexElementExpositions(sd, project, doc);

            boolean isQuicklyShareable = indexQuickShareableElement(sd, doc);

            // Lineage is read from the project's flow graph. A dataset missing from the graph gets
            // empty lineage sets and zero counts.
            FlowGraph flowGraph = flowGraphService.getProjectGraphUnsafe(sd.projectKey);
            FlowDataset flowDataset = flowGraph.getDataset(sd.projectKey, sd.name);
            Set<String> successors = new HashSet<>();
            Set<String> ancestors = new HashSet<>();
            Set<String> inputs = new HashSet<>();
            Set<String> outputs = new HashSet<>();
            if (flowDataset != null) {
                successors = getComputableSuccessors(flowDataset);
                ancestors = getComputableAncestors(flowDataset);
                inputs = getInputs(flowDataset.getPredecessors(), new HashSet<>());
                outputs = getOutputs(flowDataset.getSuccessors(), new HashSet<>());
            }
            doc.addStrings("successors", successors); // For searching only
            doc.addInt("numSuccessors", successors.size());
            doc.addStrings("ancestors", ancestors); // For searching only
            doc.addInt("numAncestors", ancestors.size());

            // Store input and outputs (recursive) as json, so we have the types
            JsonArray jsonRecursiveInputs = new JsonArray();
            // Each recursive input is stored with its computable type when the graph can resolve
            // it. On failure the error is logged and the element keeps only its name.
            for (String input : inputs) {
                JsonObject jsonRecursiveInputElement = new JsonObject();

                // The input id is resolved relative to the dataset's project, so foreign-project
                // ids keep their own project.
                try{
                    FlowComputable flowComputable = flowGraph.getComputable(AnyLoc.resolveSmart(sd.projectKey, input).getFullName());
                    jsonRecursiveInputElement.addProperty("type", flowComputable.getType().name());
                }
                catch(Exception e){
                    logger.errorV(e, "Unable to find a dataset input type for computable %s", input);
                }

                jsonRecursiveInputElement.addProperty("name", input);
                jsonRecursiveInputs.add(jsonRecursiveInputElement);
            }
            doc.addJson("recursiveInputs", gson.toJson(jsonRecursiveInputs)); // Store recursive inputs in a json

            JsonArray jsonRecursiveOutputs = new JsonArray();
            // Same as the inputs loop, for recursive outputs.
            for (String output : outputs) {
                JsonObject jsonRecursiveOutputElement = new JsonObject();

                try{
                    FlowComputable flowComputable = flowGraph.getComputable(AnyLoc.resolveSmart(sd.projectKey, output).getFullName());
                    jsonRecursiveOutputElement.addProperty("type", flowComputable.getType().name());
                }
                catch(Exception e){
                    logger.errorV(e, "Unable to find a dataset output type for computable %s", output);
                }

                jsonRecursiveOutputElement.addProperty("name", output);
                jsonRecursiveOutputs.add(jsonRecursiveOutputElement);
            }
            doc.addJson("recursiveOutputs", gson.toJson(jsonRecursiveOutputs)); // Store recursive outputs in a json

            doc.addInt("numInputs", inputs.size());
            doc.addInt("numOutputs", outputs.size());

            // Columns of the dataset
            if (!firstIndexing) {
                // Removes old column documents before adding new ones, so dropped or renamed
                // columns leave the column index.
                deleteColumnsForDataset(sd.projectKey, sd.name); // cleanup
            }
            // The digest is computed once and passed to every column document.
            InternalDataCatalogService.TimelineDigest timeline = null;
            if (INDEX_TIMELINE) {
                timeline = getTimelineDigest(sd, project);
            }
            // Without a schema, no column fields or column documents are written.
            if (sd.getSchema() != null) {

                doc.addInt("numColumns", sd.getSchema().getColumns().size());

                JsonArray jsonColumns = new JsonArray();
                List<String> columnNames = new ArrayList<>(sd.getSchema().getColumns().size());
                // Each column goes into the JSON "columns", the appended name and comment fields,
                // and a column document of its own.
                for (SchemaColumn column : sd.getSchema().getColumns()) {
                    JsonObject jsonColumnsElement = new JsonObject();
                    jsonColumnsElement.addProperty("name", column.getName());
                    jsonColumnsElement.addProperty("type", column.getType().toString());
                    jsonColumnsElement.addProperty("comment", column.comment);
                    jsonColumnsElement.addProperty("meaning", column.getMeaning());
                    jsonColumns.add(jsonColumnsElement);

                    doc.appendString("columns.name", column.getName());
                    doc.appendString("columns.comment", column.comment);

                    // Each call recomputes the dataset's authorized members for that column.
                    indexColumn(column, project, sd, timeline, isQuicklyShareable);

                    // Used for searching
                    columnNames.add(column.getName());
                }
                doc.addJson("columns", gson.toJson(jsonColumns)); // Store columns in a json
                doc.addStrings("column", columnNames);
            }
            doc.addBoolean("featureGroup", sd.featureGroup);
            // Specific dataset meta
            String dataSteward = DataStewardService.getDataStewardLoginOrDefault(sd);
            // The steward field is written only when a login is returned.
            if (dataSteward != null) {
                doc.addString("dataSteward", dataSteward);
            }

            // Data collection
            final List<DataCollection> dataCollections = dataCollectionsOfDataset == null ? dataCollectionService.listForItemUnsafe(new AbstractDataCollectionItemRef.DatasetRef(sd.projectKey, sd.name)) : dataCollectionsOfDataset;
            // Stores collection ids, a membership flag and the count. An empty list gives false
            // and 0.
            doc.addStrings("dataCollection", dataCollections.stream().map(DataCollection::getId).collect(Collectors.toList()));
            doc.addBoolean("isInDataCollection", !dataCollections.isEmpty());
            doc.addInt("numDataCollections", dataCollections.size());

            // An ExposedObject with no rules is not shared
            Boolean isShared = false;
            // A dataset counts as shared only if some exposed object with its local name has at
            // least one rule.
            for (ExposedObject exposedObject : project.exposedObjects.objects) {
                if (exposedObject.localName.equals(sd.getId()) && !exposedObject.rules.isEmpty()) {
                    isShared = true;
                    break;
                }
            }
            doc.addBoolean("isShared", isShared);

            // Re-indexes the dataset's charts from its explore settings with the same members. The
            // timeline digest is computed again here.
            indexCharts(project, sd, authorizedMembers, getTimeline(sd, project));

            finishIndexingTaggableObject(sd, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index dataset " + sd.getFullId(), e);
        }
    }

    /**
     * Loads the charts from the explore settings. IOException is only logged, so the dataset is
     * still indexed with no charts.
     */
    private void indexCharts(SerializedProject project, SerializedDataset ds, @Nullable Set<String> authorizedMembers, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline) throws InterruptedException {
        try {
            DatasetExploreSettings datasetExploreSettings = exploresService.get(project.projectKey, ds.name);
            indexCharts(project, ds, authorizedMembers, parentTimeline, datasetExploreSettings.charts);
        } catch (IOException e) {
            logger.warn("Unable to explore dataset chart : " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * The running index gives each chart its position suffix. For charts [c0, c1, c2] the ids are
     * datasetId_0 to datasetId_2. Empty charts are skipped in indexChart but still take a
     * position, so positions stay stable.
     */
    private void indexCharts(SerializedProject project, SerializedDataset ds, @Nullable Set<String> authorizedMembers, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline, List<DatasetExploreSettings.DatasetChart> charts) throws InterruptedException, IOException {
        int index = 0;
        for (DatasetExploreSettings.DatasetChart chart : charts) {
            indexChart(chart.def, project, ds.name, ds.getId(), ds.getTaggableType(), ds.name, authorizedMembers, parentTimeline, index++);
        }
    }

    /**
     * Analysis charts are keyed by analysis id and position. No member set is passed, so each
     * chart computes members from the analysis type and id. The dataset field is the analysis's
     * input dataset.
     */
    private void indexCharts(SerializedProject project, AnalysisCoreParams.AnalysisListItem analysis, List<AnalysisCoreParams.AnalysisChart> analysisChartList, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline) throws InterruptedException, IOException {
        int index = 0;
        for (AnalysisCoreParams.AnalysisChart chart : analysisChartList) {
            indexChart(chart.def, project, analysis.name, analysis.id, analysis.getTaggableType(), analysis.inputDatasetSmartName, null, parentTimeline, index++);
        }
    }

    /**
     * Collects searchable code or expressions from the recipe. Code recipes use the payload as is.
     * Prepare recipes use their script steps. Visual recipes, matched by type string, use filters,
     * computed columns and custom expressions. Other types contribute nothing. Inputs and outputs
     * are stored as JSON with their roles.
     */
    private void indexRecipe(SerializedRecipe recipe, SerializedProject project, String payload) {
        if(ignoredProjects.contains(project.projectKey)) return;
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(recipe, project);
            List<String> listCodeScripts = new ArrayList<>();
            if(recipe.getTypedParams() instanceof CodeRecipeParams) {
                if(StringUtils.isNotBlank(payload)) listCodeScripts.add(payload);
            } else if(recipe.getTypedParams() instanceof ShakerRecipeParams) {
                // Prepare payloads are parsed as a shaker script. Processor steps and grouped
                // steps are read one level deep.
                SerializedShakerScript params = JSON.parse(payload, SerializedShakerScript.class);
                listCodeScripts.addAll(getScriptStepsCodeExpressions(params.steps));
            } else if(recipe.type.equals("grouping")) {
                GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
                listCodeScripts.addAll(getCustomExpressionsForGroupingRecipe(params.values));
            } else if(recipe.type.equals("topn")) {
                TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("pivot")) {
                PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("vstack")) {
                VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
                // Each stacked input has its own pre-filter, and the post-filter applies once.
                for (VStackRecipePayloadParams.InputDesc vInput: params.virtualInputs) {
                    listCodeScripts.addAll(getFilterExpressions(vInput.preFilter));
                }
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
            } else if(recipe.type.equals("window")) {
                WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
                listCodeScripts.addAll(getCustomExpressionsForWindowRecipe(params.values));
            } else if(recipe.type.equals("split")) {
                SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
                // Each split filter adds its own expression, besides the pre-filter and the
                // computed columns.
                for (SplitRecipePayloadParams.FilterSplitDesc filterSplit : params.filterSplits) {
                    listCodeScripts.addAll(getFilterExpressions(filterSplit.filter));
                }
            } else if(recipe.type.equals("sort")) {
                SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("join")) {
                JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
                // Join and geojoin read each virtual input's pre-filter and computed columns.
                // Geojoin adds no top-level computed columns.
                for (JoinInputDescBase virtualInput : params.virtualInputs) {
                    listCodeScripts.addAll(getFilterExpressions(virtualInput.preFilter));
                    listCodeScripts.addAll(getComputedColumnsExpressions(virtualInput.computedColumns));
                }
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("geojoin")) {
                GeoJoinRecipePayloadParams params = JSON.parse(payload, GeoJoinRecipePayloadParams.class);
                for (JoinInputDescBase virtualInput : params.virtualInputs) {
                    listCodeScripts.addAll(getFilterExpressions(virtualInput.preFilter));
                    listCodeScripts.addAll(getComputedColumnsExpressions(virtualInput.computedColumns));
                }
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
            }
            // The code field is added only when something was found, so recipes without
            // expressions have no code field.
            if(!listCodeScripts.isEmpty()) doc.addStrings("code", listCodeScripts);
            JsonArray jsonInputs = new JsonArray();
            for (Map.Entry<String, SerializedRecipe.InputRole> role : recipe.getInputsUnsafe().entrySet()) {
                for (SerializedRecipe.RecipeInput recipeInput : role.getValue().items) {
                    JsonObject jsonInputElement = new JsonObject();
                    jsonInputElement.addProperty("role", role.getKey());
                    jsonInputElement.addProperty("name", recipeInput.ref);
                    try {
                        // An input type that cannot be resolved is logged as a warning, and the
                        // element keeps only its role and name.
                        FlowComputable flowComputable = computableFromRefService.get(recipe.getProjectKey(), recipeInput.ref);
                        jsonInputElement.addProperty("type", flowComputable.getType().name());
                    } catch(Exception e) {
                        logger.warnV("Unable to find a recipe input type for computable %s: %s", recipeInput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }
                    jsonInputs.add(jsonInputElement);
                }
            }
            doc.addJson("inputs", gson.toJson(jsonInputs));
            JsonArray jsonOutputs = new JsonArray();
            for (Map.Entry<String, SerializedRecipe.OutputRole> role : recipe.getOutputsUnsafe().entrySet()) {
                for (SerializedRecipe.RecipeOutput recipeOutput : role.getValue().items) {
                    String name = recipeOutput.ref;
                    String type = null;
                    String id = null;
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(recipe.getProjectKey(), recipeOutput.ref);
                        type = flowComputable.getType().name();
                        // For evaluation-store outputs, the raw ref is replaced by the store's
                        // name and its id is added, so the output shows a readable name.
                        if (flowComputable instanceof FlowModelEvaluationStore flowComputableMES) {
                            name = flowComputableMES.getModelEvaluationStore().name;
                            id = flowComputableMES.getModelEvaluationStore().id;
                        }
                    } catch(Exception e) {
                        logger.warnV("Unable to find a recipe output type for computable %s: %s", recipeOutput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }
                    JsonObject jsonOutputElement = new JsonObject();
                    jsonOutputElement.addProperty("role", role.getKey());
                    jsonOutputElement.addProperty("name", name);
                    if (type != null) jsonOutputElement.addProperty("type", type);
                    if (id != null) jsonOutputElement.addProperty("id", id);
                    jsonOutputs.add(jsonOutputElement);
                }
            }
            doc.addJson("outputs", gson.toJson(jsonOutputs));
            addSubtypeData(doc, IndexableType.RECIPE, recipe.getType());
            finishIndexingTaggableObject(recipe, project, doc);

        } catch (Exception e) {
            logger.error("Failed to index recipe " + recipe.getFullId(), e);
        }

    }

    /**
     * Walks top-level steps and the steps inside groups, and gathers each processor's expressions
     * in step order.
     */
    private List<String> getScriptStepsCodeExpressions(List<ScriptStep> scriptStepList) {
        List<String> codeExpressions = new ArrayList<>();
        for (ScriptStep step : scriptStepList) {
            if (step instanceof GroupScriptStep groupScriptStep) {
                for (ProcessorScriptStep processorScriptStep : groupScriptStep.steps) {
                    codeExpressions.addAll(getProcessorScriptStepCodeExpressions(processorScriptStep));
                }
            } else if (step instanceof ProcessorScriptStep processorScriptStep) {
                codeExpressions.addAll(getProcessorScriptStepCodeExpressions(processorScriptStep));
            }
        }
        return codeExpressions;
    }

    /**
     * The parameter class picks the field: formula expression, GREL expression, Python source,
     * grok pattern, or the formulas of every visual-if action. Blank values are dropped.
     */
    private List<String> getProcessorScriptStepCodeExpressions(ProcessorScriptStep processorScriptStep) {
        List<String> codeExpressions = new ArrayList<>();
        if (processorScriptStep.params instanceof FilterAndFlagOnCustomFormulaResult.Parameter) {
            String expression = ((FilterAndFlagOnCustomFormulaResult.Parameter) processorScriptStep.params).expression;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof CreateColumnWithGREL.Parameter) {
            String expression = ((CreateColumnWithGREL.Parameter) processorScriptStep.params).expression;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof PythonParameter) {
            String expression = ((PythonParameter) processorScriptStep.params).pythonSourceCode;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof GrokProcessor.Parameter) {
            String expression = ((GrokProcessor.Parameter) processorScriptStep.params).grokPattern;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if (processorScriptStep.params instanceof VisualIfRule.Parameter) {
            VisualIfDesc visualIfDesc = ((VisualIfRule.Parameter) processorScriptStep.params).visualIfDesc;
            for (VisualIfDesc.Action action : visualIfDesc.ifThen.actions) {
                addValueInListIfNotBlank(action.formula, codeExpressions);
            }
            // Flattens the actions of every else-if branch, in order, before reading their
            // formulas.
            for (VisualIfDesc.Action action: visualIfDesc.elseIfThens.stream().map(e -> e.actions).flatMap(Collection::stream).toList()) {
                addValueInListIfNotBlank(action.formula, codeExpressions);
            }
            for (VisualIfDesc.Action action : visualIfDesc.elseActions) {
                addValueInListIfNotBlank(action.formula, codeExpressions);
            }
        }
        return codeExpressions;
    }

    /**
     * Returns the filter's raw expression as a one-element list, or an empty list when it is
     * blank. Package-private, unlike the other helpers.
     */
    List<String> getFilterExpressions(FilterDesc filterDesc) {
        String preFilterExpression = FilterDescUtils.getRawExpression(filterDesc);
        if(org.apache.commons.lang.StringUtils.isNotBlank(preFilterExpression)) {
            return Arrays.asList(preFilterExpression);
        }
        return new ArrayList<>();
    }

    /**
     * Custom expressions of grouping values. A null list yields an empty list.
     */
    private List<String> getCustomExpressionsForGroupingRecipe(List<GroupingRecipePayloadParams.GroupingValue> groupingValues) {
        List<String> listCustomExpressions = new ArrayList<>();
        if(groupingValues != null) {
            for (GroupingRecipePayloadParams.GroupingValue colValue: groupingValues) {
                addValueInListIfNotBlank(colValue.customExpr, listCustomExpressions);
            }
        }
        return listCustomExpressions;
    }

    /**
     * Custom expressions of window values. A null list yields an empty list.
     */
    private List<String> getCustomExpressionsForWindowRecipe(List<WindowRecipePayloadParams.WindowValue> windowValues) {
        List<String> listCustomExpressions = new ArrayList<>();
        if(windowValues != null) {
            for (WindowRecipePayloadParams.WindowValue colValue: windowValues) {
                addValueInListIfNotBlank(colValue.customExpr, listCustomExpressions);
            }
        }
        return listCustomExpressions;
    }

    /**
     * Expressions of computed columns. A null list and blank expressions are skipped.
     */
    private List<String> getComputedColumnsExpressions(List<ComputedColumn> computedColumns) {
        List<String> listComputedColExpr = new ArrayList<>();
        if(computedColumns != null) {
            for (ComputedColumn computedCol: computedColumns) {
                addValueInListIfNotBlank(computedCol.expr, listComputedColExpr);

            }
        }
        return listComputedColExpr;
    }

    private static void addValueInListIfNotBlank(String newValue, List<String> list) {
        if(StringUtils.isNotBlank(newValue)) list.add(newValue);
    }

    /**
     * Adds the language, analyzed dataset and associated recipe. The "type" field gets "python" or
     * "r" for those two languages, and any other language verbatim.
     */
    private void indexJupyterNotebook(JupyterUtils.JupyterNotebookListEntry notebook, SerializedProject project) {
        try{
            LuceneDocBuilder doc = startIndexingTaggableObject(notebook, project);
            doc.addString("language", notebook.language);
            doc.addString("dataset", notebook.analyzedDataset);
            doc.addString("recipe", notebook.associatedRecipe);
            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.JUPYTER_NOTEBOOK.toString());
            if("Python".equals(notebook.language)){
                doc.appendString("type", "python");
            } else if("R".equals(notebook.language)){
                doc.appendString("type", "r");
            } else {
                doc.appendString("type", notebook.language);
            }
            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Jupyter notebook " + notebook.getFullId(), e);
        }
    }

    /**
     * Collections have no project, so the document is built directly, without the common object
     * fields, timeline or discussions. The key comes from the collection's ref.
     */
    private void indexDataCollection(DataCollection dataCollection, TaggableObjectsService.TaggableObjectRef tor) {
        try {
            String objectKey = InternalDataCatalogHelper.objectKey(tor);
            LuceneDocBuilder doc = LuceneDocBuilder.from(IndexableType.DATA_COLLECTION.index(), internalLuceneMappingsAnalyzer, objectKey);

            doc.addString("name", dataCollection.displayName);
            doc.addString("description", dataCollection.description);
            doc.addStrings("tag", dataCollection.tags);
            doc.addString("id", dataCollection.id);
            doc.addStrings("authorized_members", getDataCollectionAuthorizedMembers(dataCollection));

            pushToIndex(doc, this.internalIndexManager);
        } catch (Exception e) {
            logger.error("Failed to index Data Collection " + dataCollection.getId(), e);
        }
    }

    /**
     * Every permission item contributes its group as "g:" and its user as "u:", regardless of the
     * rights the item grants.
     */
    private Set<String> getDataCollectionAuthorizedMembers(DataCollection dataCollection) {
        Set<String> authorizedMembers = new HashSet<>();
        for (BasePermissions.PermissionItem permissionItem: dataCollection.permissions) {
            if (permissionItem.group != null) authorizedMembers.add("g:" + permissionItem.group);
            if (permissionItem.user != null) authorizedMembers.add("u:" + permissionItem.user);
        }
        return authorizedMembers;
    }

    /**
     * SQL notebooks have the fixed language "SQL" and the SQL notebook subtype.
     */
    private void indexSQLNotebook(SQLNotebook notebook, SerializedProject project) {
        try{
            LuceneDocBuilder doc = startIndexingTaggableObject(notebook, project);
            doc.addString("language", "SQL");
            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.SQL_NOTEBOOK.toString());
            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index SQL notebook " + notebook.getFullId(), e);
        }
    }

    /**
     * Search notebooks have the language "ES_QUERY_STRING" and the search notebook subtype.
     */
    private void indexSearchNotebook(SearchNotebook notebook, SerializedProject project) {
        try{
            LuceneDocBuilder doc = startIndexingTaggableObject(notebook, project);
            doc.addString("language", "ES_QUERY_STRING");
            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.SEARCH_NOTEBOOK.toString());
            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Search notebook " + notebook.getFullId(), e);
        }
    }

    /**
     * Routes by indexable type: GenAI models and agents get their own document layouts, and every
     * other model uses indexModel.
     */
    private void indexSavedModel(SavedModel sm, SerializedProject project) {
        switch (sm.getIndexableType()) {
            case GEN_AI_MODEL:
                indexGenAiModel(sm, project);
                break;
            case AGENT:
                indexAgent(sm, project);
                break;
            default:
                indexModel(sm, project);
        }
    }

    /**
     * Classic models carry a subtype, exposure, quick sharing and model-specific fields.
     */
    private void indexModel(SavedModel sm, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);
            addSubtypeData(doc, IndexableType.SAVED_MODEL, sm.getType().toString());
            indexElementExpositions(sm, project, doc);
            indexQuickShareableElement(sm, doc);
            indexSMSpecifics(sm, doc);
            finishIndexingTaggableObject(sm, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index saved model " + sm.getFullId(), e);
        }
    }

    /**
     * GenAI models use the handling type as type_raw and skip addSubtypeData, so they get no
     * synonyms.
     */
    private void indexGenAiModel(SavedModel sm, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);
            doc.addString("type_raw", String.valueOf(sm.savedModelType.savedModelHandlingType));
            indexElementExpositions(sm, project, doc);
            indexQuickShareableElement(sm, doc);
            finishIndexingTaggableObject(sm, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Gen AI model " + sm.getFullId(), e);
        }
    }


	private void indexAgent(SavedModel sm, SerializedProject project) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);

			// we will index depending on whether it's plugin based
			if (sm.savedModelType.isPluginAgent()) {
				// Plugin agents show their plugin label when one can be resolved. Other agents
				// show the handling type.
				doc.addString("type_raw", getAgentPluginLabel(sm));
			} else {
				doc.addString("type_raw", String.valueOf(sm.savedModelType.savedModelHandlingType));
			}

			// The handling type always goes into "type", whatever type_raw became.
			doc.addString("type", String.valueOf(sm.savedModelType.savedModelHandlingType));

			indexElementExpositions(sm, project, doc);
			indexQuickShareableElement(sm, doc);
			finishIndexingTaggableObject(sm, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index agent " + sm.getFullId(), e);
		}
	}

	/**
	 * Returns the prefixed plugin label only when the model has exactly one inline version, whose
	 * plugin agent type is registered and has a non-empty label. Otherwise it returns the handling
	 * type. For example, two inline versions always give the handling type.
	 */
	private String getAgentPluginLabel(SavedModel sm) {
		// use the registered plugin label when the single version is a known plugin agent type,
		// otherwise default on just the handling type
		if (sm.inlineVersions.size() == 1) {
			String pluginAgentType = sm.inlineVersions.get(0).pluginAgentType;
			if (AgentTypesRegistry.hasParamsClass(pluginAgentType)) {
				DkuComponentMetadataWithCategory pluginMeta = AgentTypesRegistry.getMeta(pluginAgentType).getAgentDesc().meta;
				String pluginLabel = pluginMeta.label;
				if (pluginLabel != null && !pluginLabel.isEmpty()) {
					return PLUGIN_AGENT_LABEL_PREFIX + pluginLabel;
				}
			}
		}

		return String.valueOf(sm.savedModelType.savedModelHandlingType);
	}

	/**
	 * Stores get their subtype, exposure and quick-sharing fields.
	 */
	private void indexModelEvaluationStore(ModelEvaluationStore mes, SerializedProject project) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(mes, project);
			addSubtypeData(doc, IndexableType.MODEL_EVALUATION_STORE, mes.getSubtype());
			indexElementExpositions(mes, project, doc);
			indexQuickShareableElement(mes, doc);
			finishIndexingTaggableObject(mes, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index model evaluation store " + mes.getFullId(), e);
		}
	}

	private void indexAgentTool(AgentTool agentTool, SerializedProject project) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(agentTool, project);
			// The tool type is stored as type_raw only. There is no synonym expansion.
			doc.addString("type_raw", String.valueOf(agentTool.type));
			finishIndexingTaggableObject(agentTool, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index agent tool " + agentTool.getFullId(), e);
		}
	}

	private void indexSemanticModel(SemanticModel sm, SerializedProject project) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);
			finishIndexingTaggableObject(sm, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index semantic model " + sm.getFullId(), e);
		}
	}

	private void indexLambdaService(LambdaService lambdaService, SerializedProject project) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(lambdaService, project);
			// Badge enum names are stored as a set.
			doc.addStrings("typeBadges", lambdaService.typeBadges.list().stream().map(Enum::name).collect(Collectors.toSet()));
			finishIndexingTaggableObject(lambdaService, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index lambda service " + lambdaService.getFullId(), e);
		}
	}

	private void indexManagedFolder(ManagedFolder mf, SerializedProject project) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(mf, project);
			doc.addBoolean("partitioned", mf.isPartitioned());
			// Partitioning JSON is written only for partitioned folders with at least one
			// dimension.
			if (mf.isPartitioned() && !mf.partitioning.getDimensionNames().isEmpty()) {
				JsonArray jsonPartitioning = new JsonArray();
				for (String dimensionName : mf.partitioning.getDimensionNames()) {
					Dimension dimension = mf.partitioning.getDimension(dimensionName);
					final JsonObject jsonPartitioningElement = new JsonObject();
					jsonPartitioningElement.addProperty("name", dimension.getName());
					jsonPartitioningElement.addProperty("type", dimension.getType());
					jsonPartitioning.add(jsonPartitioningElement);
				}
				doc.addJson("partitioning", gson.toJson(jsonPartitioning));
			}
			indexElementExpositions(mf, project, doc);
			indexQuickShareableElement(mf, doc);
			finishIndexingTaggableObject(mf, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index managed folder " + mf.getFullId(), e);
		}
	}

	private void indexScenario(Scenario sc, SerializedProject project) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(sc, project);
			finishIndexingTaggableObject(sc, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index scenario " + sc.getFullId(), e);
		}
	}

	/**
	 * The payload becomes the searchable "text" field. Attachments are stored as JSON and as flat
	 * fields. Object attachments record project, type, id and display name. File attachments
	 * record display name, size (0 when missing) and MIME type.
	 */
	private void indexArticle(Article article, SerializedProject project, String payload) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(article, project);
			doc.addString("text", payload);
			if (article.attachments != null) {
				JsonArray jsonAttachments = new JsonArray();
				for (Article.ArticleAttachment attachment : article.attachments) {
					if (attachment.attachmentType == Article.ArticleAttachmentType.DSS_OBJECT) {
						// Resolved relative to the article's project, so an attachment in another
						// project keeps that project's key.
						AnyLoc loc = AnyLoc.resolveSmart(project.projectKey, attachment.smartId).resolved();
						// Enrichment runs before details are read, and the display name comes from
						// details.
						enrichmentService.enrich(attachment, project.projectKey);
						final JsonObject jsonAttachmentElement = new JsonObject();
						jsonAttachmentElement.addProperty("projectKey", loc.getProjectKey());
						jsonAttachmentElement.addProperty("type", attachment.taggableType.name());
						jsonAttachmentElement.addProperty("id", loc.getId());
						jsonAttachmentElement.addProperty("displayName", attachment.details.has("objectDisplayName") ? attachment.details.get("objectDisplayName").getAsString() : "");
						jsonAttachments.add(jsonAttachmentElement);
						doc.appendString("attachments.projectKey", loc.getProjectKey());
						doc.appendString("attachments.type", attachment.taggableType.name());
						if (attachment.details.has("objectDisplayName")) {
							doc.appendString("attachments.displayName", attachment.details.get("objectDisplayName").getAsString());
						}
					} else if (attachment.attachmentType == Article.ArticleAttachmentType.FILE) {
						final JsonObject jsonAttachmentElement = new JsonObject();
						jsonAttachmentElement.addProperty("displayName", attachment.details.has("objectDisplayName") ? attachment.details.get("objectDisplayName").getAsString() : "");
						jsonAttachmentElement.addProperty("size", attachment.details.has("size") ? attachment.details.get("size").getAsLong() : 0L);
						if (attachment.details.has("mimeType")) {
							jsonAttachmentElement.addProperty("mimeType", attachment.details.get("mimeType").getAsString());
						}
						jsonAttachments.add(jsonAttachmentElement);
						if (attachment.details.has("objectDisplayName")) {
							doc.appendString("attachments.displayName", attachment.details.get("objectDisplayName").getAsString());
						}
						if (attachment.details.has("mimeType")) {
							doc.appendString("attachments.mimeType", attachment.details.get("mimeType").getAsString());
						}
					}
				}
				doc.addJson("attachments", gson.toJson(jsonAttachments));
			}
			finishIndexingTaggableObject(article, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index article " + article.getFullId(), e);
		}
	}

	/**
	 * Analyses start from their list item, so the counts come from the head. Each ML task is
	 * stored in JSON with name, id, type and backend. Charts are re-indexed before the analysis
	 * document is pushed.
	 */
	private void indexAnalysis(AnalysisCoreParams.AnalysisListItem analysis, AnalysisCoreParams acp, SerializedProject project) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableListItem(analysis, acp, project);
			doc.addString("dataset", analysis.inputDatasetSmartName);
			doc.addInt("numCharts", analysis.nbCharts);
			doc.addInt("numMLTasks", analysis.nbMLTasks);
			doc.addInt("numSteps", analysis.nbSteps);
			JsonArray jsonMlTasks = new JsonArray();
			if (analysis.mlTasks != null) {
				for (AnalysisCRUDService.MLTaskHead mlTask : analysis.mlTasks) {
					final JsonObject jsonMlTaskElement = new JsonObject();
					jsonMlTaskElement.addProperty("name", mlTask.name);
					jsonMlTaskElement.addProperty("id", mlTask.mlTaskId);
					// Prediction tasks show their prediction type when it is set. All other tasks
					// show the task type.
					if (mlTask.taskType == MLTask.MLTaskType.PREDICTION && mlTask.predictionType != null) {
						jsonMlTaskElement.addProperty("type", mlTask.predictionType.toString());
					} else {
						jsonMlTaskElement.addProperty("type", mlTask.taskType.toString());
					}
					if (mlTask.backendType != null) {
						jsonMlTaskElement.addProperty("backendType", mlTask.backendType.toString());
					}
					jsonMlTasks.add(jsonMlTaskElement);
				}
			}
			doc.addJson("mlTasks", gson.toJson(jsonMlTasks));

			indexCharts(project, analysis, acp.charts, getTimeline(acp,project));
			finishIndexingTaggableObject(acp, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index analysis " + acp.getFullId(), e);
		}
	}

	/**
	 * Insights carry owner, listed flag, type and dashboard readers. Null reader sets are computed
	 * from the project.
	 */
	private void indexInsight(Insight insight, SerializedProject project, @Nullable Set<String> authorizedMembers, @Nullable Set<String> dashboardReaderGroups, @Nullable Set<String> dashboardReaderUsers) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(insight, project, authorizedMembers);
			doc.addString("owner", insight.owner);
			doc.addBoolean("listed", insight.listed);
			doc.addString("type_raw", insight.type);
			doc.addStrings("authorized_dashboard_groups", dashboardReaderGroups != null ? dashboardReaderGroups : getDashboardReaderGroups(project));
			doc.addStrings("authorized_dashboard_users", dashboardReaderUsers != null ? dashboardReaderUsers : getDashboardReaderUsers(project));

			finishIndexingTaggableObject(insight, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index insight " + insight.getFullId(), e);
		}
	}

	/**
	 * Writes one chart document. An empty chart is skipped. Its id is the owner id plus "_" plus
	 * the position, for example ds_2. The owner's type, name and id are stored, and users come
	 * from the owner's timeline when one is given.
	 */
	private void indexChart(ChartDef def, SerializedProject project, String objectOwnerName, String objectOwnerId, ITaggingService.TaggableType objectOwnerType, String datasetName, @Nullable Set<String> authorizedMembers, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline, int index) throws IOException, InterruptedException {
		if (def.isNewChartEmpty()) {
			return;
		}
		String docType = IndexableType.CHART.index();
		String objectId =  objectOwnerId + "_" + index;
		// "CHART" is passed as the type part of the key, and the null workspace keeps keys
		// project-scoped.
		String objectKey = InternalDataCatalogHelper.objectKey(project.projectKey, "CHART", objectId, null);

		final LuceneDocBuilder doc = LuceneDocBuilder.from(docType, internalLuceneMappingsAnalyzer, objectKey);
		doc.addString("projectKey", project.projectKey);
		doc.addString("projectName", project.name);
		doc.addString("name", def.name);
		doc.addString("dataset", datasetName);
		doc.addInt("index", index);
		doc.addString("objectType", objectOwnerType.name().toLowerCase());
		doc.addString("objectName", objectOwnerName);
		doc.addString("objectId", objectOwnerId);
		doc.addString("type_raw", def.getChartDisplayName());

		if (parentTimeline != null) {
			indexUserFromTimeline(doc, parentTimeline);
		}
		addAuthorizedMembersData(doc, project, null, objectOwnerType,  objectOwnerId, authorizedMembers);

		pushToIndex(doc, internalIndexManager);
	}

	private void indexDashboard(Dashboard dashboard, SerializedProject project, @Nullable Set<String> authorizedMembers, @Nullable Set<String> dashboardReaderGroups, @Nullable Set<String> dashboardReaderUsers) {
		try {
			// the dashboard's own listed flag only counts for projects with legacy permissions
			boolean listed = project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY ? dashboard.listed : false;
			// The listed flag is false for any project not on legacy permissions.
			LuceneDocBuilder doc = startIndexingTaggableObject(dashboard, project, authorizedMembers);
			doc.addString("owner", dashboard.owner);
			doc.addBoolean("listed", listed);
			doc.addInt("numPages", dashboard.pages.size());
			int numTiles = 0;
			// Tiles are counted across all pages, but the miniature is built only from the first
			// page's grid.
			for (DashboardPage page : dashboard.pages) {
				numTiles += page.getFlattenedTileList().size();
			}
			List<Tile.Box> miniatureBoxes = new ArrayList<>();
			List<String> insightTypes = new ArrayList<>();
			for (Tile tile : dashboard.pages.get(0).grid.tiles) {
				miniatureBoxes.add(tile.box);
				if (tile.insightType!=null) {
					insightTypes.add(tile.insightType);
				}
			}
			doc.addInt("numTiles", numTiles);
			Gson gson = new Gson();
			// The JSON is assembled by hand, so the field holds {"boxes": [...], "insightTypes":
			// [...]}. It is added as a string, not through addJson.
			doc.addString("miniatureBoxes", "{\"boxes\": " + gson.toJson(miniatureBoxes) + ", \"insightTypes\": " + gson.toJson(insightTypes) + "}");
			doc.addStrings("authorized_dashboard_groups", dashboardReaderGroups != null ? dashboardReaderGroups : getDashboardReaderGroups(project));
			doc.addStrings("authorized_dashboard_users", dashboardReaderUsers != null ? dashboardReaderUsers : getDashboardReaderUsers(project));
			finishIndexingTaggableObject(dashboard, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index dashboard " + dashboard.getFullId(), e);
		}
	}

	/**
	 * Reports carry only the common fields.
	 */
	private void indexReport(Report report, SerializedProject project) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(report, project);
			finishIndexingTaggableObject(report, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index report " + report.getFullId(), e);
		}
	}

	private void indexWebApp(WebApp webApp, SerializedProject project) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(webApp, project);
			// The web app type is indexed as a subtype, with synonyms.
			addSubtypeData(doc, IndexableType.WEB_APP, webApp.type);
			finishIndexingTaggableObject(webApp, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index web app " + webApp.getFullId(), e);
		}
	}

	private void indexCodeStudioObject(CodeStudioObject codeStudioObject, SerializedProject project) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(codeStudioObject, project);
			finishIndexingTaggableObject(codeStudioObject, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index code studio " + codeStudioObject.getFullId(), e);
		}
	}

	/**
	 * Writes one column document to the column index, keyed by project, dataset and column name.
	 * It carries the dataset's members, timeline, tags and quick-share flag, and is added straight
	 * to the column index manager without the id check in pushToIndex.
	 */
	private void indexColumn(SchemaColumn column, SerializedProject project, SerializedDataset dataset, InternalDataCatalogService.TimelineDigest timeline, boolean isQuicklyShareable) {
		if (!INDEX_COLUMNS) {
			return;
		}

		String objectKey = InternalDataCatalogHelper.objectKey(dataset.projectKey, dataset.name, column.getName(), null);
		try {
			String type = IndexableType.COLUMN.index();
			LuceneDocBuilder mainDocument = LuceneDocBuilder.from(type, columnLuceneMappingsAnalyzer, objectKey);

			Set<String> authorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DATASET, dataset.name);
			addAuthorizedMembersDataColumns(mainDocument, project, ITaggingService.TaggableType.DATASET, dataset.getId(), authorizedMembers);
			addEditionDataFromTimelineColumns(mainDocument, timeline, type);

			mainDocument.addString("name", column.getName());
			mainDocument.addString("storedAs", column.getType().toString());
			mainDocument.addString("dataset", dataset.name);
			mainDocument.addBoolean("fromFeatureGroup", dataset.featureGroup);
			mainDocument.addString("description", column.comment);
			mainDocument.addString("shortDesc", dataset.shortDesc);
			mainDocument.addString("meaning", column.getMeaning());
			mainDocument.addString("projectKey", project.projectKey);
			mainDocument.addString("projectName", project.name);
			mainDocument.addStrings("tag", dataset.tags);
			mainDocument.addBoolean("isQuicklyShareable", isQuicklyShareable);
			mainDocument.addString("type", column.getTypeString());
			mainDocument.addString("type_raw", column.getTypeString());

			columnIndexManager.addDocument(mainDocument);
		} catch (Exception e) {
			logger.error("Failed to index column " + objectKey, e);
		}
	}

	/**
	 * Writes a meaning document to the column index. The meaning id serves as the document id,
	 * which handleMeaningChange relies on for deletes. Entries and mappings are stored as JSON
	 * only when present.
	 */
	private void indexMeaning(UserDefinedMeaning meaning) {
		try {
			String type = IndexableType.MEANING.index();
			final LuceneDocBuilder doc = LuceneDocBuilder.from(type, columnLuceneMappingsAnalyzer, meaning.id);

			// the id is also the doc id, but is kept as its own field
			doc.addString("id", meaning.id);

			doc.addString("udm_type", meaning.type.name());
			doc.addString("description", meaning.description);
			doc.addString("label", meaning.label);
			doc.addString("pattern", meaning.pattern);

			if (meaning.entries != null) {
				JsonArray jsonEntries = new JsonArray();
				for (UserDefinedMeaning.Entry entry : meaning.entries) {
					final JsonObject jsonEntryElement = new JsonObject();
					jsonEntryElement.addProperty("value", entry.value);
					jsonEntryElement.addProperty("color", entry.color);
					jsonEntries.add(jsonEntryElement);
				}
				doc.addJson("entries", gson.toJson(jsonEntries));
			}
			if (meaning.mappings != null) {
				JsonArray jsonMappings = new JsonArray();
				for (UserDefinedMeaning.Mapping mapping : meaning.mappings) {
					final JsonObject jsonMappingsElement = new JsonObject();
					jsonMappingsElement.addProperty("from", mapping.from);

					JsonObject jsonMappingsToElement = new JsonObject();
					jsonMappingsToElement.addProperty("value", mapping.to.value);
					jsonMappingsToElement.addProperty("color", mapping.to.color);
					// Each mapping stores its source value under "from" and its target value and
					// color under a nested "to" object.
					jsonMappingsElement.add("to", jsonMappingsToElement);
					jsonMappings.add(jsonMappingsElement);
				}
				doc.addJson("mappings", gson.toJson(jsonMappings));
			}

			columnIndexManager.addDocument(doc);
		} catch (Exception e) {
			logger.error("Failed to index meaning " + meaning.id, e);
		}
	}

    /**
     * Per-event memory of timeline and discussion data. A null map means not filled.
     * fillForAllObjects loads everything for a full index, fillForObject loads one object, and
     * clear resets all three maps.
     */
    private class IndexationCache {
        Map<TaggableObjectsService.TaggableObjectRef, HeadWithVersioningInfo> creationAndUpdateInfoCache;
        Map<TaggableObjectsService.TaggableObjectRef, Collection<String>> contributorsCache;
        Map<TaggableObjectsService.TaggableObjectRef, List<Discussion>> discussionsCache;

        /**
         * Three bulk reads for the listed projects: creation and update heads, contributors, and
         * all discussions. They are timed separately.
         */
        void fillForAllObjects(Collection<SerializedProject> projects) throws Exception {
            List<String> projectKeys = new ArrayList<>(projects.size());
            for (SerializedProject project : projects) {
                projectKeys.add(project.projectKey);
            }
            logger.info("Reading timeline data");
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexAll.timelineRequests")) {
                this.creationAndUpdateInfoCache = timelinesService.getCreationAndUpdateInfoForAllObjects(projectKeys);
                this.contributorsCache = timelinesService.getContributorsForAllObjects(projectKeys);
            }
            logger.info("Reading discussions data");
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexAll.discussionsRequests")) {
                this.discussionsCache = discussionsService.getAllDiscussions();
            }
        }

        /**
         * Returns a copy, so callers can modify the list without touching the cache. Missing data
         * gives an empty list.
         */
        List<Discussion> getDiscussions(TaggableObjectsService.TaggableObjectRef tor) {
            List<Discussion> discussions;
            if (discussionsCache == null) {
                discussions = Lists.newArrayList();
            } else if (discussionsCache.get(tor) != null) {
                discussions = Lists.newArrayList(discussionsCache.get(tor));
            } else {
                discussions = Lists.newArrayList();
            }
            return discussions;
        }

        /**
         * Also returns a copy. An unfilled cache logs a warning and returns an empty list, so the
         * result is never null.
         */
        List<String> getContributors(TaggableObjectsService.TaggableObjectRef tor) {
            List<String> contributors;
            if (contributorsCache == null) {
                logger.warn("Cache not initialized");
                contributors = Lists.newArrayList();
            } else if (contributorsCache.get(tor) != null) {
                contributors = Lists.newArrayList(contributorsCache.get(tor));
            } else {
                contributors = new ArrayList<>();
            }
            return contributors;
        }

        /**
         * Returns the cached head, or null when the cache is unfilled or has no entry for the ref.
         */
        HeadWithVersioningInfo getCreationAndUpdateInfo(TaggableObjectsService.TaggableObjectRef tor) {
            HeadWithVersioningInfo head;
            if (creationAndUpdateInfoCache != null && creationAndUpdateInfoCache.containsKey(tor)) {
                head = creationAndUpdateInfoCache.get(tor);
            } else {
                head = null;
            }
            return head;
        }

        /**
         * Replaces the discussion and contributor maps with maps holding only this ref. Workspace
         * refs get discussions only. Their contributor map stays empty, and the creation map is
         * left as it was, which is null after clear.
         */
        void fillForObject(TaggableObjectsService.TaggableObjectRef tor) throws Exception {
            discussionsCache = new HashMap<>();
            discussionsCache.put(tor, discussionsService.getForObject(tor));
            contributorsCache = new HashMap<>();
            if (StringUtils.isBlank(tor.workspaceKey)) {
                contributorsCache.put(tor, timelinesService.getContributorsForObject(tor));
            }
            if (StringUtils.isBlank(tor.workspaceKey)) {
                creationAndUpdateInfoCache = new HashMap<>();
                HeadWithVersioningInfo head = timelinesService.getCreationAndUpdateInfo(tor);
                // A null head is not stored, so getCreationAndUpdateInfo returns null and the
                // timeline fallback applies.
                if (head != null) {
                    creationAndUpdateInfoCache.put(tor, head);
                }
            }
        }

        void clear() {
            this.creationAndUpdateInfoCache = null;
            this.contributorsCache = null;
            this.discussionsCache = null;
        }

    }

    /**
     * Comparisons carry a subtype that separates model and GenAI comparisons.
     */
    private void indexModelComparison(ModelComparison modelComparison, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(modelComparison, project);
            addSubtypeData(doc, IndexableType.MODEL_COMPARISON, modelComparison.getSubtype());
            finishIndexingTaggableObject(modelComparison, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index model comparison " + modelComparison.getFullId(), e);
        }
    }

    /**
     * Worksheets record the input dataset of their data spec.
     */
    private void indexWorksheet(Worksheet worksheet, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(worksheet, project);
            doc.addString("dataset", worksheet.getDataSpec().inputDatasetSmartName);
            finishIndexingTaggableObject(worksheet, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index worksheet " + worksheet.getFullId(), e);
        }
    }

    private void indexZone(Zone zone, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(zone, project);
            finishIndexingTaggableObject(zone, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index zone " + zone.getFullId(), e);
        }
    }

    /**
     * Labeling tasks store their inputs and outputs as JSON with roles, as recipes do. Types that
     * cannot be resolved are logged and left out.
     */
    private void indexLabelingTask(LabelingTask task, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(task, project);

            JsonArray jsonInputs = new JsonArray();
            for (Map.Entry<String, LabelingTask.InputRole> role : task.inputs.entrySet()) {
                for (LabelingTask.LabelingTaskInput labelingTaskInput : role.getValue().items) {
                    JsonObject jsonInputElement = new JsonObject();
                    jsonInputElement.addProperty("role", role.getKey());
                    jsonInputElement.addProperty("name", labelingTaskInput.ref);
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(task.getProjectKey(), labelingTaskInput.ref);
                        jsonInputElement.addProperty("type", flowComputable.getType().name());
                    } catch (Exception e) {
                        logger.warnV("Unable to find a labeling task input type for computable %s: %s", new Object[]{labelingTaskInput.ref, ExceptionUtils.getMessageWithCauses(e)});
                    }
                    jsonInputs.add(jsonInputElement);
                }
            }
            doc.addJson("inputs", gson.toJson(jsonInputs));

            JsonArray jsonOutputs = new JsonArray();
            for (Map.Entry<String, LabelingTask.OutputRole> role : task.outputs.entrySet()) {
                for (LabelingTask.LabelingTaskOutput labelingTaskOutput : role.getValue().items) {
                    String name = labelingTaskOutput.ref;
                    String type = null;
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(task.getProjectKey(), labelingTaskOutput.ref);
                        type = flowComputable.getType().name();
                    } catch (Exception e) {
                        logger.warnV("Unable to find a labeling task output type for computable %s: %s", new Object[]{labelingTaskOutput.ref, ExceptionUtils.getMessageWithCauses(e)});
                    }
                    JsonObject jsonOutputElement = new JsonObject();
                    jsonOutputElement.addProperty("role", role.getKey());
                    jsonOutputElement.addProperty("name", name);
                    if (type != null) {
                        jsonOutputElement.addProperty("type", type);
                    }
                    jsonOutputs.add(jsonOutputElement);
                }
            }
            doc.addJson("outputs", gson.toJson(jsonOutputs));

            addSubtypeData(doc, IndexableType.LABELING_TASK, task.getSubtype());
            finishIndexingTaggableObject(task, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index labeling task " + task.getFullId());
        }
    }

    /**
     * Agent reviews carry only the common fields.
     */
    private void indexAgentReview(AgentReview agentReview, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(agentReview, project);
            finishIndexingTaggableObject(agentReview, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index agent review " + agentReview.getFullId());
        }
    }

    private void indexKnowledgeBank(RetrievableKnowledge knowledgeBank, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(knowledgeBank, project);
            finishIndexingTaggableObject(knowledgeBank, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index knowledge bank " + knowledgeBank.getFullId());
        }
    }

    private void indexPromptStudio(PromptStudio promptStudio, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(promptStudio, project);
            finishIndexingTaggableObject(promptStudio, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index prompt studio " + promptStudio.getFullId());
        }
    }

    /**
     * Counts the project's items without indexing them. Most counts are approximate counts from
     * the DAOs. Analyses and saved models are listed so that ML tasks and the model split can be
     * counted.
     */
    public InternalDataCatalogService.ProjectItemCounts getProjectItemCounts(SerializedProject project) throws Exception {
        InternalDataCatalogService.ProjectItemCounts counts = new InternalDataCatalogService.ProjectItemCounts();

        counts.numDatasets = datasetsDAO.approximateCount(project.projectKey);
        counts.numRecipes = recipesDAO.approximateCount(project.projectKey);
        counts.numNotebooks = jupyterService.approximateCount(project.projectKey) + sqlNotebooksDAO.approximateCount(project.projectKey) + searchNotebooksDAO.approximateCount(project.projectKey);
        counts.numInsights = insightsService.approximateCount(project.projectKey);
        counts.numDashboards = dashboardsService.approximateCount(project.projectKey);
        counts.numCodeStudios = codeStudioObjectsService.approximateCount(project.projectKey);
        counts.numWebApps = webAppsService.approximateCount(project.projectKey);
        counts.numReports = reportsService.approximateCount(project.projectKey);
        counts.numManagedFolders = managedFolderDAO.approximateCount(project.projectKey);
        counts.numScenarios = scenariosService.approximateCount(project.projectKey);
        counts.numWikiArticles = articlesDAO.approximateCount(project.projectKey);
        counts.numStatisticsWorksheets = worksheetsService.approximateCount(project.projectKey);
        counts.numFlowZones = zonesDAO.approximateCount(project.projectKey);
        counts.numLabelingTasks = labelingTasksDAO.approximateCount(project.projectKey);
        counts.numKnowledgeBanks = retrievableKnowledgeDAO.approximateCount(project.projectKey);
        counts.numPromptStudios = promptStudioDAO.approximateCount(project.projectKey);
        counts.numAgentReviews = agentReviewsDAO.approximateCount(project.projectKey);
        for (AnalysisCoreParams.AnalysisListItem analysisHead : analysisCRUDService.listHeadsUnsafe(project.projectKey, null)) {
            counts.numAnalyses++;
            counts.numModels += analysisHead.nbMLTasks;
        }
        for (SavedModel savedModel : savedModelsDAO.listUnsafe(project.projectKey)) {
            incrementModelsCount(savedModel, counts);
        }
        counts.numTasks = countTasks(project);

        return counts;
    }

    /**
     * Adds one to the count for the model's kind: GenAI models, agents, or all other saved models.
     */
    private void incrementModelsCount(SavedModel savedModel, InternalDataCatalogService.ProjectItemCounts counts) {
        switch (savedModel.getIndexableType()) {
            case GEN_AI_MODEL:
                counts.numGenAIModels++;
                break;
            case AGENT:
                counts.numAgents++;
                break;
            default:
                counts.numSavedModels++;
        }
    }

    /**
     * Counts unchecked items across all checklists. For example, one list with 3 items of which 1
     * is done, plus one with 2 undone, gives 4.
     */
    private int countTasks(SerializedProject project) {
        int numTasks = 0;
        for (Checklist checklist : project.checklists.checklists) {
            for (Checklist.ChecklistItem item : checklist.items) {
                if (!item.done) {
                    numTasks++;
                }
            }
        }
        return numTasks;
    }

    /**
     * Rejects documents with no id before adding them to the given index.
     */
    private void pushToIndex(LuceneDocBuilder doc, LuceneIndexManager indexManager) throws InterruptedException {
        Preconditions.checkArgument(doc.hasId(), "id not specified");
        indexManager.addDocument(doc);
    }

    /**
     * Removes an object's document, matching any of its possible indexable types, along with its
     * discussions. Datasets also lose their columns. Recipes and datasets trigger a debounced
     * project re-index for lineage. Datasets and analyses lose their charts. A null type or id is
     * logged and nothing is deleted.
     */
    private void delete(ITaggingService.TaggableType taggableType, String projectKey, String id) throws IOException, InterruptedException {
        if (taggableType != null && id != null) {
            String objectKey = InternalDataCatalogHelper.objectKey(projectKey, taggableType, id, null);
            deleteById(internalIndexManager, objectTypeFilterQuery(taggableType, "_type"), objectKey);
            deleteDiscussionsForObject(new TaggableObjectsService.TaggableObjectRef(projectKey, taggableType, id));

            if (taggableType == ITaggingService.TaggableType.DATASET) {
                deleteColumnsForDataset(projectKey, id);
            }
            if (taggableType == ITaggingService.TaggableType.RECIPE || taggableType == ITaggingService.TaggableType.DATASET) {
                indexWholeProjectDebounced(projectKey);
            }
            if (taggableType == ITaggingService.TaggableType.ANALYSIS || taggableType == ITaggingService.TaggableType.DATASET) {
                // Delete the charts attached to this dataset or analysis
                deleteChartsForObjectId(projectKey, id);
            }
        } else {
            logger.warnV("Invalid parameters while trying to delete document : taggableType=%s, projectKey=%s, id=%s", new Object[]{taggableType, projectKey, id});
        }
    }

    /**
     * Column documents of one dataset, from the column index.
     */
    private void deleteColumnsForDataset(String projectKey, String datasetName) throws IOException, InterruptedException {
        deleteByQuery(columnIndexManager, storedColumnsForDatasetQuery(projectKey, datasetName));
    }

    /**
     * Discussion documents of one object, from the internal index.
     */
    private void deleteDiscussionsForObject(TaggableObjectsService.TaggableObjectRef tor) throws IOException, InterruptedException {
        deleteByQuery(internalIndexManager, storedDiscussionsForObjectQuery(tor));
    }

    /**
     * Every internal-index document of a project.
     */
    private void deleteObjectsForProject(String projectKey) throws IOException, InterruptedException {
        deleteByQuery(internalIndexManager, storedObjectsForProjectQuery(projectKey));
    }

    /**
     * Every column document of a project.
     */
    private void deleteColumnsForProject(String projectKey) throws IOException, InterruptedException {
        deleteByQuery(columnIndexManager, storedColumnsForProjectQuery(projectKey));
    }

    /**
     * Every chart document owned by one dataset or analysis.
     */
    private void deleteChartsForObjectId(String projectKey, String objectId) throws IOException, InterruptedException {
        deleteByQuery(internalIndexManager, storedChartsForObjectIdQuery(projectKey, objectId));
    }
}
