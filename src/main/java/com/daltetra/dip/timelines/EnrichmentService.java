/*
 * Looks up the object that a wiki article attachment points to and records that object's display
 * name in the attachment's details. enrich resolves the smart id, builds a typed reference and
 * passes it to getDisplayNameOrNull. That method picks the matching service or DAO by type and
 * reads the object through its getOrNullUnsafe lookup. Types with no dedicated lookup fall back to
 * an existence check that yields the id. A missing object leaves the attachment as it was rather
 * than failing.
 */
package com.daltetra.dip.timelines;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;

/**
 * Adds to references to objects the details a reader needs, such as the referenced object's display
 * name; reads in the thread's transaction, with no permission check.
 */
@Service
public class EnrichmentService {
    @Autowired private ProjectsService projectsService;
    @Autowired private WikisService wikisService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private InsightsService insightsService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;

    /**
     * For an attachment to an object of a project (smart id relative to projectKey), sets
     * {@code objectDisplayName} in its details when the object exists; other attachments are left as they are.
     */
    public void enrich(Article.ArticleAttachment attachment, String projectKey) {
        // Only object attachments with both a type and a smart id can be resolved; anything else
        // returns before any lookup, so its details are never touched.
        if (attachment.attachmentType != Article.ArticleAttachmentType.DSS_OBJECT || attachment.taggableType == null || attachment.smartId == null) return;
        // The reference takes its project key and id from the resolved location rather than from
        // projectKey directly.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, attachment.smartId);
        String displayName = getDisplayNameOrNull(new TaggableObjectsService.TaggableObjectRef(loc.projectKey, attachment.taggableType, loc.localId));
        // addProperty replaces any earlier objectDisplayName, so enriching twice keeps the latest
        // name; details must already be non-null here.
        if (displayName != null) attachment.details.addProperty("objectDisplayName", displayName);
    }

    /** The object's name as users read it; its id for types stored with no other name; null if it does not exist. */
    private String getDisplayNameOrNull(TaggableObjectsService.TaggableObjectRef ref) {
        switch (ref.type) {
            case PROJECT:
                // For a project, ref.id carries the project key itself, and a project with no name
                // shows its key instead.
                SerializedProject project = projectsService.getOrNullUnsafe(ref.id);
                return project == null ? null : project.name != null ? project.name : project.projectKey;
            case ARTICLE:
                Article article = wikisService.getArticleOrNullUnsafe(ref.projectKey, ref.id);
                return article == null ? null : article.getDisplayName();
            case SAVED_MODEL:
                SavedModel savedModel = savedModelsDAO.getOrNullUnsafe(ref.projectKey, ref.id);
                return savedModel == null ? null : savedModel.getDisplayName();
            case MANAGED_FOLDER:
                ManagedFolder folder = managedFolderDAO.getOrNullUnsafe(ref.projectKey, ref.id);
                // A folder with no name falls back to its id.
                return folder == null ? null : folder.name != null ? folder.name : ref.id;
            case DASHBOARD:
                Dashboard dashboard = dashboardsService.getOrNullUnsafe(ref.projectKey, ref.id);
                return dashboard == null ? null : dashboard.getDisplayName();
            case INSIGHT:
                Insight insight = insightsService.getOrNullUnsafe(ref.projectKey, ref.id);
                return insight == null ? null : insight.getDisplayName();
            default:
                // Other types have no name lookup here, so an existing object's id serves as its
                // display name: an existing object with id sales shows as "sales".
                return taggableObjectsReadService.exists(ref) ? ref.id : null;
        }
    }
}
