package com.daltetra.dip.server.services;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * The projects of the instance, read in the thread's transaction.
 */
@Service
public class ProjectsService {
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

    /** Fails with a security error (or not found) unless the caller has the right on the project. */
    public void checkPerm(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType type) throws DKUSecurityException {
        IPermissionsService permissionsService = SpringUtils.getBean(IPermissionsService.class);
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
        if (user != null && !SpringUtils.getBean(IPermissionsService.class).hasProjectPrivilege(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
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
