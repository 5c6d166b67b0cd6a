package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.badges.ProjectTypeBadgesService;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.SpringUtils;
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
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.projects.ProjectFeaturesUsageService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import static java.util.Map.entry;

/**
 * Keeps the internal catalog's two Lucene indexes up to date from backend events: one for project
 * objects (internalIndexManager) and one for dataset columns (columnIndexManager). Events are
 * dispatched by name in handleQueueEvent.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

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

    @Autowired
    @Qualifier("internalMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;

    @Autowired
    @Qualifier("columnMappingsAnalyzer")
    private LuceneMappingsAnalyzer columnLuceneMappingsAnalyzer;

    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;

    @Autowired
    @Qualifier("columnIndexManager")
    private LuceneIndexManager columnIndexManager;

    /**
     * These settings are read once, when the class is initialized, so later changes to them do not
     * affect this handler. Both delays are in milliseconds: the defaults are 15 s before the
     * startup indexing and a 30 s debounce period.
     */
    private static final int INITIAL_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.initialDelay", 15000);
    private static final int DEBOUNCE_DELAY = ApplicationConfigurator.getParams().getIntParam("dku.catalog.projectIndexingDebouncePeriod", 30000);
    private static final boolean INDEX_COLUMNS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.indexColumns", true);
    private static final boolean INDEX_TIMELINE = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.timeline.enabled", true);
    private static final boolean INDEX_DISCUSSIONS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true);

    /**
     * Projects listed here are skipped by handleProjectChange before anything is logged or
     * indexed.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));
    private static final Set<ITaggingService.TaggableType> ignoredTaggableTypes = Sets.newHashSet(ITaggingService.TaggableType.API_DEPLOYER_INFRA, ITaggingService.TaggableType.API_DEPLOYER_SERVICE, ITaggingService.TaggableType.API_DEPLOYER_DEPLOYMENT, ITaggingService.TaggableType.PROJECT_DEPLOYER_INFRA, ITaggingService.TaggableType.PROJECT_DEPLOYER_PROJECT, ITaggingService.TaggableType.PROJECT_DEPLOYER_DEPLOYMENT, ITaggingService.TaggableType.CODE_STUDIO_TEMPLATE);

    private IndexationCache cache = new IndexationCache();
    private Map<String, Map<String, List<String>>> synonyms;

    /**
     * Uses DEBOUNCE_DELAY as its period, so it is fixed when the instance is created.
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
     * Facet fields for the column index; they differ from FACETS, for example "dataset.raw",
     * "meaning" and "udm_type".
     */
    public static final Set<String> FACETS_COLUMNS = Set.of("_type", "dataset.raw", "dataset", "isQuicklyShareable", "meaning", "projectKey.raw", "storedAs", "tag.raw", "udm_type", "user");
    /**
     * In the column index, only meanings have JSON-formatted fields.
     */
    public static final Map<IndexableType, Set<String>> JSON_FIELDS_COLUMNS = Map.ofEntries(
        entry(IndexableType.MEANING, Set.of("entries", "mappings"))
    );
    private static final String PLUGIN_AGENT_LABEL_PREFIX = "Plugin Agent: ";

    InternalCatalogIndexingQueueHandler() {
        super("internal-catalog");
        SpringUtils.getInstance().autowire(this);
        // The resource is looked up relative to InternalDataCatalogService's package, not this
        // class's package.
        try (InputStream is = InternalDataCatalogService.class.getResourceAsStream("index-synonyms-internal.json")) {
            synonyms = JSON.parse(is, new TypeToken<Map<String, Map<String, List<String>>>>() {});
        } catch (IOException e) {
            throw new Error("failed to load synonyms", e);
        }
    }

    @Override
    public void handleQueueEvent(BackendEvent abstractEvt) throws Exception {
        // Event names not listed here fall into the default branch and are ignored without
        // logging.
        switch (abstractEvt.getName()) {
            case "lucene-init-index":
                // This call blocks for INITIAL_DELAY before the first full indexing.
                TimeUnit.MILLISECONDS.sleep(INITIAL_DELAY);
                // Unlike the static settings above, this one is read when the event is handled.
                // When it is false, nothing is indexed, but the handler is still marked as
                // initialized.
                if (DKUApp.getParams().getBoolParam("dku.catalog.indexAtStartup", true)) {
                    indexAll();
                } else {
                    logger.debug("Fake initial indexing");
                    initialized = true;
                }
                break;

            case "debug-force-index-all":
                logger.info("debug force index all");
                indexAll();
                break;

            case "debug-force-index-project": {
                DebugForceIndexProjectEvent dfipe = (DebugForceIndexProjectEvent)abstractEvt;
                logger.info("debug force index project: " + ((DebugForceIndexProjectEvent)abstractEvt).projectKey);
                indexWholeProject(dfipe.projectKey);
                // A project's objects and its columns live in separate indexes, so both searchers
                // are refreshed for the forced result to be searchable right away.
                internalIndexManager.refreshIndexSearcherOrWait();
                columnIndexManager.refreshIndexSearcherOrWait();
                break;
            }

            case "flush-requested":
                handleFlushRequest((CatalogFlushRequestedEvent)abstractEvt);
                break;

            case "object-change":
                handleObjectChanged((TaggableObjectChangedEvent)abstractEvt);
                break;

            case "dataset-charts-change":
                handleDatasetChartsChangedEvent((DatasetChartsChangedEvent) abstractEvt);
                break;

            // Import, update, reply and close all go through the same path, which reindexes the
            // object the discussion is attached to.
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

            case "discussion-delete": {
                DiscussionDeletedEvent delEvt = (DiscussionDeletedEvent)abstractEvt;
                // Deletion goes through its own handler, which removes the discussion entries
                // before reindexing the object.
                handleDiscussionDeleted(new TaggableObjectsService.TaggableObjectRef(delEvt.projectKey, delEvt.objectType, delEvt.objectId, delEvt.workspaceKey));
                break;
            }

            case "discussion-close": {
                DiscussionClosedEvent closeEvt = (DiscussionClosedEvent)abstractEvt;
                handleDiscussionReply(new TaggableObjectsService.TaggableObjectRef(closeEvt.projectKey, closeEvt.objectType, closeEvt.objectId, closeEvt.workspaceKey));
                break;
            }

            case "dataset-change": {
                final DatasetChangedEvent evt = (DatasetChangedEvent)abstractEvt;
                AnyLoc loc = evt.fullDatasetName;
                // The project lookup needs a read transaction, and the dataset is handled inside
                // the same transaction.
                try (Transaction t = transactionService.beginRead()) {
                    // Don't index datasets of app instances
                    SerializedProject sp = projectsService.getOrNullUnsafe(loc.getProjectKey());
                    if (sp != null && sp.projectAppType != SerializedProject.ProjectAppType.APP_INSTANCE) {
                        handleDatasetChange(loc.getProjectKey(), loc.getId(), null, null);
                    }
                }
                break;
            }

            case "data-collection-change": {
                DataCollectionChangedEvent dataCollectionChangedEvent = (DataCollectionChangedEvent)abstractEvt;
                handleDataCollectionChange(dataCollectionChangedEvent);
                break;
            }

            case "meaning-change": {
                MeaningChangedEvent e = (MeaningChangedEvent)abstractEvt;
                handleMeaningChange(e);
                break;
            }

            // A change to the meanings folder is handled as a change to every meaning, not to a
            // single one.
            case "meanings-folder-change":
                handleAllMeaningsChanged();
                break;

            default:
                break;
        }
    }

    /**
     * Projects in ignoredProjects produce no index change at all, not even deletions.
     */
    private void handleProjectChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }

        logger.info("Indexer handling project change event project=" + e.projectKey + " action=" + e.action + " subtype=" + e.projectEditSubtype);

        // A git event can add, remove or rename objects at once. So the project's entries are
        // deleted from both indexes first, then the project is reindexed immediately rather than
        // debounced, leaving no stale entries. Related projects are reindexed through the
        // debouncer.
        if (PythonDocPortalService.isEventGitRelated(e)) {
            logger.info("Full-project re-indexing after git event");
            deleteObjectsForProject(e.projectKey);
            deleteColumnsForProject(e.projectKey);
            indexWholeProject(e.projectKey);
            for (String related: e.relatedProjectsBeforeAndAfter) {
                indexWholeProjectDebounced(related);
            }
            return;
        }

        switch (e.action) {
            case EDIT_COLLABORATIVE_METADATA: {
                // A rename triggers a debounced full reindex. Other metadata edits only rewrite
                // the project's own document.
                if (e.metadataDiff.renamed) {
                    logger.info("Full project indexing (renamed)");
                    indexWholeProjectDebounced(e.projectKey);
                } else {
                    logger.info("Simple project-only indexing (metadata)");
                    // The timing context and the read transaction are both closed when the block
                    // ends. A project that no longer exists is skipped.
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
                // Only these two subtypes are limited to the project document. Any other subtype,
                // including a null one, takes the full debounced path with related projects.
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

            case PROJECT_DELETE:
                // The deleted project's entries are removed from both indexes and the project
                // itself is never reindexed. Only projects listed in relatedProjectsBeforeAndAfter
                // are reindexed, debounced.
                logger.info("Deleted project removal (with related)");
                deleteObjectsForProject(e.projectKey);
                deleteColumnsForProject(e.projectKey);
                for (String projectKey : e.relatedProjectsBeforeAndAfter) {
                    indexWholeProjectDebounced(projectKey);
                }
                break;

            // A new project gets only its project document here. If it has already disappeared
            // when the event is handled, nothing is written.
            case PROJECT_CREATE:
                logger.info("Simple project-only indexing (creation)");
                try (Transaction t = transactionService.beginRead()) {
                    SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
                    if (project != null) {
                        indexProject(project);
                    }
                }
                break;

            // Unhandled actions leave the index unchanged and are only logged.
            default:
                logger.warn("Don't know how to handle project change type: " + e.action);
        }
    }

    /**
     * Order matters: the object's discussion entries are deleted before it is reindexed through
     * the reply path, so the result reflects the remaining discussions.
     */
    private void handleDiscussionDeleted(TaggableObjectsService.TaggableObjectRef tor) throws Exception {
        deleteDiscussionsForObject(tor);
        handleDiscussionReply(tor);
    }
}
