/*
 * Exposes workspace management under /publicapi/workspaces: listing, creating, reading, updating
 * and deleting workspaces, managing the objects they hold, and reading info, data and meanings of
 * datasets shared into them. Each handler first validates path and body fields with require. It
 * then resolves the caller's auth context and checks workspace-level privileges inside a read or
 * write transaction. For datasets it also checks the read right on the referenced dataset in its
 * source project. Datastory changes, location lookups, streaming and meanings futures run after
 * that transaction closes, and object mutations then open a second write transaction to commit.
 * extractSettings and fromSettings convert between the Workspace model and the WorkspaceSettings
 * shape used in request and response bodies.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.IWorkspacePermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils;
import com.daltetra.dip.server.services.DatasetStreamService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.RefreshTableService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesDAO;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Most handlers return a JSON body through ResponseBody; getData and getMeanings are void and
 * write straight to the servlet response instead.
 */
@Controller
@RequestMapping("/publicapi/workspaces")
public class PublicAPIWorkspacesController extends PublicAPIControllerBase {

    /**
     * Resolves the caller's AuthCtx from the request. Handlers that write call the _NT variant
     * before their transaction opens, while read-only handlers call getTicketOrKey inside their
     * read transaction.
     */
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Every handler wraps its permission checks and model reads in a transaction from here, and
     * write handlers commit with a message naming the change.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Checks workspace-level privileges for settings, object listing and object adding. Object
     * removal, object edits and the dataset handlers go through workspacesService.checkPerm
     * instead.
     */
    @Autowired
    private IWorkspacePermissionsService workspacePermissionsService;

    @Autowired
    private WorkspacesService workspacesService;

    @Autowired
    private WorkspacesDAO workspacesDAO;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private DatasetStreamService datasetStreamService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private FutureService futureService;

    @Autowired
    private DataService dataService;

    @Autowired
    private NavigatorService navigatorService;

    @Autowired
    private RefreshTableService refreshTableService;

    /**
     * Supplies the latest successful build of a dataset for getDatasetInfo; a null result leaves
     * latestSuccessfulBuild null in the response.
     */
    @Autowired
    private ReadOnlyJobsInternalDB jobsDBService;

    /**
     * Messages for checkWorkspaceObject: the first when a body sets more than one of the four
     * object kinds, the second when it sets none.
     */
    private static final String AT_MOST_ONE_TYPE = "At most one of the following field must be provided: 'reference', 'appId', 'story', 'htmlLink'";
    private static final String AT_LEAST_ONE_TYPE = "At least one of the following field must be provided: 'reference', 'appId', 'story', 'htmlLink'";

    /**
     * Optional body of getMeanings. A request without a body is replaced by a fresh instance, so
     * every field takes its default.
     */
    public static class MeaningsRequest {
        public DatasetSelectionToMemTable selection;
        /**
         * Passed on as Boolean.TRUE.equals(allowCache), so both FALSE and an explicit null leave
         * the cache disabled.
         */
        public Boolean allowCache = Boolean.FALSE;
        public FilterRequest filters;
        public String requestedSampleId;
        public Integer nbCols;

        /**
         * Validated by getScriptOrigin: only an empty string, null, or DATASET_EXPLORE in any
         * letter case is accepted.
         */
        public String origin;
    }

    /**
     * Response of getDatasetInfo, flattening the dataset descriptor, its location info and its
     * last successful build into one JSON object.
     */
    public static class WorkspaceDatasetInfo {
        /**
         * Keeps only the end time of a build record in the response.
         */
        public static class ObjectBuild {
            public long buildEndTime;

            public ObjectBuild(ReadOnlyJobsInternalDB.ObjectBuild lastBuild) {
                this.buildEndTime = lastBuild.buildEndTime;
            }
        }

