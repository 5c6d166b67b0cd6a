/*
 * Base of stored collection items: type names the kind for JSON, and getRef gives the key by which
 * items are compared and grouped.
 */
package com.daltetra.dip.datacollections;

/**
 * An item of a data collection as stored: what it names, who added it and when.
 */
public abstract class AbstractDataCollectionItem {
    public String type;
    public String addedBy;
    public long addedOn;

    public abstract AbstractDataCollectionItemRef getRef();
}
