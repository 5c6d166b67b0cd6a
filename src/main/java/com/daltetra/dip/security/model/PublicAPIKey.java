/*
 * Plain key record: identity, secret, label, description, creator and creation time, with getKey
 * returning the secret field.
 */
package com.daltetra.dip.security.model;

/**
 * An API key: its secret ({@code key}) authenticates calls to the API.
 */
public class PublicAPIKey {
    public String id;
    public String key;
    public String label;
    public String description;
    public long createdOn;
    public String createdBy;

    public String getKey() {
        return key;
    }
}
