package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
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
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsByItem;
import com.daltetra.dip.datacollections.DataCollectionsService;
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
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Queue handler that feeds the internal catalog index. A whole project is indexed item by item,
 * and the project entry is written last with the counts gathered along the way.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired
    private LabelingTasksDAO labelingTasksDAO;
    @Autowired
    private AgentReviewsDAO agentReviewsDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private JupyterService jupyterService;
    @Autowired
    private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired
    private SearchNotebooksDAO searchNotebooksDAO;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private ManagedFolderDAO managedFolderDAO;
    @Autowired
    private InsightsService insightsService;
    @Autowired
    private DashboardsService dashboardsService;
    @Autowired
    private WebAppsService webAppsService;
    @Autowired
    private CodeStudioObjectsService codeStudioObjectsService;
    @Autowired
    private ReportsService reportsService;
    @Autowired
    private ScenariosService scenariosService;
    @Autowired
    private WikisService wikisService;
    @Autowired
    private WorksheetsService worksheetsService;
    @Autowired
    private ZonesDAO zonesDAO;
    @Autowired
    private ModelComparisonsCRUDService modelComparisonsCRUDService;
    @Autowired
    private DataCollectionsService dataCollectionService;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private PromptStudioDAO promptStudioDAO;
    @Autowired
    private AgentToolsDAO agentToolsDAO;
    @Autowired
    private SemanticModelsDAO semanticModelsDAO;
    @Autowired
    private LambdaServicesCRUDService lambdaServicesCRUDService;

    /**
     * Entry point by key. The project is read inside a read transaction. An unknown key (null
     * project) indexes nothing. Any exception is logged at debug level only and never reaches the
     * caller. Null is passed for the data collections, so they are listed afresh for this project.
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
     * Read once, when the class initializes, from a comma-separated parameter. Changing the
     * parameter later does not change this set. Entries must match project keys exactly.
     */
    private static final Set<String> ignoredProjects = new HashSet<String>(
                ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));

    /**
     * Indexes every item of the project, then the project itself with the collected item counts.
     */
    private void indexWholeProject(SerializedProject project, @Nullable DataCollectionsByItem dataCollectionsByItem) throws Exception {
        long before = System.currentTimeMillis();
        // The three skip checks return before anything is indexed, including the project entry. A
        // skipped project leaves whatever catalog entries it already had untouched. The
        // elapsed-time debug line is not logged for it.
        if (ignoredProjects.contains(project.projectKey)) {
            logger.infoV("Skipping indexation of project %s", project.projectKey);
            return;
        }
        if (SerializedProject.ProjectType.BUSINESS_APP.equals(project.projectType)) {
            logger.infoV("Skipping indexation of Business Application instance %s", project.projectKey);
            return;
        }

        // isTemporaryAppInstance is a nullable Boolean. The null check avoids an unboxing
        // exception, and a null value is treated as not temporary, so that project is indexed.
        if (project.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && project.isTemporaryAppInstance != null && project.isTemporaryAppInstance == true) {
            logger.infoV("Skipping indexation of temporary application instance %s", project.projectKey);
            return;
        }

        logger.debug("Indexing whole project " + project.projectKey);
        // A caller indexing several projects can pass one listing to reuse. When it is null, all
        // data collections are listed here. Only datasets use it, to attach the collections each
        // dataset belongs to.
        DataCollectionsByItem dataCollectionsBI = dataCollectionsByItem == null ? dataCollectionService.listByItemUnsafe() : dataCollectionsByItem;
        InternalDataCatalogService.ProjectItemCounts counts = new InternalDataCatalogService.ProjectItemCounts();
        // Counted before any item loop, so the task count does not depend on the loops below
        // succeeding.
        counts.numTasks = countTasks(project);
        // Each item kind has its own try block. A failure in one kind is logged and the next kind
        // still runs. The count for the failing kind keeps only the items counted before the
        // exception. The project entry is then written with those partial counts.
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.datasets")) {
            for (SerializedDataset dataset : datasetsDAO.listUnsafe(project.projectKey)) {
                List<DataCollection> dataCollectionsOfDataset = dataCollectionsBI.getDataCollectionsOfDataset(project.projectKey, dataset.name);
                indexDataset(dataset, project, true, dataCollectionsOfDataset);
                counts.numDatasets++;
            }
        } catch (Exception e) {
            logger.error("Failed to index datasets", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.recipes")) {
            for (SerializedRecipe recipe : recipesDAO.listUnsafe(project.projectKey)) {
                // The payload may be null; it is passed on as is.
                String payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
                indexRecipe(recipe, project, payload);
                
                counts.numRecipes++;
            }
        } catch (Exception e) {
            logger.error("Failed to index recipes", e);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.jupyterNotebooks")) {
            for (JupyterUtils.JupyterNotebookListEntry jupyterNotebook : jupyterService.listSimple(DSSAuthCtx.newNone(), project.projectKey)) {
                indexJupyterNotebook(jupyterNotebook, project);
                // Jupyter, SQL and search notebooks all add to the single numNotebooks count.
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
            // Each analysis also needs its core params loaded. A failure loading them for one
            // analysis stops the remaining analyses too.
            for (AnalysisCoreParams.AnalysisListItem analysis : analysisCRUDService.listHeadsUnsafe(project.projectKey, null, true)) {
                AnalysisCoreParams acp = analysisCRUDService.getCoreMandatoryUnsafe(analysis.projectKey, analysis.id);
                indexAnalysis(analysis, acp, project);
                counts.numAnalyses++;
                // numModels adds up the ML tasks of every analysis here. Saved models add to the
                // same count below, so it covers both sources. An analysis with 3 ML tasks plus 2
                // saved models gives at least 5, depending on incrementModelsCount.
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
                // The models count is updated through incrementModelsCount, not a plain increment.
                incrementModelsCount(savedModel, counts);
            }
        } catch (Exception e) {
            logger.error("Failed to index saved models", e);
        }
        // Agent tools, semantic models and lambda services are indexed but not counted in the
        // project totals.
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexProject.agentTools")) {
            for (AgentTool agentTool : agentToolsDAO.listUnsafe(project.projectKey)) {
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
                // Only GENAI_EVALUATION_STORE goes to the GenAI count. Every other indexable type,
                // including any added later, counts as a model evaluation store.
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
                // Same split for comparisons: only GENAI_COMPARISON is counted as GenAI, all else
                // as a model evaluation comparator.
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
        // Computed once and shared by every insight and dashboard of the project, rather than per
        // item. These calls sit outside any try block. An exception here leaves the method, so
        // insights, dashboards and the project entry are not indexed, although the earlier kinds
        // already were.
        Set<String> dashboardAuthorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DASHBOARD, null);
        Set<String> dashboardReaderGroups = getDashboardReaderGroups(project);
        Set<String> dashboardReaderUsers = getDashboardReaderUsers(project);
        // Insights and dashboards get the same three member sets. A change to dashboard
        // permissions therefore needs both kinds reindexed to stay consistent.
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
        // The elapsed time covers every item kind and the final project entry.
        long after = System.currentTimeMillis();
        logger.debugV("Done indexing whole project %s (t=%dms)", project.projectKey, (after - before));
    }

    /**
     * Logins allowed to read dashboards. It includes every additional dashboard user, with no
     * privilege check, plus users whose permission item grants READ_DASHBOARDS. Permission items
     * that are null or carry no user are skipped. additionalDashboardUsers and its user list must
     * be non-null. A login found in both sources appears once, since the result is a set.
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
     * Groups whose permission item grants READ_DASHBOARDS. Null items and items without a group
     * are skipped. An item naming both a user and a group adds its group here and its user in the
     * method above. project.permissions must be non-null. An empty permission list gives an empty
     * set.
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
}
