/*
 * Builds the concrete caller context through static factories, which pick identity, admin flag,
 * groups, source and permissions from a user record or from an API key. A personal key is turned
 * into its user's login context, while a global key carries its own permissions and keeps a
 * reference to the key. The private constructor fixes the core fields. The factories set
 * userProfile and configurableKey afterwards, which is why those two fields are not final.
 */
package com.daltetra.dip.security;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.security.model.PublicAPIKey;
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
    /**
     * Set only for a global-scope key; null for a user or for nobody, which is what
     * isConfigurableAPIKey tests.
     */
    private AbstractGlobalScopePublicAPIKey configurableKey;
    private final AuthSource authSource;
    private final UsersDAO.GroupPermissions permissions;
    private String userProfile;

    private DSSAuthCtx(String identifier, String user, boolean admin, List<String> groups, AuthSource authSource, UsersDAO.GroupPermissions permissions) {
        this.identifier = identifier;
        this.user = user;
        this.admin = admin;
        this.groups = groups;
        this.authSource = authSource;
        this.permissions = permissions;
    }

    /** Nobody: no user and no right. */
    public static DSSAuthCtx newNone() {
        // Null user and empty groups, so no user or group item can ever match this caller.
        return new DSSAuthCtx("none", null, false, List.of(), AuthSource.NONE, new UsersDAO.GroupPermissions());
    }

    /** The user, with the rights of the groups the user is in, read in the thread's transaction. */
    public static DSSAuthCtx forUserLogin(UsersDAO.User user) {
        UsersDAO usersDAO = SpringUtils.getBean(UsersDAO.class);
        // The groups are copied, so later changes to the user's list do not reach this context;
        // List.copyOf also rejects a null list or a null group.
        DSSAuthCtx ctx = new DSSAuthCtx(user.login, user.login, usersDAO.isAdmin(user), List.copyOf(user.groups), AuthSource.USER, usersDAO.getGroupPermissions(user));
        ctx.userProfile = user.userProfile;
        return ctx;
    }

    public static DSSAuthCtx forAPIKey(AbstractGlobalScopePublicAPIKey key) {
        // A key without globalPermissions is not admin and gets a new GroupPermissions instead of
        // null, so getPermissions never returns null for a key.
        boolean admin = key.globalPermissions != null && key.globalPermissions.admin;
        // The identifier uses the label, or the id when there is no label: a key with id k1 and no
        // label becomes apikey:k1. There is no user and no group.
        DSSAuthCtx ctx = new DSSAuthCtx("apikey:" + (key.label != null ? key.label : key.id), null, admin, List.of(),
                AuthSource.CONFIGURABLE_API_KEY_GLOBAL, key.globalPermissions != null ? key.globalPermissions : new UsersDAO.GroupPermissions());
        ctx.configurableKey = key;
        return ctx;
    }

    /** The caller of the key, global or personal (then its user, who must exist and be enabled), read in the thread's transaction. */
    public static DSSAuthCtx forAPIKey(PublicAPIKey key) throws DKUSecurityException {
        // A personal key yields a context identical to its user's login (source USER, identifier
        // the login), so later checks cannot tell the two apart.
        if (key instanceof PersonalPublicAPIKey personalKey) {
            UsersDAO.User user = SpringUtils.getBean(UsersDAO.class).getOrNull(personalKey.user);
            if (user == null || !user.enabled) {
                throw new DKUSecurityException("The user of this API key does not exist or is disabled");
            }
            return forUserLogin(user);
        }
        // Any key that is not personal must be a global-scope key, or this cast throws
        // ClassCastException.
        return forAPIKey((AbstractGlobalScopePublicAPIKey) key);
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores the admin flag, groups and permissions, so two contexts built for the
        // same user at different times compare equal; hashCode uses the same three fields.
        return o instanceof DSSAuthCtx other && identifier.equals(other.identifier) && Objects.equals(user, other.user)
                && authSource == other.authSource;
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, user, authSource);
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

    @Override
    public String getUserProfile() {
        return userProfile;
    }

    @Override
    public AuthSource getAuthSource() {
        return authSource;
    }

    @Override
    public UsersDAO.GroupPermissions getPermissions() {
        return permissions;
    }

    /** Whether the caller may write code that runs in a safe context (admins may). */
    public boolean isSafeCodeAllowed() {
        return permissions.mayWriteSafeCode();
    }

    /** Whether the caller is an API key with rights of its own (not a user's). */
    public boolean isConfigurableAPIKey() {
        return configurableKey != null;
    }

    public AbstractGlobalScopePublicAPIKey getAsConfigurableAPIKey() {
        if (configurableKey == null) throw new IllegalStateException("The caller is not a configurable API key");
        return configurableKey;
    }
}
