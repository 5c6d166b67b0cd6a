/*
 * A project's webapp as stored in JSON, together with the lighter list item shown in listings.
 * Code-carrying params such as html, css, js and python are filled and cleared by reflection using
 * their field names, and are written to separate files rather than to the JSON. Tagging services
 * identify a webapp by its project key and id.
 */
package com.daltetra.dip.webapps;

import java.util.List;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.google.gson.JsonObject;

/**
 * A webapp of a project: its settings and, in its params, its code (kept in files beside its JSON).
 */
public class WebApp extends TaggableObject {
    /**
     * Not taken from the stored JSON; the service sets projectKey and id from the file path after
     * reading.
     */
    public String projectKey;
    public String id;
    public String name;
    public String type;
    public Params params = new Params();

    public static class Params {
        public boolean backendEnabled;
        public boolean autoStartBackend;
        /**
         * The names of these String fields are referenced as text by the webapp type metas, so
         * renaming one breaks the reflection that reads and writes its file.
         */
        public String html;
        public String css;
        public String js;
        /** The Python code of the backend. */
        public String python;
        public String ui;
        public String server;
        /** The settings of a custom (plugin) webapp. */
        public JsonObject config;

        public boolean isBackendEnabled() {
            return backendEnabled;
        }
    }

    public static class WebAppListItem {
        public String projectKey;
        public String id;
        public String name;
        public String type;
        public List<String> tags;
        /**
         * Taken from the stored settings, whereas backendRunning reflects whether a started
         * process is alive right now.
         */
        public boolean backendEnabled;
        public boolean backendRunning;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.WEB_APP;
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
}
