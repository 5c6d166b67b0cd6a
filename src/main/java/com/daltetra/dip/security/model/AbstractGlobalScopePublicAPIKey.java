package com.daltetra.dip.security.model;

/**
 * An API key that is no user's, with rights of its own.
 */
public class AbstractGlobalScopePublicAPIKey extends PublicAPIKey {
    public GlobalPermissions globalPermissions = new GlobalPermissions();

    public static class GlobalPermissions {
        public boolean admin;
        public boolean mayCreateProjects;
    }
}
