package com.daltetra.dip.security.model;

import com.daltetra.dip.dao.UsersDAO;

/**
 * An API key that is no user's, with rights of its own.
 */
public class AbstractGlobalScopePublicAPIKey extends PublicAPIKey {
    public UsersDAO.GroupPermissions globalPermissions = new UsersDAO.GroupPermissions();

    /** Drops the secret, which the server manages and never answers back once stored. */
    public void clearManagedKeyField() {
        key = null;
    }
}
