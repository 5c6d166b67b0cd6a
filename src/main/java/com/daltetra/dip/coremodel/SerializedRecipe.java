package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

/**
 * A recipe's settings, stored as {@code config/projects/<KEY>/recipes/<name>.json}: what it reads and
 * what it writes, by role, each item naming a dataset or a managed folder id.
 */
public class SerializedRecipe {
    public String projectKey;
    public String name;
    public String type;
    public Map<String, Role> inputs = new LinkedHashMap<>();
    public Map<String, Role> outputs = new LinkedHashMap<>();
    public JsonObject params = new JsonObject();

    public static class Role {
        public List<Item> items = new ArrayList<>();
    }

    public static class Item {
        /** A dataset name, a managed folder id, or {@code OTHERPROJECT.name} for a shared object. */
        public String ref;
    }
}
