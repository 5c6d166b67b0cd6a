/*
 * Carries a data collection change under the name data-collection-change. It reuses the taggable
 * object action types to say what happened, and can turn the collection into a taggable object
 * reference for listeners that work with those.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

import java.util.ArrayList;
import java.util.List;

/**
 * A data collection was created, changed or deleted; {@code impactedItems} are the items added
 * or removed.
 */
public class DataCollectionChangedEvent extends BackendEvent {
    public DataCollection dataCollection;
    public TaggableObjectChangedEvent.ActionType action;
    /**
     * The constructor replaces this initial empty list with whatever list it receives, which may
     * be null.
     */
    public List<AbstractDataCollectionItem> impactedItems = new ArrayList<>();

    public DataCollectionChangedEvent(DataCollection dataCollection, TaggableObjectChangedEvent.ActionType action, List<AbstractDataCollectionItem> impactedItems) {
        super("data-collection-change");
        this.dataCollection = dataCollection;
        this.action = action;
        this.impactedItems = impactedItems;
    }

    public TaggableObjectsService.TaggableObjectRef getTaggableObjectRef() {
        // Passes no real project key and builds the reference from dataCollection.id alone. It
        // throws a NullPointerException if dataCollection was left null.
        return new TaggableObjectsService.TaggableObjectRef("", ITaggingService.TaggableType.DATA_COLLECTION, dataCollection.id);
    }
}
