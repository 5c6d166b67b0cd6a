package com.daltetra.dip.security;

/**
 * The rights that permissions grant on objects.
 */
public class Privileges {
    /** Rights on a project. ADMIN implies every other; WRITE_CONF implies READ_CONF. */
    public enum ProjectLevelPrivilegeType {
        ADMIN, READ_CONF, WRITE_CONF, EDIT_PERMISSIONS, EXECUTE_APP, EXPORT_DATASETS_DATA,
        MANAGE_ADDITIONAL_DASHBOARD_USERS, MANAGE_DASHBOARD_AUTHORIZATIONS, MANAGE_EXPOSED_ELEMENTS,
        MODERATE_DASHBOARDS, PUBLISH_TO_DATA_COLLECTIONS, READ_DASHBOARDS, RUN_SCENARIOS,
        SHARE_TO_WORKSPACES, WRITE_DASHBOARDS
    }

    /** Rights on a project folder. ADMIN implies every other; WRITE_CONTENTS implies READ. */
    public enum ProjectFolderLevelPrivilegeType {
        ADMIN, READ, WRITE_CONTENTS
    }

    /** Rights on a dataset, granted through the rights on its project: reading takes READ_CONF, writing WRITE_CONF. */
    public enum DatasetLevelPrivilegeType {
        READ_METADATA, WRITE_METADATA, READ_SCHEMA, WRITE_SCHEMA, READ_DATA, WRITE_DATA
    }

    /** Rights on a code env. MANAGE_USERS implies UPDATE, which implies USE. */
    public enum CodeEnvLevelPrivilegeType {
        USE, UPDATE, MANAGE_USERS
    }
}
