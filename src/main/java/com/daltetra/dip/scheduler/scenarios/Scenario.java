package com.daltetra.dip.scheduler.scenarios;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

/**
 * A scenario's settings, stored as {@code config/projects/<KEY>/scenarios/<id>.json}.
 */
public class Scenario {
    public String projectKey;
    public String id;
    public String name;
    public String type;
    /** Whether its triggers may start it. */
    public boolean active;
    public List<JsonObject> triggers = new ArrayList<>();
    public JsonObject params = new JsonObject();
}
