/*
 * Serves the public REST endpoints under /publicapi/business-apps. Through them a caller can list
 * business applications, read and save their settings, list, create and upgrade project instances,
 * report one user's permissions on an instance, and install an application from an uploaded
 * archive. Every handler resolves the caller's AuthCtx from the request inside a read transaction,
 * and most run their permission checks there too. The heavier work then goes to
 * BusinessAppsService or BusinessAppStoreService, usually after that transaction closes. The
 * nested public classes are request and response shapes filled field by field from descriptors,
 * app records and serialized projects.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.businessapps.BusinessAppStoreService;
import com.daltetra.dip.businessapps.BusinessAppsDAO;
import com.daltetra.dip.businessapps.BusinessAppsService;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.BusinessAppDescriptor;
import com.daltetra.dip.businessapps.model.BusinessAppSettings;
import com.daltetra.dip.businessapps.model.CreateOrUpgradeInstanceParams;
import com.daltetra.dip.businessapps.model.CreateOrUpgradeInstanceResult;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * API to manage Business Applications
 */
@Controller
public class PublicAPIBusinessAppsController extends PublicAPIControllerBase {
    /**
     * Turns the request's ticket or API key into an AuthCtx. Every handler calls it inside a
     * transaction from transactionService.beginRead().
     */
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private BusinessAppsService businessAppsService;

    @Autowired
    private BusinessAppStoreService businessAppStoreService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UsersService usersService;

    /**
     * Summary of one application for the list endpoint. The constructor reads five descriptor
     * fields directly, so a null descriptor fails with a NullPointerException.
     */
    public static class BusinessAppListItem {
        public String id;
        public String version;
        public String name;
        public String description;
        public String documentationURL;

        public BusinessAppListItem(BusinessAppDescriptor descriptor) {
            this.id = descriptor.id;
            this.version = descriptor.version;
            this.name = descriptor.name;
            this.description = descriptor.description;
            this.documentationURL = descriptor.documentationURL;
        }
    }

    /**
     * Full view returned by get(). Web app id, code env and connections come from the descriptor,
     * while settings is whatever the BusinessApp record holds. That record holds settings only if
     * get() asked for READ_SETTINGS, which it does only for admins. The connections map is
     * assigned by reference, not copied.
     */
    public static class BusinessAppDetails extends BusinessAppListItem {
        public String webAppId;
        public String codeEnvName;
        public Map<String, String> connections;
        public BusinessAppSettings settings;

        public BusinessAppDetails(BusinessApp app) {
            super(app.desc);
            this.webAppId = app.desc.webAppId;
            this.codeEnvName = app.desc.codeEnvName;
            this.connections = app.desc.connections;
            this.settings = app.settings;
        }
    }

    /**
     * Instance summary built from a SerializedProject. It links a project to the application id
     * and version it was created from.
     */
    public static class BusinessAppInstanceItem {
        public String projectKey;
        public String name;
        public String businessAppId;
        public String businessAppVersion;

        public BusinessAppInstanceItem(SerializedProject sp) {
            this.projectKey = sp.projectKey;
            this.name = sp.name;
            this.businessAppId = sp.businessAppId;
            this.businessAppVersion = sp.businessAppVersion;
        }
    }

    /**
     * Result of getInstanceUserPermissions. The three flags are filled so that admin implies
     * writeProjectContent, which implies readProjectContent.
     */
    public static class BusinessAppInstanceUserPermissions {
        public String login;
        public boolean admin;
        public boolean readProjectContent;
        public boolean writeProjectContent;
    }

    /**
     * Body for createInstance. Only projectKey is checked as non-blank. projectName and shortDesc
     * are passed on as given, possibly null.
     */
    public static class CreateInstanceRequest {
        public String projectKey;
        public String projectName;
        public String shortDesc;
    }

    @AuditedCall({"msgType", "business-apps-list"})
    @RequestMapping(value = "/publicapi/business-apps/", method = RequestMethod.GET)
    public @ResponseBody List<BusinessAppListItem> list(HttpServletRequest req) throws Exception {
        // Declared outside the try block so the context outlives the transaction. It is assigned
        // once, so the filter lambda below can capture it.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // When business apps are not allowed, this endpoint returns an empty list instead of
        // throwing. get() calls checkBusinessAppsAllowedOrThrow for the same case.
        if (!businessAppsService.areBusinessAppsAllowed()) {
            return new ArrayList<>();
        }
        // Both read options are needed: the USE privilege filter reads app.settings, and the list
        // item is built from app.desc. Applications the caller cannot USE are dropped silently
        // rather than reported.
        return businessAppsService.list(
            BusinessAppsDAO.ReadOption.READ_DESCRIPTOR,
            BusinessAppsDAO.ReadOption.READ_SETTINGS
        ).stream()
            .filter(businessApp -> permissionsService.hasBusinessAppPrivilege(
                authCtx,
                businessApp.settings,
                BusinessAppsService.BusinessAppPrivilegeType.USE
            ))
            .map(app -> app.desc)
            .map(BusinessAppListItem::new)
            .collect(Collectors.toList());
    }

