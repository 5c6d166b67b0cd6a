/*
 * Carries a project's owner, its permission items, its additional dashboard users and its
 * dashboard authorizations as four public fields with no logic.
 */
package com.daltetra.dip.server.api.projects;

import java.util.List;

import com.daltetra.dip.coremodel.SerializedProject;

/**
 * Who may do what on a project, as the projects API reads and writes it.
 */
public class ProjectPermissions {
    public String owner;
    public List<SerializedProject.PermissionItem> permissions;
    public SerializedProject.AdditionalDashboardUsers additionalDashboardUsers;
    public SerializedProject.DashboardAuthorizations dashboardAuthorizations;
}
