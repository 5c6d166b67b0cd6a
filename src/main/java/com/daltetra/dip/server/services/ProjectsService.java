package com.daltetra.dip.server.services;

import java.io.File;
import java.util.Objects;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * The projects of the instance, read in the thread's transaction.
 */
@Service
public class ProjectsService {
    @Autowired @Lazy private IPermissionsService permissionsService;

    static String paramsPath(String projectKey) {
        return "projects/" + projectKey + "/params.json";
    }

    /** The project, with no permission check; null if it does not exist. */
    public SerializedProject getOrNullUnsafe(String projectKey) {
        if (projectKey == null || projectKey.isEmpty() || projectKey.contains("/") || projectKey.contains("..")) return null;
        return TransactionContext.retrieve().readObjectUnsafe(paramsPath(projectKey), SerializedProject.class);
    }

    /** Letters, digits and underscores only. */
    public static boolean isValidProjectKey(String projectKey) {
        return projectKey != null && projectKey.matches("[A-Za-z0-9_]+");
    }

    /**
     * Writes a new project in the thread's write transaction. The project's folder is a git
     * repository of its own, in which the transaction's commit records the project's files.
     */
    public void create(SerializedProject project, TaggableObjectChangedEvent.ProjectEditSubtype editSubtype, String projectFolderId) {
        if (!isValidProjectKey(project.projectKey)) throw new IllegalArgumentException("Invalid project key: " + project.projectKey);
        File dir = ApplicationConfigurator.getFile("config", "projects", project.projectKey);
        if (!new File(dir, ".git").exists()) {
            dir.mkdirs();
            try {
                Git.init().setDirectory(dir).setInitialBranch("master").call().close();
            } catch (GitAPIException e) {
                throw new IllegalStateException("Cannot create the git repository of project " + project.projectKey, e);
            }
        }
        save(project, editSubtype);
    }

    public void save(SerializedProject project, TaggableObjectChangedEvent.ProjectEditSubtype editSubtype) {
        TransactionContext.retrieveWrite().writeObject(paramsPath(project.projectKey), project);
    }

    /**
     * Whether the caller may use the object in this mode, through its rights on the project (READ
     * needs READ_CONF, WRITE needs WRITE_CONF, RUN needs RUN_SCENARIOS), or as a dashboard reader
     * of an object the project authorizes for that mode.
     */
    public boolean hasPermissionRegardlessOfContext(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType objectType,
                                                    String objectId, SerializedProject.ReaderAuthorization.Mode mode) {
        SerializedProject project = getOrNullUnsafe(projectKey);
        if (project == null) return false;
        ProjectLevelPrivilegeType needed = switch (mode) {
            case READ -> ProjectLevelPrivilegeType.READ_CONF;
            case WRITE -> ProjectLevelPrivilegeType.WRITE_CONF;
            case RUN -> ProjectLevelPrivilegeType.RUN_SCENARIOS;
        };
        if (permissionsService.hasProjectPrivilege(authCtx, projectKey, needed)) return true;
        if (objectType == ITaggingService.TaggableType.PROJECT
                || !permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
            return false;
        }
        SerializedProject.DashboardAuthorizations da = project.dashboardAuthorizations;
        if (da == null) return false;
        if (da.allAuthorized && mode == SerializedProject.ReaderAuthorization.Mode.READ) return true;
        return da.authorizations.stream().anyMatch(a -> a.objectRef != null && a.objectRef.objectType == objectType
                && Objects.equals(a.objectRef.objectId, objectId) && a.modes.contains(mode));
    }

    /** Fails with a security error (or not found) unless the caller has the right on the project. */
    public void checkPerm(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType type) throws DKUSecurityException {
        if (permissionsService.hasProjectPrivilege(authCtx, projectKey, type)) {
            // An admin has every right, even on a project that does not exist.
            getMandatoryUnsafe(projectKey);
            return;
        }
        throw new DKUSecurityException("Action forbidden, you do not have " + type + " on project " + projectKey);
    }

    /** The project, which the user of the thread's transaction must be allowed to read. */
    public SerializedProject getMandatory(String projectKey) {
        AuthCtx user = TransactionContext.retrieve().getUser();
        if (user != null && !permissionsService.hasProjectPrivilege(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
            throw new SecurityException("Action forbidden, you may not read project " + projectKey);
        }
        return getMandatoryUnsafe(projectKey);
    }

    public SerializedProject getMandatoryUnsafe(String projectKey) {
        SerializedProject p = getOrNullUnsafe(projectKey);
        if (p == null) throw new NotFoundException("Project does not exist: " + projectKey);
        return p;
    }
}
