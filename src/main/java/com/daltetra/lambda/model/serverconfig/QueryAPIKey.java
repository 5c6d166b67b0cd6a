/*
 * One query key with its label, description and creation data. key holds the key string itself.
 */
package com.daltetra.lambda.model.serverconfig;

/**
 * A key that queries of a service may give.
 */
public class QueryAPIKey {
    public String id;
    public String label;
    public String description;
    public String key;
    public long createdOn;
    public String createdBy;
}