        /**
         * Copies descriptor fields and location info one to one. datasetFullInfo.versioning is
         * dereferenced unconditionally, so it must be non-null when this runs, and its
         * lastModifiedBy must be set whenever its time wins below.
         */
        public WorkspaceDatasetInfo(NavigatorService.DatasetFullInfo datasetFullInfo, CodeBasedRecipeDatasetInfoHelper.LocationInfo datasetLocationInfo, ReadOnlyJobsInternalDB.ObjectBuild latestSuccessfulBuild) {
            this.type = datasetFullInfo.dataset.type;
            this.formatType = datasetFullInfo.dataset.formatType;
            this.schema = datasetFullInfo.dataset.getSchema();
            this.tags = datasetFullInfo.dataset.tags;
            this.name = datasetFullInfo.dataset.name;
            this.projectKey = datasetFullInfo.dataset.projectKey;
            this.managed = datasetFullInfo.dataset.managed;
            this.connectionInfo = datasetLocationInfo.info;
            this.connectionInfoType = datasetLocationInfo.locationInfoType;
            this.versionTag = datasetFullInfo.dataset.versionTag;

            // No successful build gives a null field rather than an empty ObjectBuild.
            this.latestSuccessfulBuild = (latestSuccessfulBuild != null) ? new ObjectBuild(latestSuccessfulBuild) : null;

            // Use the versioning info when it is more recent than the dataset's version tag
            long versionTagLastModifiedOn = this.versionTag != null ? datasetFullInfo.dataset.versionTag.getLastModifiedOn() : 0;
            // Example: a tag modified at 1000 with version 3, against versioning modified at 2000,
            // becomes a tag by the versioning user at 2000 that is still version 3. A missing tag
            // counts as time 0, so any positive versioning time creates a tag with version 1.
            // Equal times keep the existing tag.
            if (datasetFullInfo.versioning.lastModifiedOn > versionTagLastModifiedOn) {
                this.versionTag = new VersionTag(datasetFullInfo.versioning.lastModifiedBy.login, datasetFullInfo.versioning.lastModifiedOn,
                        this.versionTag != null ? this.versionTag.versionNumber : 1);
            }
        }

        public String projectKey;
        public String name;
        public String type;
        public List<String> tags;

        public Schema schema;
        public String formatType;
        /**
         * This field and connectionInfo come from the location helper, not from the dataset
         * descriptor.
         */
        public CodeBasedRecipeDatasetInfoHelper.LocationInfoType connectionInfoType;
        public Map<String, Object> connectionInfo;
        public boolean managed;
        public VersionTag versionTag;
        public ObjectBuild latestSuccessfulBuild;
    }

    /**
     * Request body for create and save, and response for list and get. The three currentUser
     * fields are only filled on output by extractSettings; neither fromSettings nor the save
     * handler reads them.
     */
    public static class WorkspaceSettings {
        public String workspaceKey;
        public String displayName;
        public String color;
        public String description;
        /**
         * Starts as an empty list so checkPermissionsAreValid can iterate it. On output it is null
         * for callers without ADMIN on the workspace.
         */
        public List<BasePermissions.PermissionItem> permissions = new ArrayList<>();

        public BasePermissions.Permissions currentUserPermissions;
        /**
         * This flag and the next come from the caller's license profile, not from workspace
         * privileges.
         */
        public boolean currentUserMayEditStories;
        public boolean currentUserMayReadStories;
    }

