package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.workspaces.Workspace;
import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

	@Autowired private ProjectsService projectsService;
	@Autowired private TimelinesService timelinesService;
	@Autowired private ExposedObjectsService exposedObjectsService;
	@Autowired @Qualifier("internalMappingsAnalyzer")
	private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;
	/**
	 * Read once when the class is initialized and defaults to true; when it is false, getTimeline
	 * returns null and the document keeps the edition fields from the object's own tags.
	 */
	private static final boolean INDEX_TIMELINE = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.timeline.enabled", true);
	private IndexationCache cache = new IndexationCache();
	private Map<String, Map<String, List<String>>> synonyms;

	private void indexTimeline(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project, LuceneDocBuilder doc) {
		InternalDataCatalogService.TimelineDigest timeline = getTimeline(taggableObject, project);
		String type = getIndexableTypeAsString(taggableObject);
		addEditionDataFromTimeline(doc, timeline, type);
	}

	private InternalDataCatalogService.TimelineDigest getTimeline(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project) {
		if (!INDEX_TIMELINE) {
			return null;
		}
		return getTimelineDigest(taggableObject, project);
	}

	/**
	 * Records the quick-sharing flag on the document and returns it so the caller can branch on
	 * it.
	 */
	private boolean indexQuickShareableElement(TaggableObjectsService.TaggableObject taggableObject, LuceneDocBuilder doc) throws IOException {
		boolean isQuicklyShareable = exposedObjectsService.isQuickSharingEnabled(taggableObject.getProjectKey(),
				taggableObject.getTaggableType(), taggableObject.getId());
		doc.addBoolean("isQuicklyShareable", isQuicklyShareable);
		return isQuicklyShareable;
	}

	private void indexElementExpositions(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project, LuceneDocBuilder doc) {
		Set<String> usedIn = new HashSet<>();
		// Matches exposed objects by local name only; each rule's target project is counted once
		// in usedIn and numUsedIn.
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

	private void indexSMSpecifics(SavedModel savedModel, LuceneDocBuilder doc) {
		if (savedModel.miniTask != null) {
			doc.addString("backendType", savedModel.miniTask.backendType.toString());
			doc.addString("taskType", savedModel.miniTask.taskType.toString());
			// The cast to PredictionMLTask is done only for prediction tasks. A null prediction
			// type is passed through as null.
			if (savedModel.miniTask.taskType == MLTask.MLTaskType.PREDICTION) {
				PredictionMLTask.PredictionType predictionType = ((PredictionMLTask) savedModel.miniTask).predictionType;
				doc.addString("predictionType", predictionType != null ? predictionType.toString() : null);
			}
		}
		doc.addString("savedModelType", savedModel.savedModelType.toString());
		if (savedModel.proxyModelConfiguration != null)
			doc.addString("externalSavedModelType", savedModel.proxyModelConfiguration.protocol);
	}

	private InternalDataCatalogService.TimelineDigest getTimelineDigest(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project) {
		ITaggingService.TaggableType objectType = taggableObject.getTaggableType();
		String objectId = taggableObject.getId();
		String projectKey = project.projectKey;
		TaggableObjectsService.TaggableObjectRef tor = new TaggableObjectsService.TaggableObjectRef(projectKey, objectType, objectId);

		InternalDataCatalogService.TimelineDigest timeline = new InternalDataCatalogService.TimelineDigest();

		HeadWithVersioningInfo head = cache.getCreationAndUpdateInfo(tor);
		updateCreationData(timeline, head, objectType, projectKey, objectId);
		updateModificationData(timeline, head, objectType, projectKey, objectId);
		// Contributors come from the cache only for non-project objects that have a versioning
		// head; in every other case the project-wide contributor list from the timelines service
		// is used.
		if ((objectType != ITaggingService.TaggableType.PROJECT) && (head != null) && (cache.getContributors(tor) == null)) {
			timeline.contributors = cache.getContributors(tor);
		} else {
			timeline.contributors = timelinesService.getContributors(projectKey);
		}
		return timeline;
	}

	private void updateCreationData(InternalDataCatalogService.TimelineDigest timelineDigest, HeadWithVersioningInfo head, ITaggingService.TaggableType taggableType,
			String projectKey, String id) {
		// A createdOn of 0 counts as missing, so the first timeline item is used instead. For
		// PROJECT objects that item is ignored and the creation fields stay unset.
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
		// A lastModifiedOn of 0 counts as missing and the latest timeline item is used; unlike
		// creation data, projects are not excluded here.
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
	 * Example: index "dataset", subtype "PostgreSQL" with synonyms ["postgres"] gives type =
	 * [postgres, PostgreSQL, dataset, postgresql]. The list is not deduplicated, so an
	 * all-lowercase subtype appears twice.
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

	private Set<String> getWorkspaceAuthorizedMembers(Workspace workspace) {
		Set<String> authorizedMembers = new HashSet<>();
		for (BasePermissions.PermissionItem permission : workspace.permissions) {
			if (permission.read) {
				if (StringUtils.isNotBlank(permission.user)) {
					// The "u:" and "g:" prefixes keep a user and a group with the same name
					// distinct in the single authorized_members field.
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
	 * Everyone with READ_CONF on the owning project is always included. Insights and dashboards
	 * add holders of the dashboard privilege, MODERATE_DASHBOARDS on legacy permissions and
	 * WRITE_DASHBOARDS otherwise. Other objects add the readers of every project the object is
	 * exposed to.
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
					// Exposure must match both the local name and the type, so an object of
					// another type with the same name does not grant access.
					if (exposedObject.localName.equals(objectId) && exposedObject.type.equals(objectType)) {
						for (ExposedObject.Rule rule : exposedObject.rules) {
							// A target project that cannot be loaded adds nothing, because
							// addProjectPermissions ignores a null project.
							SerializedProject targetProject = projectsService.getOrNullUnsafe(rule.targetProject);
							addProjectPermissions(authorizedMembers, targetProject);
						}
					}
				}
			}
		}
		return authorizedMembers;
	}

	private void addProjectPermissions(Set<String> authorizedMembers, SerializedProject project) {
		// With no permission list the owner is not added either; the owner entry is reached only
		// when permissions exist.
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
	 * Adds the edition fields without removing existing ones, unlike addEditionDataFromTimeline,
	 * so a document that already has them gets them twice.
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

	private void addEditionDataFromTimeline(LuceneDocBuilder doc, InternalDataCatalogService.TimelineDigest timeline, String type) {
		if (timeline == null) {
			return;
		}
		// Fields already set by startIndexingTaggableObject from the object's creation and version
		// tags are removed only when the timeline has a value to replace them, then every edition
		// field is added again from the timeline.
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
	 * Only users with a lastReplyTime above 0 count as discussion authors. The stored JSON keeps
	 * just id and topic per discussion, leaving out null fields, while topics and reply texts are
	 * indexed separately for search.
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
	 * Collects the ids of computables with no predecessors, walking upstream through runnables. A
	 * computable that has predecessors is passed through, not reported. The shared visited set
	 * ends cycles and makes a node reached by two paths count once.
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
	 * Mirror of getInputs going downstream: reports only computables with no successors. The
	 * shared visited set guards against cycles.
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

	private void addAuthorizedMembersData(LuceneDocBuilder doc, @Nullable SerializedProject project,
			@Nullable Workspace workspace, @Nullable ITaggingService.TaggableType objectType, @Nullable String objectId,
			@Nullable Set<String> authorizedMembers) throws IOException {
		doc.addStrings("authorized_members",
				getAuthorizedMembers(project, workspace, objectType, objectId, authorizedMembers));
	}

	private void addAuthorizedMembersDataColumns(LuceneDocBuilder doc, @Nullable SerializedProject project,
			@Nullable ITaggingService.TaggableType objectType, @Nullable String objectId, @Nullable Set<String> authorizedMembers)
					throws IOException {
		doc.addStrings("authorized_members",
				getAuthorizedMembers(project, null, objectType, objectId, authorizedMembers));
	}

	/**
	 * A caller-supplied set is returned as is. Otherwise a workspace takes precedence over a
	 * project. At least one of project or workspace must be given, or IllegalArgumentException is
	 * thrown.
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
	 * Lighter than startIndexingTaggableObject: description is filled from shortDesc, and no
	 * edition or authorized_members fields are added.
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
	 * Only the parameter names listed in DATASET_PARAMS are kept, each indexed as "params.<name>"
	 * and also gathered into one JSON blob.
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
	 * Looks one recipe step downstream: returns every target of each recipe that consumes this
	 * dataset. Other node kinds are skipped. A null dataset gives an empty set.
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
	 * Looks one recipe step upstream: returns every source of each recipe that builds this
	 * dataset, which includes the dataset's sibling inputs.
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
	 * Any failure is logged and swallowed, so one bad project does not stop the indexing of
	 * others; the "done" line is logged even after a failure.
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
}
