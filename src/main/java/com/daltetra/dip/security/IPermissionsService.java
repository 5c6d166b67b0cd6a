/*
 * Declares the permission checks that callers make on an AuthCtx, with PermissionsService as the
 * implementation in this document. Each kind of object (project, folder, cluster, code studio
 * template, dataset, code env) pairs a boolean has method with a check method that throws
 * DKUSecurityException. Lookups of missing objects fail separately from refusals, so callers can
 * tell an unknown object from a forbidden one.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.util.DatasetLocUtils;

/**
 * Checks what a caller may do; a check that fails throws {@link DKUSecurityException}.
 */
public interface IPermissionsService {
    /**
     * Same check as the two-argument form, with a fixed message; PermissionsService answers it
     * from isAdmin, which is false for a null caller.
     */
    void checkAdmin(AuthCtx authCtx) throws DKUSecurityException;

    /** Fails with the message unless the caller is an admin. */
    void checkAdmin(AuthCtx authCtx, String message) throws DKUSecurityException;

    /**
     * In PermissionsService this is true only for a non-null caller whose own isAdmin is true.
     */
    boolean isAdmin(AuthCtx authCtx);

    /** Fails unless the admin may also manage the instance's users where a hosting service keeps that right to itself. */
    void checkAdditionalCloudDataikerAdminPermission(AuthCtx authCtx) throws DKUSecurityException;

    /** Whether the caller has the right on the project (an instance admin has every right). */
    boolean hasProjectPrivilege(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType type);

    /**
     * Delegates to the key form using the project's key, so the project is looked up again by key
     * there.
     */
    boolean hasProjectPrivilege(AuthCtx authCtx, SerializedProject project, Privileges.ProjectLevelPrivilegeType type);

    /** Whether the caller has any right on the project, down to reading its dashboards. */
    boolean hasAnyProjectAccess(AuthCtx authCtx, String projectKey);

    /** Fails with 404 if the project does not exist, 403 if the caller has no right on it. */
    void checkAnyProjectAccess(AuthCtx authCtx, String projectKey) throws DKUSecurityException;

    /** Fails with 404 if the project does not exist, 403 unless the caller has every one of the rights. */
    void checkProjectPrivileges(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType... types) throws DKUSecurityException;

    /** Exporting a project (and making bundles of it) takes the project's ADMIN right. */
    void checkCanExportAndManageBundles(AuthCtx authCtx, String projectKey) throws DKUSecurityException;

    /**
     * Throws DKUSecurityException when refused. In PermissionsService the root folder is a special
     * case, and other folders go through ProjectFoldersService.
     */
    void checkProjectFolderPrivilege(AuthCtx authCtx, String folderId, Privileges.ProjectFolderLevelPrivilegeType type) throws DKUSecurityException;

    /** Running SQL of one's own on a connection takes using it freely (with no credentials of one's own); 403 otherwise. */
    void checkSQLikePrivilege(AuthCtx authCtx, DSSConnection connection) throws DKUSecurityException;

    /** Fails with 404 if the dataset's project does not exist, 403 unless the caller has every one of the rights. */
    /** Whether the caller has any right on the cluster; false for an unknown one. */
    boolean hasAnyClusterAccess(AuthCtx authCtx, String clusterId);

    /**
     * Answers false instead of failing when the cluster is unknown or the caller is null.
     */
    boolean hasClusterPrivilege(AuthCtx authCtx, String clusterId, Privileges.ClusterLevelPrivilegeType type);

    /** Fails with 404 if the cluster does not exist, 403 unless the caller has the right on it. */
    void checkClusterPrivileges(AuthCtx authCtx, String clusterId, Privileges.ClusterLevelPrivilegeType type) throws DKUSecurityException;

    /** Whether the caller has any right on the code studio template; false for an unknown one. */
    boolean hasAnyCodeStudioTemplateAccess(AuthCtx authCtx, String templateId);

    /**
     * False for an unknown template or a null caller, with no exception.
     */
    boolean hasCodeStudioTemplatePrivilege(AuthCtx authCtx, String templateId, Privileges.CodeStudioTemplatePrivilegeType type);

    /**
     * In PermissionsService each dataset right becomes a project right: names starting with WRITE_
     * need WRITE_CONF on the dataset's project, and all others need READ_CONF.
     */
    void checkDatasetPrivileges(AuthCtx authCtx, DatasetLocUtils.DatasetLoc loc, Privileges.DatasetLevelPrivilegeType... types) throws DKUSecurityException;

    /** Fails with 403 unless the caller may read the object, through the project's rights or as a dashboard reader the project authorizes. */
    void checkReadDashboardPermission(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType objectType, String objectId) throws DKUSecurityException;
    /** Fails unless the caller may develop plugins (admins may). */
    void checkDevelopPluginPrivilege(AuthCtx authCtx) throws DKUSecurityException;

    /** Whether the caller has the right on the code env: an admin, its owner, or through its grants. */
    boolean hasCodeEnvPrivilege(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, Privileges.CodeEnvLevelPrivilegeType type);

    /** Fails with 404 if the code env does not exist, 403 if the caller does not have the right. */
    void checkCodeEnvPrivileges(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, Privileges.CodeEnvLevelPrivilegeType type) throws DKUSecurityException;

    /** Fails unless the caller may create code envs. */
    void checkCreateCodeEnvPrivilege(AuthCtx authCtx) throws DKUSecurityException;
}
