/*
 * Models a stored cluster definition: its identity, how it is made, its architecture (KUBERNETES
 * unless the stored value says otherwise), who made it, and who may do what with it. Driver
 * parameters are kept as raw JSON. Per-group rights nest, as ClusterPermissionItem.grants resolves
 * them: manageUsers implies update, and update implies use.
 */
package com.daltetra.dip.cluster;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.google.gson.JsonObject;

/**
 * A cluster the platform runs work on, as its definition is stored in {@code config/clusters/<id>.json}.
 */
public class Cluster {
    /** The kinds of clusters. */
    public enum ClusterArchitecture { HADOOP, KUBERNETES }

    public String id;
    public String name;
    /** How the cluster is made: {@code manual} for one that exists on its own, else the driver's kind. */
    public String type = "manual";
    public ClusterArchitecture architecture = ClusterArchitecture.KUBERNETES;
    public ClusterOrigin origin;
    public String owner;
    public List<ClusterPermissionItem> permissions = new ArrayList<>();
    /** Settings of the driver (machine count, node type, ...). */
    public JsonObject params = new JsonObject();

    /** Who made the definition, and how. */
    public static class ClusterOrigin {
        public enum Type { MANUAL, SCENARIO }

        public Type type;
        public String identifier;

        /**
         * The origin is attributed to whatever authCtx.getAssociatedDSSUserOrIdentifier returns
         * for the caller.
         */
        public static ClusterOrigin makeManual(AuthCtx authCtx) {
            ClusterOrigin o = new ClusterOrigin();
            o.type = Type.MANUAL;
            o.identifier = authCtx.getAssociatedDSSUserOrIdentifier();
            return o;
        }
    }

    /** Rights of a group on the cluster. */
    public static class ClusterPermissionItem {
        public String group;
        public boolean use;
        public boolean update;
        public boolean manageUsers;

        public boolean grants(Privileges.ClusterLevelPrivilegeType type) {
            // MANAGE_USERS needs manageUsers, and UPDATE passes with update or manageUsers. Every
            // other type passes with any of the three flags; e.g. update=true alone grants UPDATE
            // and USE but not MANAGE_USERS.
            switch (type) {
                case MANAGE_USERS: return manageUsers;
                case UPDATE: return update || manageUsers;
                default: return use || update || manageUsers;
            }
        }
    }
}
