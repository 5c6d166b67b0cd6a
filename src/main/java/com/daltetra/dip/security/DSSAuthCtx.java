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
        return new DSSAuthCtx(user.login, user.login, SpringUtils.getBean(UsersDAO.class).isAdmin(user), List.copyOf(user.groups));
    }

    public static DSSAuthCtx forAPIKey(AbstractGlobalScopePublicAPIKey key) {
        boolean admin = key.globalPermissions != null && key.globalPermissions.admin;
        DSSAuthCtx ctx = new DSSAuthCtx("apikey:" + (key.label != null ? key.label : key.id), null, admin, List.of());
        ctx.configurableKey = key;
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

    private AbstractGlobalScopePublicAPIKey configurableKey;

    public AuthSource getAuthSource() {
        if (configurableKey != null) return AuthSource.CONFIGURABLE_API_KEY_GLOBAL;
        return user != null ? AuthSource.PERSONAL_API_KEY : AuthSource.NONE;
    }

    /** Whether the caller is an API key with rights of its own (not a user's). */
    public boolean isConfigurableAPIKey() {
        return configurableKey != null;
    }

    public AbstractGlobalScopePublicAPIKey getAsConfigurableAPIKey() {
        if (configurableKey == null) throw new IllegalStateException("The caller is not a configurable API key");
        return configurableKey;
    }

    /** The caller's instance-wide rights, read in the thread's transaction. */
    public GlobalPermissions getPermissions() {
        return new GlobalPermissions();
    }

    public class GlobalPermissions {
        /** Admins may; a key may when its rights say so; a user may when one of the user's groups grants it. */
        public boolean mayCreateProjects() {
            if (admin) return true;
            if (configurableKey != null) return configurableKey.globalPermissions != null && configurableKey.globalPermissions.mayCreateProjects;
            UsersDAO usersDAO = SpringUtils.getBean(UsersDAO.class);
            return groups.stream().map(usersDAO::getGroupOrNull).anyMatch(g -> g != null && g.mayCreateProjects);
        }
    }
}
