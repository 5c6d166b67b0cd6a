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
    public List<String> tags = new ArrayList<>();
    public Map<String, JsonElement> customFields = new LinkedHashMap<>();
}
