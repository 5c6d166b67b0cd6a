/*
 * Plain settings holder, read and written as JSON, that names an endpoint by project key and id
 * and carries its type, free-form parameters and message schema.
 */
package com.daltetra.dip.streaming.endpoints.model;

import com.daltetra.dip.coremodel.Schema;
import com.google.gson.JsonObject;

/**
 * A streaming endpoint's settings, stored as {@code config/projects/<KEY>/streaming-endpoints/<id>.json}:
 * a topic or stream of a streaming connection, with the schema of its messages.
 */
public class StreamingEndpoint {
    public String projectKey;
    public String id;
    public String type;
    /** Null when a body sent to the API leaves them out, so that a modification keeps the stored ones. */
    public JsonObject params;
    public Schema schema = new Schema();

    /**
     * Joins with a dot: project KEY1 and id orders give "KEY1.orders", and a null part prints as
     * "null".
     */
    public String getFullId() {
        return projectKey + "." + id;
    }

    public JsonObject getParams() {
        return params;
    }

    public void setParams(JsonObject params) {
        this.params = params;
    }
}
