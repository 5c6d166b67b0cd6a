/*
 * A data collection as stored and as a taggable object of type DATA_COLLECTION, with its items,
 * permission list, and creation and change times. DataCollectionSettings is the API's view of it.
 * Building a collection from settings keeps the defaults for a description, tags or permissions
 * left null. Building settings from a collection leaves the permissions out unless asked for them.
 */
package com.daltetra.dip.datacollections;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * A data collection: datasets of projects gathered for discovery, with its members' rights. Stored
 * as {@code config/data-collections/<id>.json}.
 */
public class DataCollection extends TaggableObjectsService.TaggableObject {
    public String id;
    public String displayName;
    public String color;
    public List<BasePermissions.PermissionItem> permissions = new ArrayList<>();
    public List<AbstractDataCollectionItem> items = new ArrayList<>();
    public String createdBy;
    public long createdOn;
    /**
     * Set by the service's save every time the collection is written.
     */
    public long lastModifiedOn;

    public DataCollection() {
        // A new collection starts with an empty description rather than null.
        description = "";
    }

    public DataCollection(DataCollectionSettings settings) {
        this();
        this.id = settings.id;
        this.displayName = settings.displayName;
        // A null description, tag list or permission list keeps the defaults set before, so the
        // permission list is never null after this constructor.
        if (settings.description != null) this.description = settings.description;
        this.color = settings.color;
        if (settings.tags != null) this.tags = settings.tags;
        if (settings.permissions != null) this.permissions = settings.permissions;
    }

    /** The settings as the API reads and writes them; the permissions are shown to the collection's admins only. */
    public static class DataCollectionSettings {
        public String id;
        public String displayName;
        public String description;
        public String color;
        public List<String> tags;
        public List<BasePermissions.PermissionItem> permissions;

        public DataCollectionSettings() {
        }

        public DataCollectionSettings(DataCollection dataCollection, boolean withPermissions) {
            this.id = dataCollection.id;
            this.displayName = dataCollection.displayName;
            this.description = dataCollection.description;
            this.color = dataCollection.color;
            this.tags = dataCollection.tags;
            // The settings share the collection's lists rather than copying them.
            this.permissions = withPermissions ? dataCollection.permissions : null;
        }
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.DATA_COLLECTION;
    }

    /** Empty: a data collection belongs to no project. */
    @Override
    public String getProjectKey() {
        return "";
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
