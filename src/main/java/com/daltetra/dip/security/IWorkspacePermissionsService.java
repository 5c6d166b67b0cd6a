package com.daltetra.dip.security;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.workspaces.Workspace;

/**
 * Checks what a caller may do on workspaces, from their permission items.
 */
public interface IWorkspacePermissionsService {
    /** Whether the caller has every one of the rights on the workspace. */
    boolean hasWorkspacePrivileges(AuthCtx authCtx, Workspace workspace, Privileges.WorkspaceLevelPrivilegeType[] types) throws DKUSecurityException;

    /** Fails with 404 if the workspace does not exist, 403 unless the caller has every one of the rights. */
    void checkWorkspacePrivileges(AuthCtx authCtx, String workspaceKey, Privileges.WorkspaceLevelPrivilegeType[] types) throws DKUSecurityException;

    /** The caller's rights on the workspace. */
    BasePermissions.Permissions getCurrentUserPermissions(AuthCtx authCtx, Workspace workspace);
}
