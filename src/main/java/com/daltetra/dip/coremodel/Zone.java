/*
 * Models a flow zone as a taggable object: its id, project, name, color, the references to objects
 * placed in it or shared into it, and free custom fields. A single static default instance, built
 * by newDefault with no project, is the reference for isDefault. That check compares ids only, so
 * a zone of any project whose id is "default" counts as the default one. The item and shared lists
 * are returned as the live fields, so callers change the zone through them.
 */
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.google.gson.JsonElement;

/**
 * A zone of a project's flow, stored as {@code config/projects/<KEY>/zones/<id>.json}: the objects
 * placed in it (items) and the objects of other zones shown in it (shared). Objects placed in no zone
 * are in the default zone, whose items are never stored.
 */
public class Zone extends TaggableObject {
    /**
     * Built with a null project key; only its id is read here.
     */
    public static final Zone DEFAULT_ZONE = newDefault(null);

    private String id;
    private String projectKey;
    private String name;
    private String color;
    private List<SmartObjectRef> items = new ArrayList<>();
    private List<SmartObjectRef> shared = new ArrayList<>();
    /**
     * A LinkedHashMap, so custom fields keep the order in which they were put.
     */
    public Map<String, JsonElement> customFields = new LinkedHashMap<>();

    public static Zone newDefault(String projectKey) {
        Zone z = new Zone();
        z.id = "default";
        z.projectKey = projectKey;
        z.name = "Default";
        z.color = "#2ab1ac";
        return z;
    }

    public boolean isDefault() {
        // Called on DEFAULT_ZONE's id, so a zone with a null id gives false instead of failing.
        return DEFAULT_ZONE.id.equals(id);
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<SmartObjectRef> getItems() {
        return items;
    }

    public List<SmartObjectRef> getShared() {
        return shared;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.FLOW_ZONE;
    }

    @Override
    public String getDisplayName() {
        return name;
    }
}
