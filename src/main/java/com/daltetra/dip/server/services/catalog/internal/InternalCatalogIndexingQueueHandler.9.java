package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.wikis.Article;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Builds Lucene documents for project objects. Most of them go through
 * start/finishIndexingTaggableObject into the internal index. Charts are pushed directly, and
 * columns and meanings go to the separate column index with their own analyzer.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

	@Autowired
	private EnrichmentService enrichmentService;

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
	 * Read once when the class loads and defaults to true, so a changed setting only applies after
	 * a restart.
	 */
	private static final boolean INDEX_COLUMNS = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.indexColumns", true);


	/**
	 * Each index method catches and logs its own failure, so one bad object does not stop the
	 * indexing of the rest.
	 */
	private void indexAgent(SavedModel sm, SerializedProject project) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(sm, project);

			// we will index depending on whether it's plugin based
			if (sm.savedModelType.isPluginAgent()) {
				// type_raw may hold the plugin label, while "type" below always holds the handling
				// type, so filtering by type groups all agents of one handling type together.
				doc.addString("type_raw", getAgentPluginLabel(sm));
			} else {
				doc.addString("type_raw", String.valueOf(sm.savedModelType.savedModelHandlingType));
			}

			doc.addString("type", String.valueOf(sm.savedModelType.savedModelHandlingType));

			indexElementExpositions(sm, project, doc);
			indexQuickShareableElement(sm, doc);
			finishIndexingTaggableObject(sm, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index agent " + sm.getFullId(), e);
		}
	}

	private String getAgentPluginLabel(SavedModel sm) {
		// use the registered plugin label when the single version is a known plugin agent type,
		// otherwise default on just the handling type
		if (sm.inlineVersions.size() == 1) {
			String pluginAgentType = sm.inlineVersions.get(0).pluginAgentType;
			if (AgentTypesRegistry.hasParamsClass(pluginAgentType)) {
				DkuComponentMetadataWithCategory pluginMeta = AgentTypesRegistry.getMeta(pluginAgentType).getAgentDesc().meta;
				String pluginLabel = pluginMeta.label;
				// A null or empty label also falls back, so the result is either "Plugin Agent:
				// <label>" or the handling type.
				if (pluginLabel != null && !pluginLabel.isEmpty()) {
					return "Plugin Agent: " + pluginLabel;
				}
			}
		}

		return String.valueOf(sm.savedModelType.savedModelHandlingType);
	}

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
			// Collecting into a set drops duplicate badge names.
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
			// Partitioning JSON is written only when the folder is partitioned and has at least
			// one dimension. Otherwise only the "partitioned" flag is set.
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

	private void indexArticle(Article article, SerializedProject project, String payload) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(article, project);
			doc.addString("text", payload);
			// A null attachment list leaves out the "attachments" field entirely, while an empty
			// list stores "[]". Attachment types other than DSS_OBJECT and FILE are skipped.
			if (article.attachments != null) {
				JsonArray jsonAttachments = new JsonArray();
				for (Article.ArticleAttachment attachment : article.attachments) {
					if (attachment.attachmentType == Article.ArticleAttachmentType.DSS_OBJECT) {
						// The smart id is resolved relative to the article's project, so an
						// attachment pointing into another project keeps that project's key.
						AnyLoc loc = AnyLoc.resolveSmart(project.projectKey, attachment.smartId).resolved();
						// Enrichment runs before details are read below, so any details it sets
						// are picked up by the lookups that follow.
						enrichmentService.enrich(attachment, project.projectKey);
						final JsonObject jsonAttachmentElement = new JsonObject();
						jsonAttachmentElement.addProperty("projectKey", loc.getProjectKey());
						jsonAttachmentElement.addProperty("type", attachment.taggableType.name());
						jsonAttachmentElement.addProperty("id", loc.getId());
						// A missing display name becomes "" in the stored JSON but adds no
						// searchable attachments.displayName value.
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
						// A missing size is stored as 0.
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

	private void indexAnalysis(AnalysisCoreParams.AnalysisListItem analysis, AnalysisCoreParams acp, SerializedProject project) {
		try {
			// The document starts from the list item but is finished with the full params, which
			// also supply the charts indexed below.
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
					// Prediction tasks report their prediction type when one is set, and every
					// other task reports its task type.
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
			// Always written, as "[]" when the analysis has no ML tasks.
			doc.addJson("mlTasks", gson.toJson(jsonMlTasks));

			// Charts become separate documents and are pushed before the analysis document is
			// finished.
			indexCharts(project, analysis, acp.charts, getTimeline(acp,project));
			finishIndexingTaggableObject(acp, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index analysis " + acp.getFullId(), e);
		}
	}

	private void indexInsight(Insight insight, SerializedProject project, @Nullable Set<String> authorizedMembers, @Nullable Set<String> dashboardReaderGroups, @Nullable Set<String> dashboardReaderUsers) {
		try {
			LuceneDocBuilder doc = startIndexingTaggableObject(insight, project, authorizedMembers);
			doc.addString("owner", insight.owner);
			doc.addBoolean("listed", insight.listed);
			doc.addString("type_raw", insight.type);
			// A null argument falls back to the project's dashboard readers. Callers indexing many
			// objects can compute the sets once and pass them in.
			doc.addStrings("authorized_dashboard_groups", dashboardReaderGroups != null ? dashboardReaderGroups : getDashboardReaderGroups(project));
			doc.addStrings("authorized_dashboard_users", dashboardReaderUsers != null ? dashboardReaderUsers : getDashboardReaderUsers(project));

			finishIndexingTaggableObject(insight, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index insight " + insight.getFullId(), e);
		}
	}

	/**
	 * Unlike the other index methods, this one lets failures propagate to its caller. It also
	 * builds and pushes the document itself instead of going through
	 * start/finishIndexingTaggableObject.
	 */
	private void indexChart(ChartDef def, SerializedProject project, String objectOwnerName, String objectOwnerId, ITaggingService.TaggableType objectOwnerType, String datasetName, @Nullable Set<String> authorizedMembers, @Nullable InternalDataCatalogService.TimelineDigest parentTimeline, int index) throws IOException, InterruptedException {
		if (def.isNewChartEmpty()) {
			return;
		}
		String docType = IndexableType.CHART.index();
		// Charts have no id of their own, so the owner id plus the position is used, e.g. owner
		// "sales" and index 2 give "sales_2". An empty chart returns before this point, so the ids
		// it would have used stay unused.
		String objectId =  objectOwnerId + "_" + index;
		String objectKey = InternalDataCatalogHelper.objectKey(project.projectKey, "CHART", objectId, null);

		final LuceneDocBuilder doc = LuceneDocBuilder.from(docType, internalLuceneMappingsAnalyzer, objectKey);
		doc.addString("projectKey", project.projectKey);
		doc.addString("projectName", project.name);
		doc.addString("name", def.name);
		doc.addString("dataset", datasetName);
		doc.addInt("index", index);
		// The owner type is stored as its lowercase enum name.
		doc.addString("objectType", objectOwnerType.name().toLowerCase());
		doc.addString("objectName", objectOwnerName);
		doc.addString("objectId", objectOwnerId);
		doc.addString("type_raw", def.getChartDisplayName());

		if (parentTimeline != null) {
			indexUserFromTimeline(doc, parentTimeline);
		}
		// Access is computed from the owning object (type and id), not from the chart, so a chart
		// is visible to exactly those who can see its owner.
		addAuthorizedMembersData(doc, project, null, objectOwnerType,  objectOwnerId, authorizedMembers);

		pushToIndex(doc, internalIndexManager);
	}

	private void indexDashboard(Dashboard dashboard, SerializedProject project, @Nullable Set<String> authorizedMembers, @Nullable Set<String> dashboardReaderGroups, @Nullable Set<String> dashboardReaderUsers) {
		try {
			// the dashboard's own listed flag only counts for projects with legacy permissions
			boolean listed = project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY ? dashboard.listed : false;
			LuceneDocBuilder doc = startIndexingTaggableObject(dashboard, project, authorizedMembers);
			doc.addString("owner", dashboard.owner);
			doc.addBoolean("listed", listed);
			doc.addInt("numPages", dashboard.pages.size());
			int numTiles = 0;
			for (DashboardPage page : dashboard.pages) {
				numTiles += page.getFlattenedTileList().size();
			}
			List<Tile.Box> miniatureBoxes = new ArrayList<>();
			List<String> insightTypes = new ArrayList<>();
			// At least one page is required: with an empty page list, get(0) throws, the catch
			// below logs the failure and finishIndexingTaggableObject is never reached. The
			// miniature uses only the first page's top-level grid tiles, while numTiles above
			// counts flattened tiles across every page.
			for (Tile tile : dashboard.pages.get(0).grid.tiles) {
				miniatureBoxes.add(tile.box);
				if (tile.insightType!=null) {
					insightTypes.add(tile.insightType);
				}
			}
			doc.addInt("numTiles", numTiles);
			Gson gson = new Gson();
			// Stored with addString, not addJson, as one hand-built object, e.g. {"boxes": [...],
			// "insightTypes": ["chart"]}. Tiles with a null insightType add a box but no type, so
			// the two arrays can differ in length.
			doc.addString("miniatureBoxes", "{\"boxes\": " + gson.toJson(miniatureBoxes) + ", \"insightTypes\": " + gson.toJson(insightTypes) + "}");
			doc.addStrings("authorized_dashboard_groups", dashboardReaderGroups != null ? dashboardReaderGroups : getDashboardReaderGroups(project));
			doc.addStrings("authorized_dashboard_users", dashboardReaderUsers != null ? dashboardReaderUsers : getDashboardReaderUsers(project));
			finishIndexingTaggableObject(dashboard, project, doc);
		} catch (Exception e) {
			logger.error("Failed to index dashboard " + dashboard.getFullId(), e);
		}
	}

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

	private void indexColumn(SchemaColumn column, SerializedProject project, SerializedDataset dataset, InternalDataCatalogService.TimelineDigest timeline, boolean isQuicklyShareable) {
		if (!INDEX_COLUMNS) {
			return;
		}

		// Computed outside the try so the catch can name the column in its log message.
		String objectKey = InternalDataCatalogHelper.objectKey(dataset.projectKey, dataset.name, column.getName(), null);
		try {
			String type = IndexableType.COLUMN.index();
			LuceneDocBuilder mainDocument = LuceneDocBuilder.from(type, columnLuceneMappingsAnalyzer, objectKey);

			// Columns take their access rules from the dataset that holds them.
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

			// Columns and meanings go to the column index and bypass pushToIndex.
			columnIndexManager.addDocument(mainDocument);
		} catch (Exception e) {
			logger.error("Failed to index column " + objectKey, e);
		}
	}

	private void indexMeaning(UserDefinedMeaning meaning) {
		try {
			String type = IndexableType.MEANING.index();
			// The meaning id is also the document key, so indexing the same id again targets the
			// same document.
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

}
