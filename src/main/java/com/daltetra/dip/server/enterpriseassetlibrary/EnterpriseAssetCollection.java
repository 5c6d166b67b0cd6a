/*
 * A JSON-mapped collection record; the service sets id from the folder name after reading it.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of the enterprise asset library, stored as
 * {@code config/enterprise-asset-library/<id>/collection.json}. Its owner and the users and groups
 * its permissions name may read it.
 */
public class EnterpriseAssetCollection {
    public String id;
    public String displayName;
    public String owner;
    /**
     * Each entry names a user, a group, or both; either one matching grants read.
     */
    public List<Reader> permissions = new ArrayList<>();

    public static class Reader {
        public String user;
        public String group;
    }

    public String getId() {
        return id;
    }
}
