package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.DataCollectionDataset;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.notifications.backend.CatalogFlushRequestedEvent;
import com.daltetra.dip.server.notifications.backend.DataCollectionChangedEvent;
import com.daltetra.dip.server.notifications.backend.MeaningChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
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
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {
    // ---- Fields ----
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
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private JupyterService jupyterService;
    @Autowired
    private MeaningsService meaningsService;
    @Autowired
    private ManagedFolderDAO managedFolderDAO;
    @Autowired
    private InsightsService insightsService;
    @Autowired
    private ScenariosService scenariosService;
    @Autowired
    private WikisService wikisService;
    @Autowired
    private ModelComparisonsCRUDService modelComparisonsCRUDService;
    @Autowired
    private WorkspacesService workspacesService;
    @Autowired
    @Qualifier("internalMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;
    /**
     * Objects and discussions go to the internal index, and meanings to the column index. A flush
     * commits both.
     */
    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;
    @Autowired
    @Qualifier("columnIndexManager")
    private LuceneIndexManager columnIndexManager;
    /**
     * Read once at class initialisation from a comma-separated parameter. Changing the parameter
     * takes effect only after a restart.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams()
            .getCSVParamAsList("dku.catalog.ignoredProjects"));
    /**
     * Per-handler cache, filled for each taggable-object event and emptied when that event is
     * done.
     */
    private IndexationCache cache = new IndexationCache();
    private DebounceExecutor debounceExecutor = new DebounceExecutor("InternalCatalog",
            InternalCatalogIndexingQueueHandler.DEBOUNCE_DELAY);

    // ---- Methods ----

    private void indexDiscussion(final Discussion discussion,
                                 final TaggableObjectsService.TaggableObjectRef tor,
                                 @Nullable final SerializedProject project,
                                 @Nullable final Workspace workspace) {
        // At least one owner is required. If workspace is null this guarantees that project is
        // non-null for the ignored-project check. A workspace discussion is indexed even when its
        // project is ignored. This check and the ignore check sit outside the try, so they
        // propagate to the caller instead of being logged.
        Preconditions.checkArgument(project != null || workspace != null, "A project or a workspace must be specified");
        // Do not index discussions from ignored project
        if (workspace == null && ignoredProjects.contains(project.projectKey))
            return;

        // There is one document per discussion, keyed by object, discussion id and workspace. The
        // same discussion in two workspaces therefore yields two documents.
        final String objectKey = InternalDataCatalogHelper.objectKey(tor.projectKey, tor.id, discussion.id, discussion.workspaceKey);
        try {
            final List<String> userLogins = new ArrayList<>(discussion.users.size());
            final List<String> userDisplayNames = new ArrayList<>(discussion.users.size());
            final List<String> replies = new ArrayList<>(discussion.getReplies().size());

            final List<Discussion.User> users = Lists.newArrayList(discussion.users.values());
            // Filtering works on a copy of discussion.users, so the discussion itself keeps all of
            // its users.
            CollectionUtils.filter(users, discussionUser -> _lambda$indexDiscussion$0((Discussion.User) discussionUser));
            // Users are sorted most recent reply first, and logins and display names are appended
            // in the same loop. That keeps the two fields index-aligned, so entry i of each
            // describes the same user.
            users.sort((user1, user2) -> Long.compare(user2.lastReplyTime, user1.lastReplyTime));

            for (Discussion.User user : users) {
                userLogins.add(user.login);
                userDisplayNames.add(user.displayName);
            }

            for (Discussion.DiscussionReply r : discussion.getReplies()) {
                replies.add(r.text);
            }

            final String torKey = InternalDataCatalogHelper.objectKey(tor);
            final String docType = IndexableType.DISCUSSION.index();
            final LuceneDocBuilder doc =
                    LuceneDocBuilder.from(docType, internalLuceneMappingsAnalyzer, objectKey);
            // Project and workspace fields are always written, as empty strings when that owner is
            // absent.
            doc.addString("projectKey", project != null ? project.projectKey : "");
            doc.addString("projectName", project != null ? project.name : "");
            IndexableType objectType = IndexableTypeUtils.getIndexableTypeFromTaggableObjectRef(tor, savedModelsDAO, modelEvaluationStoresCRUDService, modelComparisonsCRUDService);
            doc.addString("objectType", objectType.name().toLowerCase());
            doc.addString("objectName", discussion.objectDisplayName);
            doc.addString("objectId", discussion.objectId);
            doc.addString("workspaceKey", workspace != null ? workspace.workspaceKey : "");
            doc.addString("workspaceName", workspace != null ? workspace.displayName : "");
            doc.addString("tor", torKey);
            doc.addString("discussionId", discussion.id);
            // Any positive closedOn marks the discussion closed. A value of 0 means open.
            doc.addBoolean("closed", discussion.closedOn > 0);
            doc.addStrings("discussionAuthor", userLogins);
            doc.addStrings("discussionAuthorName", userDisplayNames);
            doc.addStrings("discussionReply", replies);
            doc.addLong("lastReplyTime", discussion.lastReplyTime);
            final JsonArray jsonDiscussions = new JsonArray();
            final JsonObject jsonDiscussionElement = new JsonObject();
            jsonDiscussionElement.addProperty("topic", discussion.topic);
            jsonDiscussionElement.addProperty("id", discussion.id);
            jsonDiscussions.add(jsonDiscussionElement);
            doc.addString("discussions.topic", discussion.topic);
            doc.addJson("discussions", gson.toJson(jsonDiscussions));
            addAuthorizedMembersData(doc, project, workspace, tor.type, tor.id, null);
            // Dashboard-reader access is added only for project discussions. Workspace-only
            // discussions rely solely on the authorized-members data.
            if (project != null) {
                doc.addStrings("authorized_discussion_groups", getDashboardReaderGroups(project));
                doc.addStrings("authorized_discussion_users", getDashboardReaderUsers(project));
            }
            pushToIndex(doc, internalIndexManager);
        } catch (Exception e) {
            logger.error("Failed to index discussion " + objectKey, e);
        }
    }

    private void handleFlushRequest(CatalogFlushRequestedEvent e) throws Exception {
        logger.info("Forcing the execution of all pending debounced actions.");
        // Pending debounced actions, such as whole-project reindexes, run before the commits so
        // that their writes are part of the flushed state.
        debounceExecutor.executePending();
        internalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        columnIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        // done is set while holding the lock and before notify, so a waiter that checks done under
        // the same lock cannot miss the signal. notify wakes only one thread, so each flush event
        // should have a single waiter.
        synchronized (e.lock) {
            e.done = true;
            e.lock.notify();
        }
    }
    /**
     * The lookup cache is cleared when the project no longer exists and filled for the object
     * otherwise. The finally block always clears it again, so cached data never carries over to
     * the next event.
     */
    private void handleObjectChanged(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredTaggableTypes.contains(e.objectType)) {
            return;
        }
        final TaggableObjectsService.TaggableObjectRef tor = e.getTaggableObjectRef();
        final boolean isOnDeletedProject;
        try (Transaction t = transactionService.beginRead()) {
            SerializedProject sp = projectsService.getOrNullUnsafe(tor.projectKey);
            // Objects inside app-instance projects are never indexed, and even deletions on them
            // are dropped.
            if (sp != null && sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                return;
            }
            isOnDeletedProject = sp == null;
        }
        if (isOnDeletedProject) {
            cache.clear();
        } else {
            cache.fillForObject(tor);
        }
        try {
            try (Transaction t = transactionService.beginRead();
                    DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("catalog.handleObjectChanged." + tor.type.toString().toLowerCase())) {
                if (e.action != null && e.action.isDeletion()) {
                    logger.debugV("object deleted type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);
                    delete(e.objectType, e.projectKey, e.objectId);
                } else {
                    logger.debugV("object changed type=%s projectKey=%s id=%s", e.objectType, e.projectKey, e.objectId);
                    // Only checked on the non-deletion path. Deletions go straight to delete with
                    // whatever type the event carries.
                    e.objectType.assertNotFakeType();
                    switch (e.objectType) {
                        case DATASET:
                            // On rename the dataset is loaded under its new id, and the old id
                            // travels separately so its document can be removed.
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
            // Project events are handled after the read transaction and metrics context are
            // closed. This runs for deletions as well as changes, because the switch has no
            // PROJECT case.
            if (e.objectType == ITaggingService.TaggableType.PROJECT) {
                handleProjectChange(e);
            }
        } finally {
            cache.clear();
        }
    }

    /**
     * On creation the whole project is reindexed through the debouncer instead of indexing this
     * single dataset. Several creations within the delay collapse into one reindex.
     */
    private void handleDatasetChange(String projectKey, String datasetName, TaggableObjectChangedEvent.ActionType action, String datasetOldName) throws Exception {
        if (action != null && action.isCreation()) {
            indexWholeProjectDebounced(projectKey);
            return;
        }
        if (action != null && action.isRenaming()) {
            delete(ITaggingService.TaggableType.DATASET, projectKey, datasetOldName);
        }

        SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
        SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(projectKey, datasetName);

        // Outside a rename, datasetOldName equals datasetName, so a dataset that no longer exists
        // has its own document deleted.
        if (dataset == null) {
            delete(ITaggingService.TaggableType.DATASET, projectKey, datasetOldName);
        } else {
            indexDataset(dataset, project);
        }

        // For each workspace holding the renamed dataset, the discussions keyed under the new name
        // are deleted and the workspace object is indexed again. The workspace is fetched before
        // the delete.
        if (action != null && action.isRenaming()) {
            // if this dataset is contained in workspaces, we need to update indexed discussions
            for (String workspaceKey : workspacesService.listAllWorkspacesContainingObject(projectKey, ITaggingService.TaggableType.DATASET, datasetName)) {
                Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
                deleteDiscussionsForObject(new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.DATASET, datasetName, workspaceKey));
                indexWorkspaceObject(workspace, new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.DATASET, datasetName, workspaceKey), project);
            }
        }
    }

    private void handleDataCollectionChange(DataCollectionChangedEvent dataCollectionChangedEvent) throws Exception {
        logger.infoV("Indexing modified data collection [%s]", dataCollectionChangedEvent.dataCollection.getId());
        if (dataCollectionChangedEvent.action.isDeletion()) {
            // Data collections are not scoped to a project, so their documents are deleted with an
            // empty project key.
            delete(ITaggingService.TaggableType.DATA_COLLECTION, "", dataCollectionChangedEvent.dataCollection.getId());
        } else {
            indexDataCollection(dataCollectionChangedEvent.dataCollection, dataCollectionChangedEvent.getTaggableObjectRef());
        }
        // Impacted datasets are reindexed after the collection itself, inside a read transaction.
        // If a dataset has disappeared, its document is deleted.
        try (Transaction ignored = transactionService.beginRead()) {
            for (AbstractDataCollectionItem dataCollectionItem: dataCollectionChangedEvent.impactedItems) {
                if (dataCollectionItem instanceof DataCollectionDataset dataCollectionDataset) {
                    final String projectKey = dataCollectionDataset.reference.getProjectKey();
                    final String datasetName = dataCollectionDataset.reference.getId();
                    SerializedDataset dataset = this.datasetsDAO.getOrNullUnsafe(projectKey, datasetName);
                    if (dataset == null) {
                        delete(ITaggingService.TaggableType.DATASET, projectKey, datasetName);
                    } else {
                        final SerializedProject project = this.projectsService.getOrNullUnsafe(projectKey);
                        indexDataset(dataset, project);
                    }
                } else {
                    // Only dataset items are supported. Any other item type throws, and the
                    // datasets after it in the list are not processed.
                    throw new IllegalStateException("Unhandled data collection item type " + dataCollectionItem.getClass());
                }
            }
        }
    }

    private void handleMeaningChange(MeaningChangedEvent e) throws Exception {
        // Meanings live in the column index, not the internal one. Deletion removes the document
        // by id without reading the meaning.
        if (e.action == MeaningChangedEvent.MeaningActionType.MEANING_DELETE) {
            // TODO handle deletions differently?
            deleteById(columnIndexManager, IndexableType.MEANING.index(), e.id);
        } else {
            try (Transaction t = transactionService.beginRead()) {
                UserDefinedMeaning udm = meaningsService.getUnsafe(e.id);
                indexMeaning(udm);
            }
        }
    }

    /**
     * Reindexes every user-defined meaning in one read transaction. Documents of meanings that no
     * longer exist are not removed here.
     */
    private void handleAllMeaningsChanged() throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            for (UserDefinedMeaning udm : meaningsService.listUserDefinedUnsafe()) {
                indexMeaning(udm);
            }
        }
    }

    private void handleInsightChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Insight insight = insightsService.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexInsight(insight, project, null, null, null);
        // The project document is reindexed after each object change in that project.
        indexProject(project);
    }

    private void handleJupyterNotebookChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        JupyterUtils.JupyterNotebookListEntry notebook = jupyterService.getOrNullUnsafe(e.projectKey, e.objectId);
        indexJupyterNotebook(notebook, project);
        indexProject(project);
    }

    private void handleSavedModelChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        // A missing saved model leaves the index untouched. Neither the model nor the project
        // document is rewritten.
        if (savedModel != null) {
            indexSavedModel(savedModel, project);
            indexProject(project);
        }
    }

    private void handleModelEvaluationStoreChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        ModelEvaluationStore modelEvaluationStore = modelEvaluationStoresCRUDService.getOrNullUnsafe(e.projectKey, e.objectId);
        // Same rule as for saved models: nothing is indexed or deleted when the store is absent.
        if (modelEvaluationStore != null) {
            indexModelEvaluationStore(modelEvaluationStore, project);
            indexProject(project);
        }
    }

    private void handleLabelingTaskChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        LabelingTask labelingTask = labelingTasksDAO.getOrNullUnsafe(e.projectKey, e.objectId);
        // Same rule: nothing is indexed or deleted when the labeling task is absent.
        if (labelingTask != null) {
            indexLabelingTask(labelingTask, project);
            indexProject(project);
        }
    }

    private void handleManagedFolderChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        ManagedFolder managedFolder = managedFolderDAO.getMandatoryUnsafe(e.projectKey, e.objectId);
        indexManagedFolder(managedFolder, project);
        indexProject(project);
    }

    private void handleScenarioChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        Scenario scenario = scenariosService.getOrNullUnsafe(e.projectKey, e.objectId);
        indexScenario(scenario, project);
        indexProject(project);
    }

    private void handleArticleChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        String articleId = e.objectId;
        Article article = wikisService.getArticleOrNullUnsafe(e.projectKey, articleId);
        // A missing article removes its document. The project is reindexed in both branches.
        if (article == null) {
            delete(ITaggingService.TaggableType.ARTICLE, e.projectKey, articleId);
        } else {
            String payload = wikisService.getArticlePayloadOrNull(e.projectKey, articleId);
            indexArticle(article, project, payload);
        }
        indexProject(project);
    }

    private void handleRecipeChange(TaggableObjectChangedEvent e) throws Exception {
        if (ignoredProjects.contains(e.projectKey)) {
            return;
        }
        // Creation triggers a debounced whole-project reindex, as for datasets, and skips
        // per-recipe indexing.
        if (e.action != null && e.action.isCreation()) {
            indexWholeProjectDebounced(e.projectKey);
            return;
        }
        String recipeName = e.objectId;
        // The old document is removed first. The recipe is then loaded, indexed or deleted under
        // the new name.
        if (e.action != null && e.action.isRenaming()) {
            delete(ITaggingService.TaggableType.RECIPE, e.projectKey, e.objectId);
            recipeName = e.newObjectId;
        }

        SerializedProject project = projectsService.getOrNullUnsafe(e.projectKey);
        SerializedRecipe recipe = recipesDAO.getOrNullUnsafe(e.projectKey, recipeName);
        if (recipe == null) {
            delete(ITaggingService.TaggableType.RECIPE, e.projectKey, recipeName);
        } else {
            String payload = recipesDAO.getPayloadOrNull(e.projectKey, recipeName);
            indexRecipe(recipe, project, payload);
        }
    }
}