    /**
     * Lists each workspace that listAccessibleWorkspacesUnsafe returns for the caller. collect
     * consumes the stream inside the try block, so extractSettings runs for each workspace while
     * the read transaction is still open.
     */
    @AuditedCall({"msgType", "workspaces-list"})
    @RequestMapping(value="/", method= RequestMethod.GET)
    public @ResponseBody List<WorkspaceSettings> listWorkspaces(HttpServletRequest req) throws Exception {
        try (final Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            Function<Workspace, WorkspaceSettings> extractSettings = workspace -> extractSettings(authCtx, workspace);
            List<Workspace> workspaces = workspacesService.listAccessibleWorkspacesUnsafe(authCtx);
            return workspaces
                    .stream().map(extractSettings)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Create a new workspace
     */
    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public @ResponseBody ResponseMessage createWorkspace(HttpServletRequest req, HttpServletResponse resp,
                                                         @RequestBody WorkspaceSettings workspace) throws Exception {
        // All body validation happens before authentication or any transaction, so a malformed
        // body is rejected without a store access.
        require(StringUtils.isNotBlank(workspace.workspaceKey), "Required field 'workspaceKey' is missing");
        require(WorkspacesService.isValidWorkspaceKey(workspace.workspaceKey), "Field 'workspaceKey' contains invalid character");
        require(StringUtils.isNotBlank(workspace.displayName), "Required field 'displayName' is missing");
        // Each permission entry must name exactly one principal; see checkPermissionsAreValid.
        checkPermissionsAreValid(workspace.permissions);

        // The DSS-specific context supplies the auth source and global permissions tested below.
        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Project-scoped API keys are refused whatever their permissions. For other callers,
            // the global mayCreateWorkspaces permission decides.
            if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateWorkspaces()) {
                throw new SecurityException("You may not create new workspaces");
            }
            // A duplicate key is rejected as a malformed request before createWorkspace is
            // reached.
            if (workspacesService.hasWorkspace(workspace.workspaceKey)) {
                throw new DKUControllerBase.MalformedRequestException(String.format("Workspace %s already exists", workspace.workspaceKey));
            }
            // fromSettings carries over only key, display name, color, description and
            // permissions.
            workspacesService.createWorkspace(authCtx, fromSettings(workspace));
            t.commit("Created workspace " + workspace.workspaceKey);

            // This handler uses AuditInline and emits its own event. The event comes after commit,
            // so a commit that throws emits nothing.
            auditTrailService.generic("workspace-create")
                    .with("workspaceKey", workspace.workspaceKey)
                    .emit();
        }
        return new ResponseMessage("Created workspace " + workspace.workspaceKey);
    }

