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
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsByItem;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.lambda.mgmt.LambdaServicesCRUDService;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.IndexableTypeUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchNoDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

    @Autowired private AgentReviewsDAO agentReviewsDAO;

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;

    @Autowired private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired private SearchNotebooksDAO searchNotebooksDAO;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private CodeStudioObjectsService codeStudioObjectsService;
    @Autowired private ReportsService reportsService;
    @Autowired private DiscussionsService discussionsService;
    @Autowired private WorksheetsService worksheetsService;
    @Autowired private ZonesDAO zonesDAO;
    @Autowired private ModelComparisonsCRUDService modelComparisonsCRUDService;
    @Autowired private WorkspacesService workspacesService;
    @Autowired private DataCollectionsService dataCollectionService;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private PromptStudioDAO promptStudioDAO;
    @Autowired private AgentToolsDAO agentToolsDAO;
    @Autowired private SemanticModelsDAO semanticModelsDAO;
    @Autowired private LambdaServicesCRUDService lambdaServicesCRUDService;
    @Autowired @Qualifier("internalIndexManager") private LuceneIndexManager internalIndexManager;
    @Autowired @Qualifier("columnIndexManager") private LuceneIndexManager columnIndexManager;

    /**
     * Read once when the class loads, from the comma-separated "dku.catalog.ignoredProjects"
     * parameter, so changing the list only takes effect after a restart. Every change handler
     * returns early for these project keys.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));

    // Filled at the start of a full indexing and cleared at its end
    private IndexationCache cache = new IndexationCache();

    private DebounceExecutor debounceExecutor = new DebounceExecutor("InternalCatalog", InternalCatalogIndexingQueueHandler.DEBOUNCE_DELAY);


    /**
     * When the notebook cannot be found, nothing is indexed or deleted, and the project entry is
     * not reindexed either.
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
     * When the notebook cannot be found, nothing is indexed or deleted, and the project entry is
     * not reindexed either.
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
     * Old charts of the analysis are deleted before it is reindexed, so charts that were removed
     * from it do not stay in the index.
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

    private void handleWebAppChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        WebApp webApp = webAppsService.getMandatoryUnsafe_noCode(e.projectKey, e.objectId);

        indexWebApp(webApp, project);
        indexProject(project);
    }

    private void handleReportChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Report report = reportsService.getMandatoryUnsafe(e.projectKey, e.objectId);

        indexReport(report, project);
        indexProject(project);
    }

    /**
     * A comparison that no longer exists is deleted from the index. The project entry is reindexed
     * in both cases.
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

    private void handleDashboardChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) return;

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Dashboard dashboard = dashboardsService.getMandatoryUnsafe(e.projectKey, e.objectId);

        indexDashboard(dashboard, project, null, null, null);
        indexProject(project);
    }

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
     * Unlike most handlers, this one does not reindex the project entry afterwards.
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
     * Only indexes an existing tool. A missing tool is neither deleted nor followed by a project
     * reindex.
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
     * Only indexes an existing model. A missing model is neither deleted nor followed by a project
     * reindex.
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
     * Only indexes an existing service. A missing service is neither deleted nor followed by a
     * project reindex.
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
     * Matches every stored entry of the project, whatever its type.
     */
    private Query storedObjectsForProjectQuery(String projectKey) {
        return new TermQuery(new Term("projectKey.raw", projectKey));
    }

    /**
     * All three terms must match exactly, so only the column entries of this one dataset in this
     * project are selected.
     */
    private Query storedColumnsForDatasetQuery(String projectKey, String datasetName) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("dataset.raw", datasetName)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * Every clause is a FILTER, so all five must match and none affects scoring. A null project
     * key or workspace key becomes the empty string, because a Term needs non-null text. Such a
     * ref then only matches discussions stored with that same empty value.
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
     * Builds a filter on fieldKey that matches any indexable type that can back the given taggable
     * type. With no possible types it matches nothing, so an enclosing FILTER query also matches
     * nothing. With several, a query made only of SHOULD clauses needs at least one to match. For
     * example, two possible types a and b give (fieldKey:a OR fieldKey:b).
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

    private Query storedColumnsForProjectQuery(String projectKey) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.COLUMN.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * Selects only the chart entries attached to one object of one project, leaving the object's
     * own entry out.
     */
    private Query storedChartsForObjectIdQuery(String projectKey, String objectId) {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("projectKey.raw", projectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("objectId", objectId)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", IndexableType.CHART.index())), BooleanClause.Occur.FILTER);
        return booleanQueryBuilder.build();
    }

    /**
     * Rebuilds the whole internal catalog. The project, workspace and data collection lists are
     * read in a single read transaction so they come from one consistent snapshot. Each project is
     * then indexed in its own transaction, and a failing project is logged and skipped so the
     * others are still indexed. "initialized" is set only when every step up to starting the
     * refresh threads succeeds; any other exception leaves it unchanged. The cache is cleared in
     * every case.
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

            // Must be filled before the per-project loop, because the indexing calls below read
            // from it and the finally block empties it.
            cache.fillForAllObjects(projects);

            logger.info("Indexing full configuration");
            for (SerializedProject project : projects) {
                try (Transaction t = transactionService.beginRead();
                     DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWholeProject")) {
                    try {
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
                    List<Discussion> discussions = discussionsService.getForObject(workspaceRef);
                    for (Discussion discussion : discussions) {
                        discussionsService.enrich(discussion);
                        indexDiscussion(discussion, workspaceRef, null, workspace);
                    }

                    for (Workspace.WorkspaceObject workspaceObject : workspace.workspaceObjects) {
                        if (workspaceObject.reference != null) {
                            // Linear search over the snapshot taken above. A reference to a
                            // project not in that list is indexed with a null project.
                            SerializedProject project = projects.stream().filter(p -> p.projectKey.equals(workspaceObject.reference.projectKey)).findFirst().orElse(null);
                            indexWorkspaceObject(workspace, workspaceObject.reference, project);
                        }
                    }
                }
            }

            for (DataCollection dataCollection : dataCollectionsByItem.allDataCollections) {
                try (Transaction t = transactionService.beginRead()) {
                    // Data collections are not tied to a project or workspace, so their ref has
                    // neither key.
                    indexDataCollection(dataCollection, new TaggableObjectsService.TaggableObjectRef(null, ITaggingService.TaggableType.DATA_COLLECTION, dataCollection.id, null));
                }
            }

            // Runs before the commit below, so its changes land in the same commit as the rest of
            // the full reindex.
            handleAllMeaningsChanged();

            logger.debug("Complete reindexing done");

            // Both indexes are committed and their searchers refreshed before the periodic refresh
            // threads start, so the first searches see the complete rebuild.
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
     * The project key is the debounce key, so pending requests for different projects are tracked
     * separately. The timing metric covers only the reindex itself, not the time spent waiting in
     * the executor.
     */
    private void indexWholeProjectDebounced(final String projectKey) {
        debounceExecutor.addAction(projectKey, () -> {
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexWholeProject")) {
                indexWholeProject(projectKey);
            }
        });
    }

}
