/*
 * Collects a flat map of named boolean flags describing what a user may do. The flags cover
 * organization-wide privileges, privileges on an optional project, and, for admins, which instance
 * features are switched on. General settings are read once in their own read transaction and
 * reused for the govern, stories and admin feature flags; when they cannot be read, those flags
 * become false or are left out. The project is loaded in a second read transaction and adds
 * project.* keys only when it is found. PagesSettingsCatalogService turns the entries that are
 * true into permission terms that filter page search results.
 */
package com.daltetra.dip.server.services.catalog.pages;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.businessapps.BusinessAppsService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service helper to obtain general settings and permissions about pages
 */
@Service
public class PagesSettingsCatalogPermissionService {

    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private ProjectsDAO projectsDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    @Autowired
    private BusinessAppsService businessAppsService;

    protected static final DKULogger logger = DKULogger.getLogger(PagesSettingsCatalogPermissionService.class.getSimpleName());

    /**
     * Wraps the read in a transaction from transactionService, which try-with-resources closes
     * before returning. Returns null instead of throwing on IOException, so every use of the
     * result below checks for null.
     */
    private GeneralSettingsDAO.GeneralSettings getGeneralSettings() {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return generalSettingsService.read();
        } catch (IOException e) {
            logger.warnV("Can not read general settings.");
            return null;
        }
    }

    /**
     * Adds the appConfig.* feature flags; it is called only for admins. With null settings it adds
     * nothing, so these keys are absent rather than false; the search filter treats both the same
     * because only true entries count. Hive and Impala also need HadoopLoader to report Hadoop as
     * enabled, and interactive Spark SQL needs Spark enabled plus a non-null execution engine.
     */
    private void getActivatedSettingsForAdmin(GeneralSettingsDAO.GeneralSettings gs, Map<String, Boolean> permissionParams){
        if (gs == null) {
            return;
        }
        permissionParams.put("appConfig.isLdapActivated", gs.ldapSettings.enabled);
        permissionParams.put("appConfig.isLdapGroupSupportActivated",  gs.ldapSettings.enabled && gs.ldapSettings.enableGroups);
        permissionParams.put("appConfig.hasCFPlugins", !gs.customFieldsPluginComponentOrder.isEmpty());
        permissionParams.put("appConfig.hasCPHPlugins", !gs.customPolicyHooksPluginComponentOrder.isEmpty());
        // The git mode comes from ApplicationConfigurator rather than from gs, yet it is still
        // skipped when gs is null because of the early return.
        permissionParams.put("appConfig.isGitModePlugin", ApplicationConfigurator.getPluginGitMode() == DSSGitModel.PluginGitMode.PLUGIN);
        permissionParams.put("appConfig.isHiveActivated", gs.hiveSettings.enabled && HadoopLoader.hadoopEnabled());
        permissionParams.put("appConfig.isImpalaActivated", gs.impalaSettings.enabled && HadoopLoader.hadoopEnabled());
        permissionParams.put("appConfig.isSparkActivated", gs.sparkSettings.sparkEnabled);
        permissionParams.put("appConfig.isInteractiveSparkSQLActivated", gs.sparkSettings.sparkEnabled && gs.sparkSettings.interactiveExecutionEngine != null);
    }

    /**
     * Builds a fresh map on each call, in this order: organization keys from the auth context's
     * group permissions, then project keys if a project resolves, then the govern, stories and
     * business-app keys, then the admin-only feature flags.
     */
    public Map<String, Boolean> getPermissionParams(DSSAuthCtx dssAuthCtx, String projectKey) throws DKUSecurityException {
        Map<String, Boolean> permissionParams = new HashMap<>();
        UsersDAO.GroupPermissions permissions = dssAuthCtx.getPermissions();


        GeneralSettingsDAO.GeneralSettings gs = getGeneralSettings();
        boolean governEnabled = false;
        boolean canAccessGovernNode = false;
        // governEnabled only needs the node ref to be enabled, while canAccessGovernNode also
        // needs a non-blank external URL. For example, an enabled ref with URL "  " gives
        // governEnabled true and canAccessGovernNode false. A null gs or a null ref leaves both
        // false.
        GeneralSettingsDAO.NodeRef governRef = gs != null ? gs.governIntegrationSettings.getRef() : null;
        if (governRef != null) {
            governEnabled = governRef.enabled;
            canAccessGovernNode = governRef.enabled && StringUtils.isNotBlank(governRef.nodeExternalUrl);
        }
        // False when the general settings could not be read.
        boolean storiesEnabled = gs != null && gs.daltetraStoriesSettings.enabled;

        // Organization level properties
        permissionParams.put("user.isAdmin", permissions.isAdmin());
        // Each group permission is copied as-is under its own "user." key, so these keys are
        // present whatever their value.
        permissionParams.put("user.mayCreateProjects", permissions.mayCreateProjects());
        permissionParams.put("user.mayCreateFromMacros", permissions.mayCreateProjectsFromMacros());
        permissionParams.put("user.mayCreateFromTemplates", permissions.mayCreateProjectsFromTemplates());
        permissionParams.put("user.mayCreateFromDaltetraApps", permissions.mayCreateProjectsFromDaltetraApps());
        permissionParams.put("user.mayCreateWorkspaces", permissions.mayCreateWorkspaces());
        permissionParams.put("user.mayShareToWorkspaces", permissions.mayShareToWorkspaces());
        permissionParams.put("user.mayCreateCodeEnvs", permissions.mayCreateCodeEnvs());
        permissionParams.put("user.mayDevelopPlugins", permissions.mayDevelopPlugins());
        permissionParams.put("user.mayCreateClusters", permissions.mayCreateClusters());

        permissionParams.put("user.mayManageCodeEnvs", permissions.mayManageCodeEnvs());
        permissionParams.put("user.mayManageUDM", permissions.mayManageUDM());
        permissionParams.put("user.mayCreateAuthenticatedConnections", permissions.mayCreateAuthenticatedConnections());
        permissionParams.put("user.mayEditLibFolders", permissions.mayEditLibFolders());
        permissionParams.put("user.mayWriteUnsafeCode", permissions.mayWriteUnsafeCode());
        permissionParams.put("user.mayCreatePublishedAPIServices", permissions.mayCreatePublishedAPIServices());
        permissionParams.put("user.mayCreatePublishedProjects", permissions.mayCreatePublishedProjects());
        permissionParams.put("user.mayWriteInRootProjectFolder", permissions.mayWriteInRootProjectFolder());
        permissionParams.put("user.mayWriteSafeCode", permissions.mayWriteSafeCode());
        permissionParams.put("user.mayViewIndexedHiveConnections", permissions.mayViewIndexedHiveConnections());
        permissionParams.put("user.mayMoveProjects", permissions.mayMoveProjects());
        permissionParams.put("user.mayManageClusters", permissions.mayManageClusters());
        permissionParams.put("user.mayCreateCodeStudioTemplates", permissions.mayCreateCodeStudioTemplates());
        permissionParams.put("user.mayManageCodeStudioTemplates", permissions.mayManageCodeStudioTemplates());
        permissionParams.put("user.mayCreateActiveWebContent", permissions.mayCreateActiveWebContent());

        // Project level properties
        if (StringUtils.isNotBlank(projectKey)) {
            // A separate read transaction, opened with beginRead, covers both the project lookup
            // and all privilege checks on it, and closes after them.
            try (Transaction ignored = transactionService.beginRead()) {
                SerializedProject project;
                // An IOException during lookup is handled like a missing project. Either way
                // project is null, and no project keys are added.
                try {
                    project = projectsDAO.getOrNullUnsafe(projectKey);
                } catch (IOException e) {
                    logger.warnV("Project with key '%s' cannot be found", projectKey);
                    project = null;
                }
                if (project != null) {
                    permissionParams.put("project.isAdmin", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.ADMIN));
                    permissionParams.put("project.editPermissions", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS));
                    permissionParams.put("project.readProjectContent", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.READ_CONF));
                    permissionParams.put("project.writeProjectContent", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.WRITE_CONF));
                    permissionParams.put("project.exportDatasetsData", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA));
                    permissionParams.put("project.shareToWorkspaces", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.SHARE_TO_WORKSPACES));
                    permissionParams.put("project.readDashboards", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS));
                    permissionParams.put("project.writeDashboards", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS));
                    // Under any permissions version other than LEGACY, the
                    // project.moderateDashboards key is never put.
                    if (project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY) {
                        permissionParams.put("project.moderateDashboards", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS)); // Only if version is LEGACY
                    }
                    permissionParams.put("project.runScenarios", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.RUN_SCENARIOS));
                    permissionParams.put("project.manageDashboardAuthorizations", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS));
                    permissionParams.put("project.manageExposedElements", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS));
                    // As with moderateDashboards, project.manageAdditionalDashboardUsers exists
                    // only for LEGACY projects; canAccessProjectSecurity reads a missing key as
                    // false.
                    if (project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY) {
                        permissionParams.put("project.manageAdditionalDashboardUsers", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_ADDITIONAL_DASHBOARD_USERS)); // Only if version is LEGACY
                    }
                    permissionParams.put("project.executeApp", permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.EXECUTE_APP));

                    // Must come after the four privilege keys above, because
                    // canAccessProjectSecurity reads them back from this same map.
                    permissionParams.put("project.canAccessProjectSecurity", canAccessProjectSecurity(project, permissionParams));
                    // Checks the ADMIN privilege again instead of reading project.isAdmin, and is
                    // true only when the govern integration is enabled.
                    permissionParams.put("project.canAccessGovernSettings", governEnabled && permissionsService.hasProjectPrivilege(dssAuthCtx, project, Privileges.ProjectLevelPrivilegeType.ADMIN));
                }
            }
        }

        // These three keys are put even when no project is given. canAccessGovernNode is not
        // limited to admins, but the stories and business-app keys also require the user to be an
        // admin.
        permissionParams.put("appConfig.canAccessGovernNode", canAccessGovernNode);
        permissionParams.put("appConfig.canAccessStoriesSettings", storiesEnabled && permissions.isAdmin());
        permissionParams.put("appConfig.canAccessBusinessApps", businessAppsService.areBusinessAppsAllowed() && permissions.isAdmin());

        // Admin feature flags are added last. For non-admins, the isLdapActivated,
        // isSparkActivated and other appConfig.* feature keys never appear.
        if (permissions.isAdmin()) {
            getActivatedSettingsForAdmin(gs, permissionParams);
        }

        return permissionParams;
    }

    /*
    Project security tab is accessible if the user has (one of) the self-service privileges set to true
    AND project is not BUSINESS_APP.
     */
    @VisibleForTesting
    static boolean canAccessProjectSecurity(SerializedProject sp, Map<String, Boolean> permissionParams) {
            // Missing keys count as false through getOrDefault. Example: editPermissions true on a
            // BUSINESS_APP project gives false; the same flag on any other project type gives
            // true. A null map always gives false.
            return permissionParams != null
                &&
                (permissionParams.getOrDefault("project.manageDashboardAuthorizations", false)
                    || permissionParams.getOrDefault("project.manageExposedElements", false)
                    || permissionParams.getOrDefault("project.manageAdditionalDashboardUsers", false)
                    || permissionParams.getOrDefault("project.editPermissions",false))
                    && sp.projectType != SerializedProject.ProjectType.BUSINESS_APP;
    }
}
