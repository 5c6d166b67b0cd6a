/*
 * Builds an authorization matrix by crossing every enabled user with every project key. For each
 * pair it asks the permissions service, one privilege type at a time, which project rights the
 * user has. Instance-wide rights come from each user's own auth context. The work grows as users ×
 * projects × privilege types, all read in the caller's transaction.
 */
package com.daltetra.dip.security;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.server.services.ProjectsService;

/**
 * Reports of who may do what on the instance.
 */
@Service
public class SecurityAuditService {
    @Autowired private UsersDAO usersDAO;
    @Autowired private ProjectsService projectsService;
    @Autowired private IPermissionsService permissionsService;

    /** For each enabled user: its instance-wide rights, and its rights on each project it has any on. */
    public static class AuthorizationMatrix {
        public List<String> users = new ArrayList<>();
        public List<String> projects = new ArrayList<>();
        public Map<String, UsersDAO.GroupPermissions> globalPermissions = new LinkedHashMap<>();
        /** By project key, then login: the project rights. */
        public Map<String, Map<String, List<Privileges.ProjectLevelPrivilegeType>>> projectPermissions = new LinkedHashMap<>();
    }

    /** Read in the thread's transaction. */
    public AuthorizationMatrix getAuthorizationMatrix() {
        AuthorizationMatrix m = new AuthorizationMatrix();
        // Every project key is listed, even one on which no user has any right.
        m.projects.addAll(projectsService.listKeys());
        for (UsersDAO.User u : usersDAO.listUsers()) {
            // Disabled users are left out of users, globalPermissions and projectPermissions
            // alike.
            if (!u.enabled) continue;
            AuthCtx ctx = DSSAuthCtx.forUserLogin(u);
            m.users.add(u.login);
            m.globalPermissions.put(u.login, ctx.getPermissions());
            for (String projectKey : m.projects) {
                List<Privileges.ProjectLevelPrivilegeType> granted = new ArrayList<>();
                for (Privileges.ProjectLevelPrivilegeType type : Privileges.ProjectLevelPrivilegeType.values()) {
                    if (permissionsService.hasProjectPrivilege(ctx, projectKey, type)) granted.add(type);
                }
                // A project enters projectPermissions only with its first user who holds a right.
                // A user with no rights is absent from that project's map rather than mapped to an
                // empty list.
                if (!granted.isEmpty()) m.projectPermissions.computeIfAbsent(projectKey, k -> new LinkedHashMap<>()).put(u.login, granted);
            }
        }
        return m;
    }
}
