/*
 * Grants read, write, deploy or admin rights to one user or one group. appliesTo decides whether
 * an item concerns the caller, and the services' may* checks then test its flags.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

import com.daltetra.dip.security.AuthCtx;

/**
 * What a user or a group may do on a deployer item (an infra or a published item).
 */
public class DeployerPermissionItem {
    public String user;
    public String group;
    public boolean read;
    public boolean write;
    public boolean deploy;
    public boolean admin;

    public boolean appliesTo(AuthCtx authCtx) {
        // A user match is tried first. Otherwise the group must be set and be among the caller's
        // groups, so a caller whose groups are null never matches by group.
        if (user != null && user.equals(authCtx.getAssociatedDSSUser())) return true;
        return group != null && authCtx.getGroups() != null && authCtx.getGroups().contains(group);
    }
}
