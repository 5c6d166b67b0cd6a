/*
 * Resolves rights from lists of permission items. forCaller folds every item that matches the
 * caller into one Permissions value, and covers tests that value against a level name. Services
 * such as DataCollectionPermissionsService chain the two, and userAdmin builds the item that makes
 * one user admin.
 */
package com.daltetra.dip.security;

import java.util.List;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.server.SpringUtils;

/**
 * Rights given on an instance-level object (workspace, data collection) to a group, a user, or a user
 * still to come (by email): read, write, admin. Admin implies write, which implies read.
 */
public class BasePermissions {
    public static class Permissions {
        public boolean admin;
        public boolean write;
        public boolean read;

        /**
         * The flags are cumulative, so an item with only admin set can still read and write.
         */
        public boolean mayRead() {
            return read || write || admin;
        }

        public boolean mayWrite() {
            return write || admin;
        }
    }

    public static class PermissionItem extends Permissions {
        public String group;
        public String user;
        public String pendingUserEmail;
    }

    public static PermissionItem userAdmin(String login) {
        PermissionItem item = new PermissionItem();
        item.user = login;
        item.admin = true;
        return item;
    }

    /**
     * What the items give the caller, in the thread's transaction: an instance admin has every right;
     * an item counts if it names the caller's user, one of its groups, or its user's email.
     */
    public static Permissions forCaller(AuthCtx authCtx, List<PermissionItem> items) {
        // Starts with no right, which is also the answer for a null caller or when no item
        // matches.
        Permissions ret = new Permissions();
        if (authCtx == null) return ret;
        if (authCtx.isAdmin()) {
            ret.admin = ret.write = ret.read = true;
            return ret;
        }
        String login = authCtx.getAssociatedDSSUser();
        String email = null;
        // The email is looked up only for a caller with a user, so pending-email items never match
        // an API key without one.
        if (login != null) {
            UsersDAO.User user = SpringUtils.getBean(UsersDAO.class).getOrNull(login);
            email = user == null ? null : user.email;
        }
        // A null list or a null item counts as no grant. Rights add up across items: a group item
        // with read and a user item with write give read and write.
        for (PermissionItem item : items == null ? List.<PermissionItem>of() : items) {
            if (item == null) continue;
            boolean matches = (login != null && login.equals(item.user))
                    || (item.group != null && authCtx.getGroups().contains(item.group))
                    || (email != null && email.equalsIgnoreCase(item.pendingUserEmail));
            if (!matches) continue;
            ret.admin |= item.admin;
            ret.write |= item.mayWrite();
            ret.read |= item.mayRead();
        }
        return ret;
    }

    /** Whether the rights cover the level: ADMIN, WRITE or READ. */
    public static boolean covers(Permissions p, String level) {
        // Any level other than ADMIN or WRITE is treated as READ.
        switch (level) {
            case "ADMIN":
                return p.admin;
            case "WRITE":
                return p.mayWrite();
            default:
                return p.mayRead();
        }
    }
}
