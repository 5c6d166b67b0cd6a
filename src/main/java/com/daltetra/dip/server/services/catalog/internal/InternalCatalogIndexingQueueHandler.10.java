package com.daltetra.dip.server.services.catalog.internal;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.coremodel.Checklist;
import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.coremodel.SerializedProject;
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
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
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
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.reports.ReportsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private LabelingTasksDAO labelingTasksDAO;
    @Autowired
    private AgentReviewsDAO agentReviewsDAO;
    @Autowired
    private JupyterService jupyterService;
    @Autowired
    private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired
    private SearchNotebooksDAO searchNotebooksDAO;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private TimelinesService timelinesService;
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
    private ComputableFromRefService computableFromRefService;
    @Autowired
    private DiscussionsService discussionsService;
    @Autowired
    private ScenariosService scenariosService;
    @Autowired
    private ArticlesDAO articlesDAO;
    @Autowired
    private WorksheetsService worksheetsService;
    @Autowired
    private ZonesDAO zonesDAO;

    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    private PromptStudioDAO promptStudioDAO;

    @Autowired
    @Qualifier(value = "internalIndexManager")
    private LuceneIndexManager internalIndexManager;

    @Autowired
    @Qualifier(value = "columnIndexManager")
    private LuceneIndexManager columnIndexManager;

    /**
     * Per-run lookup tables for timeline and discussion data, so each object's document is built
     * from maps instead of one service call per object. The maps are either bulk-loaded for all
     * projects or loaded for one object, and null means not loaded.
     */
    private class IndexationCache {
        Map<TaggableObjectsService.TaggableObjectRef, HeadWithVersioningInfo> creationAndUpdateInfoCache;
        Map<TaggableObjectsService.TaggableObjectRef, Collection<String>> contributorsCache;
        Map<TaggableObjectsService.TaggableObjectRef, List<Discussion>> discussionsCache;

        /**
         * Bulk load for a full reindex: creation/update info and contributors for every object of
         * the given projects, plus every discussion. An empty project collection still runs all
         * three requests, with an empty key list.
         */
        void fillForAllObjects(Collection<SerializedProject> projects) throws Exception {
            List<String> projectKeys = new ArrayList<>(projects.size());
            for (SerializedProject project : projects) {
                projectKeys.add(project.projectKey);
            }
            logger.info("Reading timeline data");
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexAll.timelineRequests")) {
                // Both timeline requests run inside one timing context, so the metric covers their
                // combined time.
                this.creationAndUpdateInfoCache = timelinesService.getCreationAndUpdateInfoForAllObjects(projectKeys);
                this.contributorsCache = timelinesService.getContributorsForAllObjects(projectKeys);
            }
            logger.info("Reading discussions data");
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.indexAll.discussionsRequests")) {
                this.discussionsCache = discussionsService.getAllDiscussions();
            }
        }

        /**
         * Always returns a fresh list, never null, so callers may modify it without touching the
         * cache. An unloaded cache or an object without discussions both give an empty list.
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
         * Same contract as getDiscussions: a new list, never null. It also logs a warning when the
         * cache was never filled.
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
         * May return null, both when nothing is loaded and when the object has no recorded head,
         * so callers must handle a missing creation/update info.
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
         * Single-object load. The discussions and contributors maps are replaced with new maps
         * holding at most this object, so data from an earlier fill is dropped.
         */
        void fillForObject(TaggableObjectsService.TaggableObjectRef tor) throws Exception {
            discussionsCache = new HashMap<>();
            discussionsCache.put(tor, discussionsService.getForObject(tor));
            contributorsCache = new HashMap<>();
            // Contributors and creation/update info are read only when the ref has no workspace
            // key. For a workspace ref the contributors map stays empty, so getContributors
            // returns an empty list.
            if (StringUtils.isBlank(tor.workspaceKey)) {
                contributorsCache.put(tor, timelinesService.getContributorsForObject(tor));
            }
            if (StringUtils.isBlank(tor.workspaceKey)) {
                // Reassigned only on this branch. For a workspace ref this map keeps whatever
                // value it already had.
                creationAndUpdateInfoCache = new HashMap<>();
                HeadWithVersioningInfo head = timelinesService.getCreationAndUpdateInfo(tor);
                // A null head is not stored, so getCreationAndUpdateInfo still returns null
                // through its containsKey check.
                if (head != null) {
                    creationAndUpdateInfoCache.put(tor, head);
                }
            }
        }

        /**
         * Drops all three maps so a bulk load's data can be released. Afterwards the getters
         * return empty lists or null.
         */
        void clear() {
            this.creationAndUpdateInfoCache = null;
            this.contributorsCache = null;
            this.discussionsCache = null;
        }

    }

    private void indexModelComparison(ModelComparison modelComparison, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(modelComparison, project);
            addSubtypeData(doc, IndexableType.MODEL_COMPARISON, modelComparison.getSubtype());
            finishIndexingTaggableObject(modelComparison, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index model comparison " + modelComparison.getFullId(), e);
        }
    }

    private void indexWorksheet(Worksheet worksheet, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(worksheet, project);
            // The worksheet's input dataset is indexed as a plain string field.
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

    private void indexLabelingTask(LabelingTask task, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(task, project);

            JsonArray jsonInputs = new JsonArray();
            // One entry per input item, flattened across roles, with the role name kept on each
            // entry.
            for (Map.Entry<String, LabelingTask.InputRole> role : task.inputs.entrySet()) {
                for (LabelingTask.LabelingTaskInput labelingTaskInput : role.getValue().items) {
                    JsonObject jsonInputElement = new JsonObject();
                    jsonInputElement.addProperty("role", role.getKey());
                    jsonInputElement.addProperty("name", labelingTaskInput.ref);
                    // A ref that cannot be resolved is logged, and its entry is still indexed
                    // without "type", so one missing computable does not drop the task's other
                    // inputs.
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
                for (LabelingTask.LabelingTaskOutput recipeOutput : role.getValue().items) {
                    String name = recipeOutput.ref;
                    // Resolved before the JSON entry is built, and "type" is added only when
                    // known, so entries match the input entries.
                    String type = null;
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(task.getProjectKey(), recipeOutput.ref);
                        type = flowComputable.getType().name();
                    } catch (Exception e) {
                        logger.warnV("Unable to find a labeling task output type for computable %s: %s", new Object[]{recipeOutput.ref, ExceptionUtils.getMessageWithCauses(e)});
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
     * All per-type counts for one project. Most are approximate counts from the DAOs and services.
     * Analyses and saved models are listed one by one so their models can be counted.
     */
    public InternalDataCatalogService.ProjectItemCounts getProjectItemCounts(SerializedProject project) throws Exception {
        InternalDataCatalogService.ProjectItemCounts counts = new InternalDataCatalogService.ProjectItemCounts();

        counts.numDatasets = datasetsDAO.approximateCount(project.projectKey);
        counts.numRecipes = recipesDAO.approximateCount(project.projectKey);
        // Jupyter, SQL and search notebooks are reported as one notebook count.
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
            // Each analysis adds its number of ML tasks to numModels. For example, two analyses
            // with 3 and 1 ML tasks give numAnalyses 2 and numModels 4.
            counts.numModels += analysisHead.nbMLTasks;
        }
        for (SavedModel savedModel : savedModelsDAO.listUnsafe(project.projectKey)) {
            incrementModelsCount(savedModel, counts);
        }
        counts.numTasks = countTasks(project);

        return counts;
    }

    /**
     * Saved models are split by indexable type. Anything other than GEN_AI_MODEL or AGENT,
     * including types added later, counts as a plain saved model.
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
     * Counts checklist items not yet done across all checklists. For example, a checklist with 3
     * items (1 done) and one with 2 open items give 4.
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

    private void pushToIndex(LuceneDocBuilder doc, LuceneIndexManager indexManager) throws InterruptedException {
        // Rejects an id-less document with IllegalArgumentException before it reaches the index
        // manager.
        Preconditions.checkArgument(doc.hasId(), "id not specified");
        indexManager.addDocument(doc);
    }

    /**
     * Removes an object's document and everything derived from it. A null type or id only logs a
     * warning and deletes nothing.
     */
    private void delete(ITaggingService.TaggableType taggableType, String projectKey, String id) throws IOException, InterruptedException {
        if (taggableType != null && id != null) {
            // The key is built the same way as when indexing, and the delete is filtered by type
            // under "_type", so a same-id object of another type is left alone.
            String objectKey = InternalDataCatalogHelper.objectKey(projectKey, taggableType, id, null);
            deleteById(internalIndexManager, objectTypeFilterQuery(taggableType, "_type"), objectKey);
            // Discussions attached to the object are stored as their own documents and are removed
            // separately.
            deleteDiscussionsForObject(new TaggableObjectsService.TaggableObjectRef(projectKey, taggableType, id));

            // Column documents live in the separate column index and are removed by dataset.
            if (taggableType == ITaggingService.TaggableType.DATASET) {
                deleteColumnsForDataset(projectKey, id);
            }
            // Deleting a recipe or dataset reindexes the whole project, debounced, rather than
            // only removing this object.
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
     * Only the column index is touched. The dataset's own document is removed by delete().
     */
    private void deleteColumnsForDataset(String projectKey, String datasetName) throws IOException, InterruptedException {
        deleteByQuery(columnIndexManager, storedColumnsForDatasetQuery(projectKey, datasetName));
    }

    private void deleteDiscussionsForObject(TaggableObjectsService.TaggableObjectRef tor) throws IOException, InterruptedException {
        deleteByQuery(internalIndexManager, storedDiscussionsForObjectQuery(tor));
    }

    /**
     * Objects and columns are kept in two separate indexes, so clearing a project needs both this
     * and deleteColumnsForProject.
     */
    private void deleteObjectsForProject(String projectKey) throws IOException, InterruptedException {
        deleteByQuery(internalIndexManager, storedObjectsForProjectQuery(projectKey));
    }

    private void deleteColumnsForProject(String projectKey) throws IOException, InterruptedException {
        deleteByQuery(columnIndexManager, storedColumnsForProjectQuery(projectKey));
    }

    private void deleteChartsForObjectId(String projectKey, String objectId) throws IOException, InterruptedException {
        deleteByQuery(internalIndexManager, storedChartsForObjectIdQuery(projectKey, objectId));
    }
}