    @AuditedCall({"msgType", "business-app-get", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}", method = RequestMethod.GET)
    public @ResponseBody BusinessAppDetails get(
        HttpServletRequest request,
        @PathVariable String businessAppId
    ) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(request);
            businessAppsService.checkBusinessAppsAllowedOrThrow();
            permissionsService.checkBusinessAppPrivileges(
                authCtx,
                businessAppId,
                BusinessAppsService.BusinessAppPrivilegeType.USE
            );
        }
        // Only admins get settings in the details. For other callers the app is read with the
        // descriptor alone. Example: a non-admin with USE gets id, name, connections and so on,
        // with settings taken from a descriptor-only read.
        EnumSet<BusinessAppsDAO.ReadOption> options = EnumSet.of(BusinessAppsDAO.ReadOption.READ_DESCRIPTOR);
        if (permissionsService.isAdmin(authCtx)) {
            options.add(BusinessAppsDAO.ReadOption.READ_SETTINGS);
        }
        BusinessApp app = businessAppsService.getMandatory(businessAppId, options.toArray(BusinessAppsDAO.ReadOption[]::new));
        return new BusinessAppDetails(app);
    }

    @AuditedCall({"msgType", "business-app-get-settings", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/settings", method = RequestMethod.GET)
    public @ResponseBody BusinessAppSettings getSettings(
        HttpServletRequest request,
        @PathVariable String businessAppId
    ) throws Exception {
        // Computed inside the transaction because authCtx is scoped to the try block and is gone
        // once the settings are read below.
        boolean admin;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(request);
            admin = permissionsService.isAdmin(authCtx);
            permissionsService.checkBusinessAppPrivileges(
                authCtx,
                businessAppId,
                BusinessAppsService.BusinessAppPrivilegeType.USE
            );
        }
        BusinessAppSettings settings = businessAppsService.getMandatory(
            businessAppId,
            BusinessAppsDAO.ReadOption.READ_SETTINGS
        ).settings;
        // Callers with USE who are not admins still see the settings, but permissions and
        // defaultPermission are nulled on the fetched object before it is returned.
        if (!admin) {
            settings.permissions = null;
            settings.defaultPermission = null;
        }
        return settings;
    }

    @AuditedCall({"msgType", "business-app-save-settings", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/settings", method = RequestMethod.PUT)
    public @ResponseBody void saveSettings(
        HttpServletRequest request,
        @PathVariable String businessAppId,
        @RequestBody BusinessAppSettings settings
    ) throws Exception {
        // Saving requires instance admin rights only; no per-application privilege is checked. The
        // save itself runs after the read transaction closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(request);
            permissionsService.checkAdmin(authCtx);
        }
        businessAppsService.saveSettings(businessAppId, settings);
    }

    @AuditedCall({"msgType", "business-app-list-instances", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/instances", method = RequestMethod.GET)
    public @ResponseBody List<BusinessAppInstanceItem> listInstances(
        HttpServletRequest request,
        @PathVariable String businessAppId
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(request);
            permissionsService.checkBusinessAppPrivileges(
                authCtx,
                businessAppId,
                BusinessAppsService.BusinessAppPrivilegeType.USE
            );
            // The mapping runs inside the try block. The list is fully built before
            // try-with-resources closes the transaction on return.
            return businessAppsService.listInstancesUnsafe(authCtx, businessAppId).stream()
                .map(BusinessAppInstanceItem::new)
                .collect(Collectors.toList());
        }
    }

    @AuditedCall({"msgType", "business-app-create-instance", "businessAppId", "${businessAppId}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/instances", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<CreateOrUpgradeInstanceResult> createInstance(
        HttpServletRequest request,
        @PathVariable String businessAppId,
        @RequestBody CreateInstanceRequest createInstanceRequest
    ) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // The cast throws a ClassCastException if the resolved context is not a DSSAuthCtx,
            // before any privilege check runs. The narrower type is what createInstance takes.
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(request);
            permissionsService.checkBusinessAppPrivileges(
                authCtx,
                businessAppId,
                BusinessAppsService.BusinessAppPrivilegeType.CREATE
            );
        }
        // Runs after the privilege check, so a caller without CREATE gets the permission failure
        // even when projectKey is missing.
        checkNotBlank(createInstanceRequest.projectKey, "projectKey is required");
        CreateOrUpgradeInstanceParams params = new CreateOrUpgradeInstanceParams();
        params.businessAppId = businessAppId;
        params.projectKey = createInstanceRequest.projectKey;
        params.projectName = createInstanceRequest.projectName;
        params.shortDesc = createInstanceRequest.shortDesc;
        // Returns a FutureResponse, so the HTTP call answers without waiting for the instance to
        // be built.
        return businessAppsService.createInstance(authCtx, params);
    }

    @AuditedCall({"msgType", "business-app-upgrade-instance", "businessAppId", "${businessAppId}", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/instances/{projectKey}/upgrade", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<CreateOrUpgradeInstanceResult> upgradeInstance(
        HttpServletRequest request,
        @PathVariable String businessAppId,
        @PathVariable String projectKey
    ) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(request);
            permissionsService.checkBusinessAppPrivileges(
                authCtx,
                businessAppId,
                BusinessAppsService.BusinessAppPrivilegeType.CREATE
            );
            // The path ties the project to the application being checked. Without this check,
            // CREATE on application A would allow upgrading any project. Example: if project P
            // records businessAppId "B" and the path says "A", the second branch throws. A plain
            // project fails the first branch instead.
            SerializedProject sp = projectsService.getMandatory(projectKey);
            if (sp.projectType != SerializedProject.ProjectType.BUSINESS_APP) {
                throw new IllegalArgumentException("Project '" + projectKey + "' is not a Business Application instance");
            } else if (!businessAppId.equals(sp.businessAppId)) {
                throw new IllegalArgumentException(
                    "Project '" + projectKey + "' is not an instance of Business Application '" + businessAppId + "'"
                );
            }
        }
        // Runs outside the read transaction, with the same DSSAuthCtx that passed the CREATE
        // check.
        return businessAppsService.upgradeInstance(authCtx, businessAppId, projectKey);
    }

    @AuditedCall({
        "msgType", "business-app-instance-get-user-permissions",
        "businessAppId", "${businessAppId}",
        "projectKey", "${projectKey}",
        "userLogin", "${userLogin}"
    })
    @RequestMapping(value = "/publicapi/business-apps/{businessAppId}/instances/{projectKey}/permissions/{userLogin}", method = RequestMethod.GET)
    public @ResponseBody BusinessAppInstanceUserPermissions getInstanceUserPermissions(
        HttpServletRequest req,
        @PathVariable String businessAppId,
        @PathVariable String projectKey,
        @PathVariable String userLogin
    ) throws Exception {
        // Checked before any transaction or authentication, so a blank login fails fast for any
        // caller.
        checkNotBlank(userLogin, "user is required");

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Here the caller needs EDIT_PERMISSIONS on the project itself, not a business app
            // privilege. The project type and application id are then checked the same way as in
            // upgradeInstance.
            permissionsService.checkProjectPrivileges(
                authCtx,
                projectKey,
                Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS
            );
            SerializedProject sp = projectsService.getMandatory(projectKey);
            if (sp.projectType != SerializedProject.ProjectType.BUSINESS_APP) {
                throw new IllegalArgumentException("Project '" + projectKey + "' is not a Business Application instance");
            } else if (!businessAppId.equals(sp.businessAppId)) {
                throw new IllegalArgumentException(
                    "Project '" + projectKey + "' is not an instance of Business Application '" + businessAppId + "'"
                );
            }
            // Only internal users are looked up. A null result is turned into a NotFoundException
            // naming the login.
            UsersDAO.User user = usersService.getInternalUserOrNullUnsafe(userLogin);
            if (user == null) {
                throw new NotFoundException("User '" + userLogin + "' does not exist");
            }

            BusinessAppInstanceUserPermissions result = new BusinessAppInstanceUserPermissions();
            // The privileges below are evaluated as the target user, not as the caller, by
            // building an auth context for that user.
            DSSAuthCtx userAuthCtx = DSSAuthCtx.forUserLogin(user);
            result.login = userLogin;
            result.admin = permissionsService.hasProjectPrivilege(
                userAuthCtx,
                sp,
                Privileges.ProjectLevelPrivilegeType.ADMIN
            );
            // The || short-circuits, so once a higher level is granted the lower checks are
            // skipped. Example: a user with only READ_CONF gets admin false, writeProjectContent
            // false, readProjectContent true. A project admin gets all three true after a single
            // privilege check.
            result.writeProjectContent = result.admin || permissionsService.hasProjectPrivilege(
                userAuthCtx,
                sp,
                Privileges.ProjectLevelPrivilegeType.WRITE_CONF
            );
            result.readProjectContent = result.writeProjectContent || permissionsService.hasProjectPrivilege(
                userAuthCtx,
                sp,
                Privileges.ProjectLevelPrivilegeType.READ_CONF
            );
            return result;
        }
    }

    @AuditedCall({
        "msgType", "business-app-install-from-archive"
    })
    @RequestMapping(value = "/publicapi/business-apps/install-from-archive", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<BusinessAppStoreService.InstallationResult> installBusinessAppFromArchive(
        final HttpServletRequest req,
        @RequestParam("file") MultipartFile filePart
    ) throws Exception {
        // Installing from an archive is limited to instance admins. The check completes before any
        // upload bytes are written to disk.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // The temporary folder is not closed in this method. It is handed to startUploadAndInstall
        // together with the archive copied into it.
        AutoDelete tmpDir = DSSTempUtils.getTempFolder("business-app-uploads");
        // The upload is written to the archive path that BusinessAppStoreService derives from the
        // folder, which is where startUploadAndInstall is given the folder to work from.
        FileUtils.copyInputStreamToFile(
            filePart.getInputStream(),
            BusinessAppStoreService.getBusinessAppArchive(tmpDir)
        );
        return businessAppStoreService.startUploadAndInstall(tmpDir, authCtx);
    }
}
