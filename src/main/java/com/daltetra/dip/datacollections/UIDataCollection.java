/*
 * Holds two views of a data collection: a list row copied from a DataCollection, with its item
 * count taken at construction, and the metadata that its settings can change.
 */
package com.daltetra.dip.datacollections;

import java.util.List;

/**
 * Data collections as lists show them, and the metadata their settings change.
 */
public class UIDataCollection {
    public static class ListItemWithDetails {
        public String id;
        public String displayName;
        public String description;
        public String color;
        public List<String> tags;
        public int itemCount;
        public long lastModifiedOn;

        public ListItemWithDetails(DataCollection dataCollection) {
            this.id = dataCollection.id;
            this.displayName = dataCollection.displayName;
            this.description = dataCollection.description;
            this.color = dataCollection.color;
            // The row keeps the collection's own tags list rather than a copy, so a change to
            // either list shows in both.
            this.tags = dataCollection.tags;
            // The count is taken once, here, so the row does not follow later changes to the
            // items; a collection whose items are null makes this line throw a
            // NullPointerException.
            this.itemCount = dataCollection.items.size();
            this.lastModifiedOn = dataCollection.lastModifiedOn;
        }
    }

    public static class MetadataInfo {
        public String displayName;
        public String description;
        public String color;
        public List<String> tags;

        public MetadataInfo(String displayName, String description, String color, List<String> tags) {
            this.displayName = displayName;
            this.description = description;
            this.color = color;
            this.tags = tags;
        }
    }
}
