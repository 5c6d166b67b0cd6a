package com.daltetra.dip.security;

import com.daltetra.dip.exceptions.DKUSecurityException;

/**
 * Checks what a caller may do; a check that fails throws {@link DKUSecurityException}.
 */
public interface IPermissionsService {
    void checkAdmin(AuthCtx authCtx) throws DKUSecurityException;

    boolean isAdmin(AuthCtx authCtx);

    /** Whether the caller has the right on the project (an instance admin has every right). */
    boolean hasProjectPrivilege(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType type);

    /** Fails unless the caller has the right on the project folder. */
    void checkProjectFolderPrivilege(AuthCtx authCtx, String folderId, Privileges.ProjectFolderLevelPrivilegeType type) throws DKUSecurityException;

    /** Fails unless the caller has one of the rights on the project. */
    void checkProjectPrivileges(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType... types) throws DKUSecurityException;

    /** Fails unless the caller may export the project's bundles and manage them (ADMIN on the project). */
    void checkCanExportAndManageBundles(AuthCtx authCtx, String projectKey) throws DKUSecurityException;
}