    /**
     * Delete a workspace.
     */
    @AuditedCall({"msgType", "workspace-delete", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey:.+}", method = RequestMethod.DELETE)
    public @ResponseBody ResponseMessage deleteWorkspace(HttpServletRequest req, HttpServletResponse resp,
                                                         @PathVariable String workspaceKey) throws Exception {
        // The {workspaceKey:.+} mapping keeps a key that contains a dot whole, instead of Spring
        // taking the part after the dot as a file suffix.
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Only ADMIN on the workspace may delete it. The check runs inside the same write
            // transaction as the deletion.
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.ADMIN});
            workspacesService.deleteWorkspace(workspaceKey);
            t.commit("Deleted workspace " + workspaceKey);
        }
        return new ResponseMessage("Deleted workspace " + workspaceKey);
    }

    /**
     * Get the properties of a workspace.
     */
    @AuditedCall({"msgType", "workspace-get-settings", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey:.+}", method = RequestMethod.GET)
    public @ResponseBody WorkspaceSettings getWorkspaceSettings(HttpServletRequest req,
                                                                @PathVariable String workspaceKey) throws Exception {
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");
        try (final Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            assert authCtx != null;
            // READ is enough to view settings, but extractSettings still returns permissions as
            // null unless the caller is also ADMIN.
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.READ});
            return extractSettings(authCtx, workspacesService.getWorkspace(authCtx, workspaceKey, true, false));
        }
    }

    /**
     * Set the properties of a workspace.
     */
    @AuditedCall({"msgType", "workspace-save-settings", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey:.+}", method = RequestMethod.PUT)
    public @ResponseBody ResponseMessage saveWorkspaceSettings(HttpServletRequest req, HttpServletResponse resp,
                                                               @PathVariable String workspaceKey,
                                                               @RequestBody WorkspaceSettings settings) throws Exception {
        // The body's workspaceKey is ignored; the path key alone selects the workspace to update.
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");
        require(StringUtils.isNotBlank(settings.displayName), "Required field 'displayName' is missing");
        checkPermissionsAreValid(settings.permissions);

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            Workspace workspace = workspacesService.getWorkspace(authCtx, workspaceKey);
            // Existence is tested before privileges, so a missing workspace yields a
            // malformed-request error even for a caller who lacks ADMIN.
            if (workspace == null) {
                throw new DKUControllerBase.MalformedRequestException(String.format("Workspace %s does not exist", workspaceKey));
            }
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.ADMIN});

            // Only these four fields are overwritten. The key, the workspace's objects and any
            // other state stay as loaded, and the permissions list is replaced wholesale, so an
            // empty list clears all entries.
            workspace.displayName = settings.displayName;
            workspace.color = settings.color;
            workspace.description = settings.description;
            workspace.permissions = settings.permissions;
            workspacesService.updateWorkspace(authCtx, workspace);
            t.commit("Updated workspace settings for " + workspaceKey);
        }
        return new ResponseMessage("Updated workspace " + workspaceKey);
    }

    /**
     * List objects in a workspace.
     */
    @AuditedCall({"msgType", "workspace-objects-list", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey}/objects", method = RequestMethod.GET)
    @ResponseBody
    public List<Workspace.WorkspaceObject> listWorkspaceObjects(HttpServletRequest req, HttpServletResponse resp,
                                                                @PathVariable String workspaceKey) throws Exception {
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        AuthCtx authCtx;
        Workspace workspace;

        // authCtx and workspace are declared outside the try so they outlive the read transaction
        // and can be used by the enrichment step below.
        try (final Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.READ});
            workspace = workspacesService.getWorkspace(authCtx, workspaceKey, false, true);
        }

        // Interest data is added after the read transaction closes, through the _NT variant. The
        // returned list is the workspace's own objects list, enriched in place.
        workspacesService.enrichWithInterest_NT(authCtx, workspace);
        return workspace.workspaceObjects;
    }

    /**
     * Get a specific object in a workspace.
     */
    @AuditedCall({"msgType", "workspace-object-get", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/objects/{workspaceObjectId}", method = RequestMethod.GET)
    @ResponseBody
    public Workspace.WorkspaceObject getWorkspaceObject(HttpServletRequest req, HttpServletResponse resp,
                                                        @PathVariable String workspaceKey,
                                                        @PathVariable String workspaceObjectId) throws Exception {
        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        AuthCtx authCtx;
        Workspace workspace;

        try (final Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.READ});
            workspace = workspacesService.getWorkspace(authCtx, workspaceKey, false, true);
        }

        // Every object is enriched before the requested one is picked. An id absent from the
        // workspace becomes NotFoundException rather than a null body.
        workspacesService.enrichWithInterest_NT(authCtx, workspaceKey, workspace.workspaceObjects);
        Workspace.WorkspaceObject objectWithId = WorkspacesService.findObjectWithId(workspace, workspaceObjectId);
        if (objectWithId == null) {
            throw new NotFoundException(String.format("Object with id:%s cannot be found in the workspace:%s", workspaceObjectId, workspaceKey));
        }
        return objectWithId;
    }

    /**
     * Carries the id that addObject assigns to the new workspace object.
     */
    public static class WorkspaceAddObjectResponse {
        public String id;
    }

    /**
     * Add an object to a workspace
     */
    @AuditedCall({"msgType", "workspace-add-object", "workspaceKey", "${workspaceKey}"})
    @RequestMapping(value = "/{workspaceKey}/objects", method = RequestMethod.POST)
    @ResponseBody
    public WorkspaceAddObjectResponse addWorkspaceObject(HttpServletRequest req, HttpServletResponse resp,
                                                         @PathVariable String workspaceKey,
                                                         @RequestBody Workspace.WorkspaceObject workspaceObject) throws Exception {
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");
        // checkWorkspaceObject requires exactly one of reference, appId, story or htmlLink before
        // any auth work.
        checkWorkspaceObject(workspaceObject);

        WorkspaceAddObjectResponse result = new WorkspaceAddObjectResponse();
        Workspace workspace;

        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        try (final Transaction ignored = transactionService.beginRead()) {
            // Sharing rights apply only to objects that needsShareToWorkspaceRights flags. Those
            // need the global share permission and, when they reference a project object,
            // SHARE_TO_WORKSPACES on that project too.
            if (WorkspacesService.needsShareToWorkspaceRights(workspaceObject)) {
                if (!authCtx.getPermissions().mayShareToWorkspaces()) {
                    throw new SecurityException("You may not share objects to workspaces");
                }
                if (workspaceObject.reference != null) {
                    permissionsService.checkProjectPrivileges(authCtx, workspaceObject.reference.projectKey,
                            new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.SHARE_TO_WORKSPACES});
                }
            }

            // WRITE on the target workspace is required for every object kind, after the sharing
            // checks.
            workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.WRITE});
            workspace = workspacesDAO.getMandatory(workspaceKey);
        }

        // Datastories for the new object are created between the read and write transactions. If
        // this step throws, addObject is never reached and nothing is added.
        workspacesService.createDatastories(authCtx, workspace, Collections.singletonList(workspaceObject));
        try (final RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            result.id = workspacesService.addObject(authCtx, workspaceKey, workspaceObject);
            t.commit("Added object to workspace " + workspaceKey);
        }
        return result;
    }

    /**
     * Remove an object from a workspace
     */
    @AuditedCall({"msgType", "workspace-remove-object", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/objects/{workspaceObjectId}", method = RequestMethod.DELETE)
    public @ResponseBody ResponseMessage removeWorkspaceObject(HttpServletRequest req, HttpServletResponse resp,
                                                               @PathVariable String workspaceKey,
                                                               @PathVariable String workspaceObjectId) throws Exception {
        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        Workspace workspace;
        List<Workspace.WorkspaceObject> objectsToRemove;

        // The WRITE check and the object lookup share this transaction, and nothing in it is
        // committed.
        try (final Transaction ignored = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            workspacesService.checkPerm(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.WRITE});
            workspace = workspacesDAO.getMandatory(workspaceKey);
            // The object found by id goes as a one-element list to both deleteDatastories and
            // removeObjects, so both steps act on the same object.
            objectsToRemove = Collections.singletonList(WorkspacesService.findObjectWithId(workspace, workspaceObjectId));
        }
        // Datastories are deleted before the object leaves the workspace. If this throws, the
        // object stays in place.
        workspacesService.deleteDatastories(authCtx, workspace, objectsToRemove);
        try (final RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            boolean removed = workspacesService.removeObjects(authCtx, workspace, objectsToRemove);
            // A false result from removeObjects becomes NotFoundException, and throwing before
            // commit leaves this transaction uncommitted.
            if (!removed) {
                throw new NotFoundException(String.format("Workspace object %s cannot be found in workspace %s", workspaceObjectId, workspaceKey));
            }
            t.commit("Removed object from workspace " + workspaceKey);

        }
        return new ResponseMessage("Removed workspace object " + workspaceObjectId);
    }

    /**
     * Edit an object in a workspace
     */
    @AuditedCall({"msgType", "workspace-edit-object", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/objects/{workspaceObjectId}", method = RequestMethod.PUT)
    @ResponseBody
    public ResponseMessage editWorkspaceObject(HttpServletRequest req, HttpServletResponse resp,
                                               @PathVariable String workspaceKey,
                                               @PathVariable String workspaceObjectId,
                                               @RequestBody Workspace.WorkspaceObject newData) throws Exception {
        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
        Workspace workspace;

        try (final Transaction ignored = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            workspacesService.checkPerm(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.WRITE});
            workspace = workspacesDAO.getMandatory(workspaceKey);
        }
        // The path id overwrites any id in the body, so the edit always targets the object named
        // in the URL.
        newData.id = workspaceObjectId;
        // The datastory update runs outside both transactions and before the workspace object
        // itself is updated.
        workspacesService.updateDatastory(authCtx, workspace, newData);
        try (final RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            workspacesService.updateWorkspaceObject(authCtx, workspace, newData);
            t.commit("Edited object from workspace " + workspaceKey);
        }
        return new ResponseMessage("Edited workspace object " + workspaceObjectId);
    }

    // ---------------------------------------------------------
    // Datasets
    // ---------------------------------------------------------

    /**
     * Get information about a dataset in a workspace
     *
     * Get the following information on a dataset present in a workspace:
     * - name
     * - type
     * - format type
     * - current schema
     * - connection info type and connection info
     * - defined tags
     */
    @AuditedCall({"msgType", "workspace-dataset-get", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/datasets/{workspaceObjectId}", method = RequestMethod.GET)
    public @ResponseBody
    WorkspaceDatasetInfo getDatasetInfo(HttpServletRequest req,
                                        @PathVariable String workspaceKey,
                                        @PathVariable String workspaceObjectId) throws Exception {
        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        AuthCtx authCtx;
        NavigatorService.DatasetFullInfo datasetFullInfo;
        Dataset dataset;

        try (final Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Workspace READ is checked first. getDatasetReferenceAndCheckRights then requires the
            // object to be a dataset in this workspace that the caller may read in its source
            // project.
            workspacesService.checkPerm(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.READ});
            TaggableObjectsService.TaggableObjectRef datasetReference = getDatasetReferenceAndCheckRights(authCtx, workspaceKey, workspaceObjectId);
            // The descriptor is read with getMandatoryUnsafe after the access checks just above,
            // and is converted to a Dataset for the location helper.
            datasetFullInfo = new NavigatorService.DatasetFullInfo(datasetsDAO.getMandatoryUnsafe(datasetReference.projectKey, datasetReference.id));
            dataset = Dataset.fromSerializedUnsafe(datasetFullInfo.dataset);
        }

        // Location info, navigator info and build history are gathered after the read transaction
        // closes. addInfo_NT is called on datasetFullInfo before the WorkspaceDatasetInfo
        // constructor reads its versioning field.
        CodeBasedRecipeDatasetInfoHelper.LocationInfo datasetLocationInfo = new CodeBasedRecipeDatasetInfoHelper().getDatasetLocationInfo_NT(authCtx, dataset, false);
        navigatorService.addInfo_NT(datasetFullInfo, authCtx);
        // The build lookup is keyed by the dataset's own project key and id, not by the workspace.
        ReadOnlyJobsInternalDB.ObjectBuild latestSuccessfulBuild = jobsDBService.getLatestSuccessfulBuildForObject(datasetFullInfo.dataset.projectKey, datasetFullInfo.dataset.getId());
        return new WorkspaceDatasetInfo(datasetFullInfo, datasetLocationInfo, latestSuccessfulBuild);
    }

    /**
     * Stream the data of a dataset in a workspace
     */
    @AuditedCall({"msgType", "workspace-dataset-read-data", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/datasets/{workspaceObjectId}/data", method = RequestMethod.POST)
    public void getData(HttpServletRequest req, HttpServletResponse resp,
                                        @PathVariable String workspaceKey,
                                        @PathVariable String workspaceObjectId,
                                        @RequestBody DatasetReadAPIUtils.DatasetStreamingRequestSettings settings) throws Exception {
        require(StringUtils.isNotBlank(workspaceObjectId), "required 'workspaceObjectId' path parameter.");
        require(StringUtils.isNotBlank(workspaceKey), "required 'workspaceKey' path parameter.");

        AuthCtx authCtx;
        Dataset dataset;

        // Both checks and the dataset lookup run inside the read transaction; streaming happens
        // only after it closes.
        try (final Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            workspacesService.checkPerm(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.READ});
            TaggableObjectsService.TaggableObjectRef datasetReference = getDatasetReferenceAndCheckRights(authCtx, workspaceKey, workspaceObjectId);
            dataset = datasetAccessService.getMandatory(datasetReference.projectKey, datasetReference.id);
        }

        // Output goes directly to resp. Format, columns, partitions, filter, sampling and read
        // session come from the body unchanged.
        datasetStreamService.doStream(resp, authCtx, dataset,
                settings.format, settings.formatParams,
                settings.columns, settings.partitions, settings.filterExpression, settings.sampling, settings.readSessionId);
    }

    /**
     * Get meanings dataset in a workspace
     *
     * Computes the meanings of a dataset, with optional sampling selection and filtering,
     * and writes the future's response as JSON.
     */
    @AuditedCall({"msgType", "workspace-dataset-get", "workspaceKey", "${workspaceKey}", "workspaceObjectId", "${workspaceObjectId}"})
    @RequestMapping(value = "/{workspaceKey}/datasets/{workspaceObjectId}/meanings", method = RequestMethod.POST)
    public void getMeanings(HttpServletRequest req, HttpServletResponse resp,
                            @PathVariable String workspaceKey,
                            @PathVariable String workspaceObjectId,
                            @RequestBody(required = false) MeaningsRequest request) throws Exception {
        // A request without a body means no selection, no filters, cache off and origin null.
        // getScriptOrigin maps that null origin to DATASET_EXPLORE.
        if (request == null) {
            request = new MeaningsRequest();
        }
        RefreshTableService.MeaningsFutureThread ft;

        try (final Transaction ignored = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            workspacesService.checkPerm(authCtx, workspaceKey,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.READ});
            TaggableObjectsService.TaggableObjectRef datasetReference = getDatasetReferenceAndCheckRights(authCtx, workspaceKey, workspaceObjectId);
            Dataset ds = datasetAccessService.getMandatory(datasetReference.projectKey, datasetReference.id);
            // The script carries the origin, the dataset's project key and any selection; see
            // buildShakerScript.
            SerializedShakerScript script = buildShakerScript(datasetReference, request);

            // The meanings future is built inside the read transaction but is only run after it
            // closes.
            ft = refreshTableService.getMeaningsFuture(authCtx, ds, script,
                    Boolean.TRUE.equals(request.allowCache), request.nbCols, request.filters, request.requestedSampleId);
        }


        // The future's FutureResponse is written as JSON, with the TypeToken keeping the
        // MeaningsResponse generic type for serialization.
        writeJSON(resp, futureService.runFuture(ft, 2000, new TypeToken<FutureResponse<RefreshTableService.MeaningsResponse>>(){}));
    }

    /**
     * Loads the workspace without a privilege check, so callers must check workspace access first;
     * each caller here calls checkPerm just before. findDatasetWithId only matches dataset
     * objects, so the id of any other object kind gives NotFoundException. The caller also needs
     * dashboard read permission on the dataset in its source project.
     */
    private TaggableObjectsService.TaggableObjectRef getDatasetReferenceAndCheckRights(AuthCtx authCtx, String workspaceKey, String workspaceObjectId) throws IOException, DKUSecurityException {
        Workspace workspace = workspacesService.getRawWorkspaceUnsafe(workspaceKey);
        Workspace.WorkspaceObject workspaceObject = WorkspacesService.findDatasetWithId(workspace, workspaceObjectId);
        if (workspaceObject == null) {
            throw new NotFoundException("Cannot find workspace object of type DATASET with id: " + workspaceObjectId);
        }
        assert workspaceObject.reference != null;
        permissionsService.checkReadDashboardPermission(authCtx, workspaceObject.reference.projectKey,
                ITaggingService.TaggableType.DATASET, workspaceObject.reference.id);
        return workspaceObject.reference;
    }

    /**
     * Builds a minimal script for the meanings computation: origin, context project key and, when
     * given, the sampling selection. Every other script field keeps its default.
     */
    private SerializedShakerScript buildShakerScript(TaggableObjectsService.TaggableObjectRef reference, MeaningsRequest request) {
        SerializedShakerScript script = new SerializedShakerScript();
        if (request == null) {
            request = new MeaningsRequest();
        }

        script.origin = getScriptOrigin(request);
        script.contextProjectKey = reference.projectKey;
        if (request.selection != null) {
            // Without a selection, the default explorationSampling selection is left in place.
            script.explorationSampling.selection = request.selection;
        }
        return script;
    }

    /**
     * Traces: an empty string gives null, null gives DATASET_EXPLORE, "dataset_explore" gives
     * DATASET_EXPLORE, and any other text such as "OTHER" throws IllegalArgumentException.
     */
    private SerializedShakerScript.ShakerOrigin getScriptOrigin(MeaningsRequest request) {
        if (Objects.equals(request.origin, "")) {
            return null;
        }
        // equalsIgnoreCase is called on the constant, so a null origin cannot throw here, and the
        // null test lets it fall through to DATASET_EXPLORE.
        if (!SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE.name().equalsIgnoreCase(request.origin) && request.origin != null) {
            throw new IllegalArgumentException("origin field can only be empty, null or 'DATASET_EXPLORE'");
        }
        return SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE;
    }

    // ---------------------------------------------------------
    // Utilities
    // ---------------------------------------------------------

    private void checkPermissionsAreValid(List<BasePermissions.PermissionItem> permissions) {
        // Null entries in the list are skipped.
        for (BasePermissions.PermissionItem permissionItem : permissions) {
            if (permissionItem == null) continue;
            String msg = "Need exactly one of these fields: 'group', 'user', 'pendingUserEmail'.";
            // XOR of the three non-null tests is true for one or three set fields. The second
            // clause rules out three, since group and user would both be set. So exactly one
            // passes: for example, group plus user fails, while user alone passes.
            require((permissionItem.group != null ^ permissionItem.user != null ^ permissionItem.pendingUserEmail != null) &&
                             (permissionItem.group == null || permissionItem.user == null),
                    msg);
            if (permissionItem.group != null) {
                require(!permissionItem.group.isEmpty(), "Required field 'group' is empty.");
            } else if (permissionItem.user != null) {
                require(!permissionItem.user.isEmpty(), "Required field 'user' is empty.");
            } else {
                // A pending email only needs an '@' after its first character: "a@b" passes, while
                // "@b" and "ab" fail.
                require(permissionItem.pendingUserEmail.indexOf('@') > 0,
                        "Permission field 'pendingUserEmail' must be a valid email");
            }
        }
    }

    @VisibleForTesting
    void checkWorkspaceObject(Workspace.WorkspaceObject object) {
        if (object.reference != null) {
            require(object.appId == null && object.htmlLink == null && object.story == null, AT_MOST_ONE_TYPE);
            require(StringUtils.isNotBlank(object.reference.projectKey), "Field 'projectKey' must be provided for object references");
            require(object.reference.type != null, "Field 'type' must be provided for object references");
            require(StringUtils.isNotBlank(object.reference.id), "Field 'id' must be provided for object references");
        } else if (object.appId != null) {
            require(object.htmlLink == null && object.story == null, AT_MOST_ONE_TYPE);
            require(StringUtils.isNotBlank(object.appId), "Field 'appId' cannot be blank");
        } else if (object.story != null) {
            require(object.htmlLink == null, AT_MOST_ONE_TYPE);
            require(StringUtils.isNotBlank(object.story.title), "Field 'title' must be provided for story");
            // A story must carry at least one reference in its references list.
            require(object.story.references.size() > 0, "Field 'references' must be provided for story");
        } else if (object.htmlLink != null) {
            require(StringUtils.isNotBlank(object.htmlLink.url), "Field 'url' must be provided for HTML links");
        } else {
            throw new DKUControllerBase.MalformedRequestException(AT_LEAST_ONE_TYPE);
        }
    }

    /**
     * The ADMIN test uses hasWorkspacePrivileges, so a non-admin gets null permissions instead of
     * an error. A DKUSecurityException is logged and also yields null permissions, so one failing
     * workspace does not fail the whole listing.
     */
    private WorkspaceSettings extractSettings(AuthCtx authCtx, Workspace workspace) {
        boolean withPermissions = false;
        try {
            withPermissions = workspacePermissionsService.hasWorkspacePrivileges(authCtx, workspace,
                    new Privileges.WorkspaceLevelPrivilegeType[]{Privileges.WorkspaceLevelPrivilegeType.ADMIN});
        } catch (DKUSecurityException e) {
            logger.warn("Cannot test if user is workspace admin", e);
        }
        WorkspaceSettings settings = new WorkspaceSettings();
        settings.workspaceKey = workspace.workspaceKey;
        settings.displayName = workspace.displayName;
        settings.color = workspace.color;
        settings.description = workspace.description;
        settings.permissions = withPermissions ? workspace.permissions : null;
        // Copied as the workspace was loaded; this method computes nothing for it.
        settings.currentUserPermissions = workspace.currentUserPermissions;
        // The license profile is looked up once per flag, each time from the caller's user
        // profile.
        settings.currentUserMayEditStories = licenseEnforcementService.getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayWriteStories;
        settings.currentUserMayReadStories = licenseEnforcementService.getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayReadStories;
        return settings;
    }

    /**
     * Copies only the settable fields into a new Workspace. The currentUser response fields are
     * dropped, and no workspace objects are taken from the settings.
     */
    private static Workspace fromSettings(WorkspaceSettings settings) {
        Workspace workspace = new Workspace();
        workspace.workspaceKey = settings.workspaceKey;
        workspace.displayName = settings.displayName;
        workspace.color = settings.color;
        workspace.description = settings.description;
        workspace.permissions = settings.permissions;
        return workspace;
    }
}
