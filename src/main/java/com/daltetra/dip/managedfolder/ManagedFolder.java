package com.daltetra.dip.managedfolder;

import com.google.gson.JsonObject;

/**
 * A managed folder's settings, stored as {@code config/projects/<KEY>/managed_folders/<id>.json}.
 * Flow items refer to it by its id, which a rename keeps.
 */
public class ManagedFolder {
    public String projectKey;
    public String id;
    public String name;
    public String type;
    public JsonObject params = new JsonObject();
}
