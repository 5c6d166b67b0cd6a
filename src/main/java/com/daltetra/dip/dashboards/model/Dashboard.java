/*
 * Holds a dashboard as stored and as a taggable object, reporting the DASHBOARD type, project key,
 * id and name to the tagging layer. DashboardListItem is the light form used in lists: owner,
 * listed flag and page count. The owner's display name and the missing-authorizations flag are
 * left for the code that builds the list to fill.
 */
package com.daltetra.dip.dashboards.model;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * A dashboard of a project, stored as {@code config/projects/<KEY>/dashboards/<id>.json}: pages
 * (slides) of tiles, each showing an insight or a text.
 */
public class Dashboard extends TaggableObjectsService.TaggableObject {
    public String projectKey;
    public String id;
    public String name;
    public String owner;
    /** Listed dashboards are shown to every dashboard reader; unlisted ones only to their owner and writers. */
    public boolean listed;
    /**
     * Starts empty so a new dashboard has a page list; a dashboard whose pages end up null is
     * still counted, as zero pages, by the list item.
     */
    public List<DashboardPage> pages = new ArrayList<>();

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.DASHBOARD;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    public static class DashboardListItem extends TaggableObjectsService.TaggableListItem {
        public final String owner;
        /**
         * Left null by the constructor, since only the owner's login is known from the dashboard.
         */
        public String ownerDisplayName;
        public final boolean listed;
        public final int numPages;
        /** Some insight of the dashboard shows an object that dashboard readers are not authorized on. */
        public boolean hasMissingReaderAuthorizations;

        public DashboardListItem(Dashboard dashboard) {
            super(dashboard);
            this.owner = dashboard.owner;
            this.listed = dashboard.listed;
            this.numPages = dashboard.pages == null ? 0 : dashboard.pages.size();
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.DASHBOARD;
        }
    }
}
