/*
 * Describes the caller that permission checks receive. Subclasses supply the identity, groups,
 * admin flag, source and instance permissions. The concrete helpers here derive their answers from
 * those abstract getters: the check that a user is present, the fallback display name and the
 * code-writing check. Code that needs a real user goes through getAssociatedDSSUserMand, which
 * turns a key without a user into a security error instead of passing on a null login.
 */
package com.daltetra.dip.security;

import java.util.Collection;
import java.util.List;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;

/**
 * Who is calling: a user, or an API key that is not a user's, and what that caller may do.
 */
public abstract class AuthCtx {
    /** The user, or the key's label and id, as it appears in logs and commits. */
    public abstract String getIdentifier();

    /** The login of the user the caller acts as; null for a key that is not a user's. */
    public abstract String getAssociatedDSSUser();

    /**
     * This is the instance admin flag; most checks in PermissionsService return true at once when
     * it is set.
     */
    public abstract boolean isAdmin();

    /** The groups of the user the caller acts as; empty for a key that is not a user's. */
    public abstract Collection<String> getGroups();

    /** The login of the user the caller acts as; fails for a key that is not a user's. */
    public String getAssociatedDSSUserMand() throws DKUSecurityException {
        String user = getAssociatedDSSUser();
        if (user == null) throw new DKUSecurityException("This authentication is not associated to a user: " + getIdentifier());
        return user;
    }

    /** Whether the caller has groups of a user, so acts as that user. */
    public boolean isGroupsAware() {
        // This depends only on having a user, and a personal key resolves to its user, so such a
        // key is groups-aware too.
        return getAssociatedDSSUser() != null;
    }

    /** The credentials the caller came through before its own (tickets it was obtained with, ...), outermost first. */
    public List<String> getVia() {
        return List.of();
    }

    public String getAssociatedDSSUserOrIdentifier() {
        String user = getAssociatedDSSUser();
        // Gives the login when there is one, else the identifier, so the result is never null as
        // long as getIdentifier is not.
        return user != null ? user : getIdentifier();
    }

    /** The user that work started by the caller runs as; null for a key that is not a user's. */
    public String getDSSUserForImpersonation() {
        return getAssociatedDSSUser();
    }

    /** The licence profile of the user the caller acts as; null for a key that is not a user's. */
    public String getUserProfile() {
        return null;
    }

    /** How the caller authenticated. */
    public enum AuthSource { NONE, USER, CONFIGURABLE_API_KEY_GLOBAL, CONFIGURABLE_API_KEY_PROJECT }

    public abstract AuthSource getAuthSource();

    /** What the caller may do on the instance (create projects, ...). */
    public abstract UsersDAO.GroupPermissions getPermissions();

    /** Fails unless the caller may write code that this program runs; {@code what} names the action refused. */
    public void failIfNoSafeCode(String what) throws DKUSecurityException {
        // Decided only by getPermissions(); isAdmin is not consulted here.
        if (!getPermissions().mayWriteSafeCode()) {
            throw new DKUSecurityException("You may not " + what + ": writing code is not allowed for " + getIdentifier());
        }
    }

    @Override
    public String toString() {
        // Lets a context be concatenated into log and error messages as its identifier.
        return getIdentifier();
    }
}
