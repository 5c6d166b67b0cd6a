/*
 * Plain metadata. tags and customFields start empty; customFields is a LinkedHashMap, so custom
 * fields keep their insertion order. checklists and custom stay null until set.
 */
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;

/**
 * The editable metadata of an object: its label, description, tags and custom fields.
 */
public class ObjectCompleteMetadata {
    public String label;
    public String description;
    public java.util.Collection<String> tags = new ArrayList<>();
    public Map<String, JsonElement> customFields = new LinkedHashMap<>();
    public com.google.gson.JsonObject checklists;
    public com.google.gson.JsonObject custom;
}
