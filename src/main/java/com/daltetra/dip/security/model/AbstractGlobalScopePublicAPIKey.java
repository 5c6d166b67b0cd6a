/*
 * Adds a permission set of its own to the base API key fields.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.util.ApiKeyUtils;

/**
 * An API key that is no user's, with rights of its own.
 */
public class AbstractGlobalScopePublicAPIKey extends PublicAPIKey {
    public UsersDAO.GroupPermissions globalPermissions = new UsersDAO.GroupPermissions();

    /**
     * Drops the stored secret when the store keeps only its hash, which is of no use to a caller; a
     * secret kept as given is answered, as updates must send it back.
     */
    public void clearManagedKeyField() {
        // The store mode is read at call time; when hashed keys are off the key is left in place.
        if (ApiKeyUtils.useHashedApiKeys()) key = null;
    }
}
