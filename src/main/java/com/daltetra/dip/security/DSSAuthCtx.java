package com.daltetra.dip.security;

import java.util.Collection;
import java.util.List;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.server.SpringUtils;

/**
 * The caller of this program: a user (logged in, or through a personal API key), a global API key,
 * or nobody.
 */
public class DSSAuthCtx extends AuthCtx {
    private final String identifier;
    private final String user;
    private final boolean admin;
    private final List<String> groups;
    private AuthSource authSource = AuthSource.NONE;
    private GlobalPermissions permissions = new GlobalPermissions(false, false, false);

    private DSSAuthCtx(String identifier, String user, boolean admin, List<String> groups) {
        this.identifier = identifier;
        this.user = user;
        this.admin = admin;
        this.groups = groups;
    }

    /** Nobody: no user and no right. */
    public static DSSAuthCtx newNone() {
        return new DSSAuthCtx("none", null, false, List.of());
    }

    /** The user, with the rights of the groups the user is in, read in the thread's transaction. */
    public static DSSAuthCtx forUserLogin(UsersDAO.User user) {
        UsersDAO usersDAO = SpringUtils.getBean(UsersDAO.class);
        DSSAuthCtx ctx = new DSSAuthCtx(user.login, user.login, usersDAO.isAdmin(user), List.copyOf(user.groups));
        ctx.authSource = AuthSource.USER;
        ctx.permissions = new GlobalPermissions(ctx.admin, usersDAO.hasGroupPermission(user, g -> g.mayCreateProjects),
                usersDAO.hasGroupPermission(user, g -> g.mayCreatePublishedProjects));
        return ctx;
    }

    public static DSSAuthCtx forAPIKey(AbstractGlobalScopePublicAPIKey key) {
        boolean admin = key.globalPermissions != null && key.globalPermissions.admin;
        DSSAuthCtx ctx = new DSSAuthCtx("apikey:" + (key.label != null ? key.label : key.id), null, admin, List.of());
        ctx.authSource = AuthSource.CONFIGURABLE_API_KEY_GLOBAL;
        if (key.globalPermissions != null) {
            ctx.permissions = new GlobalPermissions(admin, key.globalPermissions.mayCreateProjects, key.globalPermissions.mayCreatePublishedProjects);
        }
        return ctx;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String getAssociatedDSSUser() {
        return user;
    }

    @Override
    public boolean isAdmin() {
        return admin;
    }

    @Override
    public Collection<String> getGroups() {
        return groups;
    }

    public AuthSource getAuthSource() {
        return authSource;
    }

    /** What the caller may do on the instance (an admin may do everything). */
    public GlobalPermissions getPermissions() {
        return permissions;
    }

    /** The instance-wide rights of a caller, from the groups of its user or from its API key. */
    public static class GlobalPermissions {
        private final boolean admin;
        private final boolean mayCreateProjects;
        private final boolean mayCreatePublishedProjects;

        GlobalPermissions(boolean admin, boolean mayCreateProjects, boolean mayCreatePublishedProjects) {
            this.admin = admin;
            this.mayCreateProjects = mayCreateProjects;
            this.mayCreatePublishedProjects = mayCreatePublishedProjects;
        }

        public boolean mayCreateProjects() {
            return admin || mayCreateProjects;
        }

        public boolean mayCreatePublishedProjects() {
            return admin || mayCreatePublishedProjects;
        }
    }
}
