package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.badges.ProjectTypeBadgesService;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.projects.ProjectFeaturesUsageService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds the internal catalog entries for projects, datasets with their columns, and charts.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

    @Autowired private FlowGraphService flowGraphService;
    @Autowired private ProjectFeaturesUsageService projectFeaturesUsageService;
    @Autowired private DataCollectionsService dataCollectionService;
    @Autowired private ExploresService exploresService;
    @Autowired private ProjectTypeBadgesService projectTypeBadgesService;

    /**
     * Read once when the class loads, defaulting to true. Changing the setting has no effect on a
     * running instance.
     */
    private static final boolean INDEX_TIMELINE = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.timeline.enabled", true);

    /**
     * Read once when the class loads. In this class only indexDataset checks it. indexProject does
     * not.
     */
    private static final Set<String> ignoredProjects = new HashSet<>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));

    /**
     * Failures are logged per project and not rethrown.
     */
    private void indexProject(SerializedProject project, InternalDataCatalogService.ProjectItemCounts counts) {
        try {
            // The project is passed both as the object being indexed and as its owning project.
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



            doc.addString("type", IndexableType.PROJECT.index());

            // Collected into a set, so duplicate badges are indexed once.
            doc.addStrings("typeBadges", projectTypeBadgesService.listBadges(project.projectKey).stream().map(Enum::name).collect(Collectors.toSet()));

            finishIndexingTaggableObject(project, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index project " + project.projectKey, e);
        }
    }

    /**
     * Treats the dataset as already indexed, so its column entries are deleted first, and its data
     * collections are looked up.
     */
    public void indexDataset(SerializedDataset sd, SerializedProject project) {
        indexDataset(sd, project, false, null);
    }

    /**
     * firstIndexing true skips the column cleanup. A null dataCollectionsOfDataset means the
     * collections are looked up here. An empty list means the dataset is in none.
     */
    public void indexDataset(SerializedDataset sd, SerializedProject project, boolean firstIndexing, @Nullable List<DataCollection> dataCollectionsOfDataset) {
        try {
            // Datasets of ignored projects return before anything is touched, including the
            // feature-usage update below.
            if (ignoredProjects.contains(project.projectKey)) {
                return;
            }

            // Feature usage is updated before indexing starts, so it stays updated even if a later
            // step throws.
            projectFeaturesUsageService.update(project.projectKey, sd);

            final Set<String> authorizedMembers = getObjectAuthorizedMembers(project, ITaggingService.TaggableType.DATASET, sd.name);
            LuceneDocBuilder doc = startIndexingTaggableObject(sd, project, authorizedMembers);

            // Specific dataset meta
            addDatasetParamsData(doc, sd.getParams());
            addSubtypeData(doc, IndexableType.DATASET, sd.type);
            doc.addBoolean("partitioned", sd.isPartitioned());
            // The "partitioning" field is added only when at least one dimension exists. Otherwise
            // it is absent rather than an empty array.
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

            // Computed once and handed to every column, so all columns of the dataset agree on it.
            boolean isQuicklyShareable = indexQuickShareableElement(sd, doc);

            FlowGraph flowGraph = flowGraphService.getProjectGraphUnsafe(sd.projectKey);
            FlowDataset flowDataset = flowGraph.getDataset(sd.projectKey, sd.name);
            Set<String> successors = new HashSet<>();
            Set<String> ancestors = new HashSet<>();
            Set<String> inputs = new HashSet<>();
            Set<String> outputs = new HashSet<>();
            // A dataset missing from the flow graph keeps all four sets empty, so every neighbour
            // count is indexed as 0.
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
            for (String input : inputs) {
                JsonObject jsonRecursiveInputElement = new JsonObject();

                // Each element gets its own try, so a computable that cannot be resolved still
                // appears by name, just without a "type", instead of failing the whole dataset.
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
                // Deleting the old column entries before re-adding them keeps removed or renamed
                // columns from lingering in the index. It runs before the schema check, so a
                // dataset whose schema is now null loses its column entries. On a first indexing
                // there is nothing to delete, so the step is skipped.
                deleteColumnsForDataset(sd.projectKey, sd.name); // cleanup
            }
            // Stays null when timeline indexing is off, and that null is what each column
            // receives.
            InternalDataCatalogService.TimelineDigest timeline = null;
            if (INDEX_TIMELINE) {
                timeline = getTimelineDigest(sd, project);
            }
            // With no schema, the numColumns, columns and column fields are not written at all.
            if (sd.getSchema() != null) {

                doc.addInt("numColumns", sd.getSchema().getColumns().size());

                JsonArray jsonColumns = new JsonArray();
                List<String> columnNames = new ArrayList<>(sd.getSchema().getColumns().size());
                for (SchemaColumn column : sd.getSchema().getColumns()) {
                    JsonObject jsonColumnsElement = new JsonObject();
                    jsonColumnsElement.addProperty("name", column.getName());
                    jsonColumnsElement.addProperty("type", column.getType().toString());
                    jsonColumnsElement.addProperty("comment", column.comment);
                    jsonColumnsElement.addProperty("meaning", column.getMeaning());
                    jsonColumns.add(jsonColumnsElement);

                    // Called once per column, building multi-valued fields that hold one value per
                    // column, in schema order.
                    doc.appendString("columns.name", column.getName());
                    doc.appendString("columns.comment", column.comment);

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
            if (dataSteward != null) {
                doc.addString("dataSteward", dataSteward);
            }

            // Data collection
            final List<DataCollection> dataCollections = dataCollectionsOfDataset == null ? dataCollectionService.listForItemUnsafe(new AbstractDataCollectionItemRef.DatasetRef(sd.projectKey, sd.name)) : dataCollectionsOfDataset;
            doc.addStrings("dataCollection", dataCollections.stream().map(DataCollection::getId).collect(Collectors.toList()));
            doc.addBoolean("isInDataCollection", !dataCollections.isEmpty());
            doc.addInt("numDataCollections", dataCollections.size());

            // An ExposedObject with no rules is not shared
            Boolean isShared = false;
            for (ExposedObject exposedObject : project.exposedObjects.objects) {
                if (exposedObject.localName.equals(sd.getId()) && !exposedObject.rules.isEmpty()) {
                    isShared = true;
                    break;
                }
            }
            doc.addBoolean("isShared", isShared);

            // This passes getTimeline's result whatever INDEX_TIMELINE says, unlike the column
            // indexing above, which gets null when the flag is off.
            indexCharts(project, sd, authorizedMembers, getTimeline(sd, project));

            finishIndexingTaggableObject(sd, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index dataset " + sd.getFullId(), e);
        }
    }

    /**
     * Failing to read the explore settings is logged as a warning and leaves the dataset without
     * chart entries. It does not fail the dataset.
     */
    private void indexCharts(SerializedProject project, SerializedDataset ds, @Nullable Set<String> authorizedMembers, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline) throws InterruptedException {
        try {
            DatasetExploreSettings datasetExploreSettings = exploresService.get(project.projectKey, ds.name);
            indexCharts(project, ds, authorizedMembers, parentTimeline, datasetExploreSettings.charts);
        } catch (IOException e) {
            logger.warn("Unable to explore dataset chart : " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    private void indexCharts(SerializedProject project, SerializedDataset ds, @Nullable Set<String> authorizedMembers, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline, List<DatasetExploreSettings.DatasetChart> charts) throws InterruptedException, IOException {
        // Each chart is passed its position in the list, starting at 0.
        int index = 0;
        for (DatasetExploreSettings.DatasetChart chart : charts) {
            indexChart(chart.def, project, ds.name, ds.getId(), ds.getTaggableType(), ds.name, authorizedMembers, parentTimeline, index++);
        }
    }

    /**
     * Analysis charts get no authorized members. Their dataset reference is the analysis input's
     * smart name.
     */
    private void indexCharts(SerializedProject project, AnalysisCoreParams.AnalysisListItem analysis, List<AnalysisCoreParams.AnalysisChart> analysisChartList, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline) throws InterruptedException, IOException {
        int index = 0;
        for (AnalysisCoreParams.AnalysisChart chart : analysisChartList) {
            indexChart(chart.def, project, analysis.name, analysis.id, analysis.getTaggableType(), analysis.inputDatasetSmartName, null, parentTimeline, index++);
        }
    }

}
