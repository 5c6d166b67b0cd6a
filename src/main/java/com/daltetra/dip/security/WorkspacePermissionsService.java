/*
 * Answers workspace access questions. It computes the caller's permissions from the workspace's
 * permission list and tests each requested right by its name. checkWorkspacePrivileges first loads
 * the workspace by key. It then checks one right per call, so its error names the first right that
 * is missing.
 */
package com.daltetra.dip.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesDAO;

@Service
public class WorkspacePermissionsService implements IWorkspacePermissionsService {
    @Autowired private WorkspacesDAO workspacesDAO;

    @Override
    public boolean hasWorkspacePrivileges(AuthCtx authCtx, Workspace workspace, Privileges.WorkspaceLevelPrivilegeType[] types) throws DKUSecurityException {
        // Checked before computing permissions, so an absent caller is an error rather than a
        // false.
        if (authCtx == null) throw new DKUSecurityException("Not authenticated");
        BasePermissions.Permissions p = getCurrentUserPermissions(authCtx, workspace);
        // Every requested right must be covered; an empty array returns true.
        for (Privileges.WorkspaceLevelPrivilegeType type : types) {
            if (!BasePermissions.covers(p, type.name())) return false;
        }
        return true;
    }

    @Override
    public void checkWorkspacePrivileges(AuthCtx authCtx, String workspaceKey, Privileges.WorkspaceLevelPrivilegeType[] types) throws DKUSecurityException {
        Workspace workspace = workspacesDAO.getMandatory(workspaceKey);
        for (Privileges.WorkspaceLevelPrivilegeType type : types) {
            // One type per call lets the exception name the first uncovered right, in array order.
            if (!hasWorkspacePrivileges(authCtx, workspace, new Privileges.WorkspaceLevelPrivilegeType[]{type})) {
                throw new DKUSecurityException("Action forbidden, you need the " + type + " right on workspace " + workspaceKey);
            }
        }
    }

    @Override
    public BasePermissions.Permissions getCurrentUserPermissions(AuthCtx authCtx, Workspace workspace) {
        return BasePermissions.forCaller(authCtx, workspace.permissions);
    }
}
