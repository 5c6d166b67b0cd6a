package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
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
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.server.notifications.backend.DatasetChartsChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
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
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Queue handler for the internal catalog index. It reloads changed objects, discussions and
 * dataset charts inside read transactions and pushes the resulting documents to
 * internalIndexManager.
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
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private InsightsService insightsService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private ReportsService reportsService;
    @Autowired private DiscussionsService discussionsService;
    @Autowired private ScenariosService scenariosService;
    @Autowired private WikisService wikisService;
    @Autowired private WorksheetsService worksheetsService;
    @Autowired private ZonesDAO zonesDAO;
    @Autowired private ModelComparisonsCRUDService modelComparisonsCRUDService;
    @Autowired private WorkspacesService workspacesService;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private PromptStudioDAO promptStudioDAO;

    @Autowired @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;
    /**
     * Both settings are read once, when the class is loaded. Changing them has no effect on a
     * running instance. Discussions are indexed unless dku.catalog.discussions.enabled is set to
     * false.
     */
    private static final boolean INDEX_DISCUSSIONS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.discussions.enabled", true);

    /**
     * Project keys listed in dku.catalog.ignoredProjects are skipped by both handlers below.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));

    /**
     * Reindexes the discussions and target object after a discussion reply. Workspace objects take
     * precedence over project objects when both keys are set.
     */
    private void handleDiscussionReply(TaggableObjectsService.TaggableObjectRef tor) throws Exception {
        // Nothing is indexed for an object that has neither a usable project nor a workspace. A
        // workspace key overrides the project filter, so a reply on a workspace object is still
        // indexed even when its project is blank or listed in dku.catalog.ignoredProjects.
        if ((StringUtils.isBlank(tor.projectKey) || ignoredProjects.contains(tor.projectKey)) && StringUtils.isBlank(tor.workspaceKey)) {
            return;
        }
        // This check comes after the project filter, so disabled discussions also skip objects
        // that would otherwise be indexed here.
        if (!INDEX_DISCUSSIONS) {
            logger.trace("Discussions are disabled, skipping reindexation after discussion reply");
            return;
        }
        // The cache is filled for this one object and cleared in the finally block. Data loaded
        // for one reply therefore never reaches the next event, even when indexing throws.
        cache.fillForObject(tor);
        try(Transaction t = transactionService.beginRead(); DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.discussion")) {
            // The project stays null for a workspace-only reference. It is passed as is to
            // indexWorkspaceObject, which accepts a null project.
            SerializedProject project = StringUtils.isNotBlank(tor.projectKey) ? projectsService.getOrNullUnsafe(tor.projectKey) : null;
            if (StringUtils.isNotBlank(tor.workspaceKey)) {
                Workspace workspace = workspacesService.getRawWorkspaceUnsafe(tor.workspaceKey);
                // For a workspace reference, only the discussions are indexed and the object
                // itself is not. When the workspace key is set, the project branch below is never
                // taken.
                indexWorkspaceObject(workspace, tor, project);
            } else if (project != null) {
                indexTaggableObject(project, tor);
            }
        } finally {
            cache.clear();
        }
    }

    /**
     * Replaces every chart document of one dataset with the charts carried by the event. The
     * project filter uses only the ignore list, not a blank check.
     */
    private void handleDatasetChartsChangedEvent(DatasetChartsChangedEvent chartEvt) throws InterruptedException, IOException {
        String projectKey = chartEvt.getProjectKey();
        if (ignoredProjects.contains(projectKey)) {
            return;
        }
        String datasetName = chartEvt.getDatasetName();
        // Old chart documents are deleted before the project and dataset are looked up. If either
        // no longer exists, the early returns below still leave no charts indexed for that
        // dataset.
        deleteChartsForObjectId(projectKey, chartEvt.getDatasetName());

        // The read transaction opens only after the deletion above, so the deletion runs outside
        // it.
        try(Transaction ignored = transactionService.beginRead()) {
            try(DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged.charts")) {
                SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
                if (project == null) {
                    logger.infoV("Project %s no longer exists, skipping indexing of charts", projectKey);
                    return;
                }
                SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
                if (dataset == null) {
                    logger.infoV("Dataset %s.%s no longer exists, skipping indexing of charts", projectKey, datasetName);
                    return;
                }
                // Charts get the same authorized members as their dataset, so they are visible to
                // the same users.
                Set<String> authorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DATASET, dataset.name);
                indexCharts(project, dataset, authorizedMembers, getTimeline(dataset, project), chartEvt.getCharts());
            }
        }
    }

    private void indexWorkspaceObject(Workspace workspace, TaggableObjectsService.TaggableObjectRef tor, SerializedProject project) {
        // A missing workspace is treated as nothing to index rather than as an error.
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

    private void indexTaggableObject(SerializedProject project, TaggableObjectsService.TaggableObjectRef tor) throws IOException {
        // Each case loads the object for tor.projectKey and tor.id, then indexes it only if found.
        // A lookup failure is logged and skipped, so one unreadable object does not abort the
        // event. Types without a case are ignored.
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
                // A recipe is indexed only if both the recipe and its payload load. A payload
                // error leaves via break, while a recipe error is only logged and then caught by
                // the null check. A null payload from a successful call is still passed on.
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
                // Core params and head item are fetched separately. Either failing is only logged,
                // and the analysis is indexed only when both are present.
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
                    // The payload is read outside the try above, so an exception here is not
                    // logged per object and propagates out of indexTaggableObject.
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
     * Timeline and discussion data must be added to the document before pushToIndex, because the
     * document is sent to the index at that point.
     */
    private void finishIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project, LuceneDocBuilder doc) throws Exception {
        indexTimeline(to, project, doc);
        indexObjectDiscussions(to.getRef(), project, doc);
        pushToIndex(doc, internalIndexManager);
    }

    private void indexObjectDiscussions(TaggableObjectsService.TaggableObjectRef tor, SerializedProject project, LuceneDocBuilder doc) {
        if (!INDEX_DISCUSSIONS) {
            return;
        }
        // Discussions come from the shared cache, unlike indexWorkspaceObject, which asks
        // discussionsService directly. Each discussion is indexed as its own document and then
        // merged into the object's document.
        List<Discussion> discussions = cache.getDiscussions(tor);
        for (Discussion discussion : discussions) {
            discussionsService.enrich(discussion);
            // A null workspace marks these as project-object discussions.
            indexDiscussion(discussion, tor, project, null);
        }
        addDataFromDiscussions(doc, discussions);
    }

    private String getIndexableTypeAsString(TaggableObjectsService.TaggableObject taggableObject) {
        return IndexableTypeUtils.getFromTaggableObject(taggableObject).index();
    }

    /**
     * One cache per handler instance. handleDiscussionReply fills it per object and clears it
     * afterwards.
     */
    private IndexationCache cache = new IndexationCache();

}
