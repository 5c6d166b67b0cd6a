/*
 * Central service for projects. It reads each project's params.json through the thread's
 * transaction, creates and saves projects, and builds their summaries for lists and the home page.
 * It answers permission questions by combining project privileges from the permissions service
 * with the project's dashboard authorizations and its exposed objects. Writes join the caller's
 * write transaction and hold back timeline updates and change events until it ends. Deletion
 * checks ADMIN up front, then runs as a background future that commits the removal and deletes
 * folders and data.
 */
package com.daltetra.dip.server.services;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.docportal.PythonDocPortalService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionOptions;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;

/**
 * The projects of the instance, read in the thread's transaction.
 */
@Service
public class ProjectsService {
    @Autowired @Lazy private IPermissionsService permissionsService;
    @Autowired @Lazy private UIAuthService uiAuthService;

    static String paramsPath(String projectKey) {
        // Path of a project's settings in the config store; whether it exists decides what counts
        // as a project here and in the folder clean-up.
        return "projects/" + projectKey + "/params.json";
    }

    /** The project, with no permission check; null if it does not exist. */
    public SerializedProject getOrNullUnsafe(String projectKey) {
        // A key that is null or empty, or that holds / or .., returns null without a read, since
        // it would name another path than the project's own params.json.
        if (projectKey == null || projectKey.isEmpty() || projectKey.contains("/") || projectKey.contains("..")) return null;
        return TransactionContext.retrieve().readObjectUnsafe(paramsPath(projectKey), SerializedProject.class);
    }

    /** Letters, digits and underscores only. */
    public static boolean isValidProjectKey(String projectKey) {
        // For example MY_PROJ1 passes, while my-proj or an empty key fail; create rejects keys
        // that fail.
        return projectKey != null && projectKey.matches("[A-Za-z0-9_]+");
    }

    /**
     * Writes a new project in the thread's write transaction. The project's folder is a git
     * repository of its own, in which the transaction's commit records the project's files.
     */
    public void create(SerializedProject project, TaggableObjectChangedEvent.ProjectEditSubtype editSubtype, String projectFolderId) {
        // Checked first, so an invalid key touches neither the disk nor the transaction.
        if (!isValidProjectKey(project.projectKey)) throw new IllegalArgumentException("Invalid project key: " + project.projectKey);
        File dir = ApplicationConfigurator.getFile("config", "projects", project.projectKey);
        // The repository is only initialized when .git is missing, so an existing folder keeps its
        // history.
        if (!new File(dir, ".git").exists()) {
            dir.mkdirs();
            try {
                // The Git handle is closed at once; only the repository on disk is needed.
                Git.init().setDirectory(dir).setInitialBranch("master").call().close();
            } catch (GitAPIException e) {
                throw new IllegalStateException("Cannot create the git repository of project " + project.projectKey, e);
            }
        }
        // Folder placement follows the save in the same write transaction; an unknown folder id
        // throws not found.
        save(project, editSubtype);
        projectFoldersService.addProjectToFolder(projectFolderId, project.projectKey);
    }

    public void save(SerializedProject project, TaggableObjectChangedEvent.ProjectEditSubtype editSubtype) {
        RWTransaction t = TransactionContext.retrieveWrite();
        // Checked before writing, so the first save of a key counts as a creation: the timeline
        // and the event then say create, and later saves say edit.
        boolean created = !t.exists(paramsPath(project.projectKey));
        t.writeObject(paramsPath(project.projectKey), project);
        // The author is taken now, because the timeline update runs only after commit.
        String user = t.getUser() == null ? null : t.getUser().getAssociatedDSSUserOrIdentifier();
        // Deferred, so nothing reaches the timeline unless the transaction commits.
        t.afterCommit(() -> timelinesService.recordProjectChange(project.projectKey, created, editSubtype, user));
        TaggableObjectChangedEvent e = new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, project.projectKey, project.projectKey,
                (AuthCtx) null, created ? TaggableObjectChangedEvent.ActionType.PROJECT_CREATE : TaggableObjectChangedEvent.ActionType.PROJECT_EDIT);
        e.projectEditSubtype = editSubtype;
        // Published only once the transaction ends; the event carries no AuthCtx.
        pubSub.publishAfterTransaction(e);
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
        // Example: mode WRITE needs WRITE_CONF; a caller without it but with READ_DASHBOARDS is
        // then checked against the dashboard authorizations.
        ProjectLevelPrivilegeType needed = switch (mode) {
            case READ -> ProjectLevelPrivilegeType.READ_CONF;
            case WRITE -> ProjectLevelPrivilegeType.WRITE_CONF;
            case RUN -> ProjectLevelPrivilegeType.RUN_SCENARIOS;
        };
        if (permissionsService.hasProjectPrivilege(authCtx, projectKey, needed)) return true;
        // The project itself is never reachable through dashboard authorizations, and callers
        // without READ_DASHBOARDS stop here.
        if (objectType == ITaggingService.TaggableType.PROJECT
                || !permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
            return false;
        }
        SerializedProject.DashboardAuthorizations da = project.dashboardAuthorizations;
        if (da == null) return false;
        // allAuthorized opens every object for READ only; WRITE and RUN still need an
        // authorization that lists that mode for that exact object.
        if (da.allAuthorized && mode == SerializedProject.ReaderAuthorization.Mode.READ) return true;
        return da.authorizations.stream().anyMatch(a -> a.objectRef != null && a.objectRef.objectType == objectType
                && Objects.equals(a.objectRef.objectId, objectId) && a.modes.contains(mode));
    }

    /** Fails unless the caller may read the dataset, through its project or as a dashboard reader. */
    public void checkDatasetReadAccessRegardlessOfContext(AuthCtx authCtx, DatasetLocUtils.DatasetLoc loc) throws DKUSecurityException {
        if (!hasPermissionRegardlessOfContext(authCtx, loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getName(),
                SerializedProject.ReaderAuthorization.Mode.READ)) {
            throw new DKUSecurityException("You do not have read access to dataset " + loc.getFullName());
        }
    }

    /** The project, which the user of the thread's transaction must be allowed to read. */
    public SerializedProject getMandatory(String projectKey) {
        // With no user on the transaction the check is skipped and the project is returned as by
        // the unsafe read.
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

    @Autowired @Lazy private ProjectFoldersService projectFoldersService;
    @Autowired @Lazy private TimelinesService timelinesService;
    @Autowired @Lazy private AutomationBundlesService automationBundlesService;
    @Autowired @Lazy private TransactionService transactionService;
    @Autowired @Lazy private FutureService futureService;
    @Autowired @Lazy private InterestsInternalDB interestsInternalDB;
    @Autowired @Lazy private ReadOnlyJobsInternalDB jobsInternalDB;
    @Autowired @Lazy private PubSubService pubSub;

    /** A project as the project list shows it. */
    public static class UIProject {
        public String projectKey;
        public String name;
        public String owner;
        public String shortDesc;
        public String projectStatus;
        public List<String> tags = new ArrayList<>();
        public boolean isProjectAdmin;
        public boolean disableAutomaticTriggers;
        public SerializedProject.ProjectAppType projectAppType;
        public SerializedProject.ActiveBundleState activeBundleState;
        /** The path of the project folder the project is in, when asked for. */
        public String projectLocation;

        public String getDisplayName() {
            // A null, empty or spaces-only name shows the key instead.
            return StringUtils.isNotBlank(name) ? name : projectKey;
        }

        public String getProjectKey() {
            return projectKey;
        }
    }

    /** The editable metadata of a project. */
    public static class ProjectCompleteMetadata extends ObjectCompleteMetadata {
        public String shortDesc;
    }

    /** The keys of the projects, sorted. */
    public List<String> listKeys() {
        // Lists the entries under projects and keeps only those with a params.json, so a folder
        // without settings is not a project.
        return TransactionContext.retrieve().listNames("projects").stream()
                .filter(k -> TransactionContext.retrieve().exists(paramsPath(k))).collect(Collectors.toList());
    }

    public List<String> listProjectKeys() {
        return listKeys();
    }

    public UIProject getSummary(AuthCtx authCtx, String projectKey, boolean includeLocation) {
        UIProject p = getSummaryOrNull(authCtx, projectKey, includeLocation);
        if (p == null) throw new NotFoundException("Project does not exist: " + projectKey);
        return p;
    }

    public UIProject getSummaryOrNull(AuthCtx authCtx, String projectKey, boolean includeLocation) {
        SerializedProject sp = getOrNullUnsafe(projectKey);
        if (sp == null) return null;
        UIProject p = new UIProject();
        p.projectKey = sp.projectKey;
        p.name = sp.name;
        p.owner = sp.owner;
        p.shortDesc = sp.shortDesc;
        p.projectStatus = sp.projectStatus;
        if (sp.tags != null) p.tags.addAll(sp.tags);
        // Depends on the caller's ADMIN right, so the same project gives a different summary to
        // different callers.
        p.isProjectAdmin = permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
        // False when the project has no settings block.
        p.disableAutomaticTriggers = sp.settings != null && sp.settings.disableAutomaticTriggers;
        p.projectAppType = sp.projectAppType;
        // Asks other services on every summary, so building a list costs these lookups once per
        // project.
        p.activeBundleState = automationBundlesService.getActiveBundleStateOrNull(projectKey);
        if (includeLocation) p.projectLocation = projectFoldersService.getProjectLocation(projectKey);
        return p;
    }

    public SerializedProject getOrNull(String projectKey) {
        return getOrNullUnsafe(projectKey);
    }

    /** Fails unless the caller may read the object's project (the context project's own objects included). */
    public void failIfNoReadAccess(AuthCtx authCtx, TaggableObjectsService.TaggableObjectRef ref, String contextProjectKey)
            throws DKUSecurityException {
        // A ref with no project falls back to the context project, on which READ_CONF is required.
        permissionsService.checkProjectPrivileges(authCtx, ref.projectKey != null ? ref.projectKey : contextProjectKey, ProjectLevelPrivilegeType.READ_CONF);
    }

    public void checkPerm(AuthCtx authCtx, String projectKey, ProjectLevelPrivilegeType... types) throws DKUSecurityException {
        permissionsService.checkProjectPrivileges(authCtx, projectKey, types);
    }

    /** Fails unless the caller has the rights on the project and may make content that runs in the browsers of others. */
    public void checkPermAndCanCreateWebContent(AuthCtx authCtx, String projectKey, ProjectLevelPrivilegeType... types) throws DKUSecurityException {
        // Project rights are checked before the web content right, so a caller lacking both gets
        // the project error.
        checkPerm(authCtx, projectKey, types);
        if (!authCtx.getPermissions().mayCreateActiveWebContent()) {
            throw new DKUSecurityException("You may not create active web content");
        }
    }

    public static ObjectCompleteMetadata getMetadata(SerializedProject project) {
        ProjectCompleteMetadata m = new ProjectCompleteMetadata();
        m.label = project.name;
        m.description = project.description;
        m.shortDesc = project.shortDesc;
        // Tags and custom fields are copied, so edits to the metadata do not change the project.
        m.tags = project.tags == null ? new ArrayList<>() : new ArrayList<>(project.tags);
        if (project.customFields != null) m.customFields.putAll(project.customFields);
        return m;
    }

    public static void setMetadata(SerializedProject project, ProjectCompleteMetadata pcm) {
        project.name = pcm.label;
        project.description = pcm.description;
        project.shortDesc = pcm.shortDesc;
        // New collections again, so the project shares none with the metadata passed in;
        // LinkedHashMap keeps the fields in order.
        project.tags = new ArrayList<>(pcm.tags);
        project.customFields = pcm.customFields == null ? new java.util.LinkedHashMap<>() : new java.util.LinkedHashMap<>(pcm.customFields);
    }

    /**
     * A caller who may edit permissions but is not a project admin may change the other rights, but
     * neither give, change nor take away the entries that grant ADMIN or EDIT_PERMISSIONS.
     */
    public void checkNonAdminCanSavePermissions(AuthCtx authCtx, SerializedProject project, List<SerializedProject.PermissionItem> newPermissions) throws DKUSecurityException {
        // Compares only the entries granting ADMIN or EDIT_PERMISSIONS, as JSON: changing any
        // other right of such an entry also fails, while entries granting neither may change
        // freely.
        if (!JSON.jsonEquals(powerfulItems(project.permissions), powerfulItems(newPermissions))) {
            throw new DKUSecurityException("Only project admins may give, change or remove the ADMIN or EDIT_PERMISSIONS rights");
        }
    }

    private static List<SerializedProject.PermissionItem> powerfulItems(List<SerializedProject.PermissionItem> items) {
        // Null entries are left out of the comparison.
        return items.stream().filter(i -> i != null && (i.privileges.contains(ProjectLevelPrivilegeType.ADMIN)
                || i.privileges.contains(ProjectLevelPrivilegeType.EDIT_PERMISSIONS))).collect(Collectors.toList());
    }

    /**
     * Deletes the project in the background: its config folder (a git repository), its place in the
     * project folders, its timeline and interests, and as asked its managed data and its logs. The
     * caller needs the project's ADMIN right.
     */
    public FutureResponse<InfoMessage.InfoMessages> projectDeletionAttempt_NonAbortable(
            AuthCtx authCtx, String projectKey, boolean clearManagedDatasets, boolean clearOutputManagedFolders,
            boolean clearManagedKnowledgeBanks, boolean clearJobAndScenarioLogs) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // ADMIN is checked in the caller's thread, in a short read transaction, before any
            // background work starts.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
        }
        SimpleFutureThread<InfoMessage.InfoMessages> thread =
                new SimpleFutureThread<>(authCtx, "delete-project-" + projectKey) {
            @Override
            protected InfoMessage.InfoMessages compute() throws Exception {
                InfoMessage.InfoMessages msgs = new InfoMessage.InfoMessages();
                List<SerializedDataset> datasets;
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    // Throws not found if the project is already gone, failing the future before
                    // anything is removed.
                    getMandatoryUnsafe(projectKey);
                    // The dataset list is taken while the settings still exist, so managed data
                    // can be cleared after they are deleted.
                    datasets = datasetsDAO.listUnsafe(projectKey);
                    projectFoldersService.removeProjectFromFolders(projectKey);
                    t.commit("Deleted project " + projectKey);
                    // The config folder is deleted only after the commit.
                    FileUtils.deleteDirectory(ApplicationConfigurator.getFile("config", "projects", projectKey));
                }
                msgs.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Deleted project " + projectKey, null));
                // Timeline, events, interests and data are cleaned after the config is gone, so a
                // failure from here on leaves the project already deleted.
                timelinesService.deleteProjectItems(projectKey);
                pubSub.publish(new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT, projectKey, projectKey, authCtx,
                        TaggableObjectChangedEvent.ActionType.PROJECT_DELETE));
                pubSub.publish(new PythonDocPortalService.DocPortalDocumentationProjectDeletedEvent(projectKey));
                interestsInternalDB.deleteForProject(projectKey);
                if (clearManagedDatasets) {
                    DeletionOptions options = new DeletionOptions();
                    options.dropData = true;
                    for (SerializedDataset d : datasets) {
                        // Only managed datasets have their data dropped; other datasets are left
                        // as they are.
                        if (d.managed) datasetDeletionService.clearDatasetForDeletion_NT(authCtx, Dataset.fromSerialized(d), options);
                    }
                }
                // Each folder is found by data kind and project key; uploaded files are cleared
                // with the managed datasets, under the same flag.
                clearData(msgs, clearManagedDatasets, "managed datasets", "managed_datasets");
                clearData(msgs, clearManagedDatasets, "uploaded files", "uploads");
                clearData(msgs, clearOutputManagedFolders, "managed folders", "managed_folders");
                clearData(msgs, clearManagedKnowledgeBanks, "knowledge banks", "knowledge_banks");
                if (clearJobAndScenarioLogs) {
                    // Job and scenario logs go together, along with the project's entries in the
                    // jobs database.
                    clearData(msgs, true, "job logs", "jobs");
                    clearData(msgs, true, "scenario logs", "scenarios");
                    jobsInternalDB.deleteForProject(projectKey);
                }
                return msgs;
            }

            private void clearData(InfoMessage.InfoMessages msgs, boolean clear, String what, String dir) throws java.io.IOException {
                File f = ApplicationConfigurator.getFile(dir, projectKey);
                // Skipped when not asked or when the folder does not exist, so only real deletions
                // are reported.
                if (!clear || !f.exists()) return;
                FileUtils.deleteDirectory(f);
                msgs.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Cleared " + what, f.getPath()));
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = FuturePayload.newSimple("delete-project", "Deleting project " + projectKey);
                // Names the project as the future's target.
                fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, projectKey, projectKey, "PROJECT"));
                return fp;
            }
        };
        return futureService.runFuture(thread, 100, new com.google.gson.reflect.TypeToken<>() {});
    }

    /** The summaries of the projects on which the caller has the right, in key order. */
    public List<UIProject> listAccessibleUnsafe(AuthCtx authCtx, ProjectLevelPrivilegeType type) {
        // Keys come in order from listKeys; each summary is read after the privilege check,
        // without its location.
        return listKeys().stream().filter(k -> permissionsService.hasProjectPrivilege(authCtx, k, type))
                .map(k -> getSummary(authCtx, k, false)).collect(Collectors.toList());
    }

    /** Every project, with no permission check, in key order. */
    public List<SerializedProject> listAllUnsafe() {
        // Keys whose settings are gone by the time they are read are dropped rather than failing
        // the list.
        return listKeys().stream().map(this::getOrNullUnsafe).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** A project as the home page shows it: its summary, where it comes from, and what the caller sees of it. */
    public static class HomepageProjectItem extends UIProject {
        public String instantiatedFromApp;
        public String generatingAppId;
        public String ownerDisplayName;
        public InterestsInternalDB.Interest interest;
        public TimelinesService.LastCommit lastCommit;
    }

    /**
     * The project's home page item; null unless the caller may read the project (READ_CONF, or with
     * allowDashboardReaders, READ_DASHBOARDS).
     */
    public HomepageProjectItem getProjectItemWithReadPermissionCheckFromProject(AuthCtx authCtx, SerializedProject sp,
                                                                                boolean includeLocation, boolean allowDashboardReaders) {
        // READ_CONF is enough; READ_DASHBOARDS counts only when allowDashboardReaders is true, and
        // otherwise null is returned.
        if (!permissionsService.hasProjectPrivilege(authCtx, sp, ProjectLevelPrivilegeType.READ_CONF) && !(allowDashboardReaders
                && permissionsService.hasProjectPrivilege(authCtx, sp, ProjectLevelPrivilegeType.READ_DASHBOARDS))) {
            return null;
        }
        // A JSON round trip copies the summary's fields into the home page subclass.
        HomepageProjectItem item = JSON.parse(JSON.json(getSummary(authCtx, sp.projectKey, includeLocation)),
                HomepageProjectItem.class);
        item.instantiatedFromApp = sp.instantiatedFromApp;
        item.generatingAppId = sp.generatingAppId;
        return item;
    }

    /**
     * Adds the owner's display name (looked up once per login through the cache), and as asked the
     * caller's interest in the project and its last commit.
     */
    public void enrichHomepageProjectItem_NT(HomepageProjectItem item, AuthCtx authCtx, boolean withInterest, boolean withLastCommit,
                                             Map<String, String> ownerDisplayNames) throws Exception {
        if (item.owner != null) {
            // The caller's map is shared across items, so each owner login is looked up once per
            // listing; a missing user or a blank display name falls back to the login.
            item.ownerDisplayName = ownerDisplayNames.computeIfAbsent(item.owner, login -> {
                // Each lookup opens its own read transaction.
                try (Transaction t = transactionService.beginRead()) {
                    UsersDAO.User u = usersDAO.getOrNull(login);
                    return u != null && StringUtils.isNotBlank(u.displayName) ? u.displayName : login;
                }
            });
        }
        if (withInterest) {
            item.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, ITaggingService.TaggableType.PROJECT, item.projectKey, item.projectKey);
        }
        if (withLastCommit) {
            // Reads the project's timeline only for its last commit.
            item.lastCommit = timelinesService.getProjectTimeline_NT(item.projectKey, 0, 0).lastCommit;
        }
    }

    @Autowired @Lazy private UsersDAO usersDAO;
    @Autowired @Lazy private InterestsService interestsService;

    /**
     * Fails unless the dataset exists (404) and the caller may read it for use in the context
     * project: a dataset of that project needs READ_DATA on it; one of another project needs READ_DATA
     * there, or that its project shares it with the context project, which the caller may read.
     */
    public void failIfNoDatasetReadUseAccess(AuthCtx authCtx, AnyLoc datasetLoc, String contextProjectKey) throws DKUSecurityException {
        // Order matters: the source project and then the dataset must exist, each giving not
        // found, before any right is checked.
        getMandatoryUnsafe(datasetLoc.projectKey);
        if (datasetsDAO.getOrNullUnsafe(datasetLoc.projectKey, datasetLoc.localId) == null) {
            throw new NotFoundException("Dataset does not exist: " + datasetLoc.getFullName());
        }
        DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(datasetLoc.projectKey, datasetLoc.localId);
        // Example: dataset S.d used from project C passes when S exposes d with a rule for C and
        // the caller has READ_CONF on C; otherwise it still passes with READ_DATA on S.d.
        if (!datasetLoc.projectKey.equals(contextProjectKey)) {
            boolean shared = getMandatoryUnsafe(datasetLoc.projectKey).exposedObjects.objects.stream()
                    .anyMatch(eo -> eo.type == ITaggingService.TaggableType.DATASET && datasetLoc.localId.equals(eo.localName)
                            && eo.rules.stream().anyMatch(r -> contextProjectKey.equals(r.targetProject)));
            if (shared && permissionsService.hasProjectPrivilege(authCtx, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF)) return;
        }
        // Reads within the same project always come here and need READ_DATA on the dataset.
        permissionsService.checkDatasetPrivileges(authCtx, loc, Privileges.DatasetLevelPrivilegeType.READ_DATA);
    }

    @Autowired @Lazy private DatasetsDAO datasetsDAO;
    @Autowired @Lazy private DatasetDeletionService datasetDeletionService;

    /**
     * Fails unless the knowledge bank exists (404) and the caller may use it in the context project: one of
     * that project needs READ_CONF on it; one of another project needs READ_CONF there, or that its project
     * shares it with the context project, which the caller may read.
     */
    public void failIfNoRetrievableKnowledgeReadUseAccess(AuthCtx authCtx, AnyLoc loc, String contextProjectKey) throws DKUSecurityException {
        SerializedProject owner = getMandatoryUnsafe(loc.projectKey);
        // Same pattern as for datasets, but the fallback right is READ_CONF on the owning project.
        if (retrievableKnowledgeDAO.getOrNullUnsafe(loc) == null) throw new NotFoundException("Knowledge bank does not exist: " + loc.getFullName());
        if (!loc.projectKey.equals(contextProjectKey)) {
            boolean shared = owner.exposedObjects.objects.stream()
                    .anyMatch(eo -> eo.type == ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE && loc.localId.equals(eo.localName)
                            && eo.rules.stream().anyMatch(r -> contextProjectKey.equals(r.targetProject)));
            if (shared && permissionsService.hasProjectPrivilege(authCtx, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF)) return;
        }
        permissionsService.checkProjectPrivileges(authCtx, loc.projectKey, ProjectLevelPrivilegeType.READ_CONF);
    }

    @Autowired @Lazy private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    /**
     * Fails unless the caller may read the object as dashboards show it: READ_CONF or READ_DASHBOARDS on the
     * object's project (the context project for a ref with no project).
     */
    public void failIfNoDashboardReadPermission(AuthCtx authCtx, SmartObjectRef ref, String contextProjectKey) throws DKUSecurityException {
        String projectKey = ref.getProjectKey(contextProjectKey);
        if (permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF)
                || permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS)) return;
        throw new DKUSecurityException("Action forbidden, you may not read " + ref.objectType + " " + ref.getSmartName());
    }

    public void checkPerm(HttpServletRequest req, String projectKey, ProjectLevelPrivilegeType... types) throws DKUSecurityException {
        // Resolves the request's user, then checks as the AuthCtx form does.
        checkPerm(uiAuthService.getMandatoryUser(req), projectKey, types);
    }

    /**
     * Fails unless the saved model exists (404) and the caller may use it in the context project: one of
     * another project must be shared with the context project, which the caller may read.
     */
    public void failIfNoSavedModelReadUseAccess(AuthCtx authCtx, AnyLoc smLoc, String contextProjectKey) throws DKUSecurityException {
        SerializedProject source = getMandatoryUnsafe(smLoc.projectKey);
        if (savedModelsDAO.getOrNullUnsafe(smLoc.projectKey, smLoc.localId) == null) {
            throw new NotFoundException("Saved model does not exist: " + smLoc.getFullName());
        }
        // A saved model of the context project counts as shared; rights on the source project are
        // never a fallback, and READ_CONF on the context project is always required.
        boolean shared = smLoc.projectKey.equals(contextProjectKey) || source.exposedObjects.objects.stream()
                .anyMatch(eo -> eo.type == ITaggingService.TaggableType.SAVED_MODEL && smLoc.localId.equals(eo.localName)
                        && eo.rules.stream().anyMatch(r -> contextProjectKey.equals(r.targetProject)));
        if (shared && permissionsService.hasProjectPrivilege(authCtx, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF)) return;
        throw new DKUSecurityException("You may not use saved model " + smLoc.getFullName() + " in project " + contextProjectKey);
    }

    @Autowired @Lazy private SavedModelsDAO savedModelsDAO;

    /**
     * Whether the object's project shares it with the context project, which the caller may read.
     */
    public boolean hasExposedObjectAccess(ITaggingService.TaggableType type, AuthCtx authCtx, AnyLoc loc, String contextProjectKey) {
        SerializedProject owner = getOrNullUnsafe(loc.projectKey);
        // False for a missing owner project; passes only with an exposure rule targeting the
        // context project and READ_CONF on it.
        return owner != null && owner.exposedObjects.objects.stream()
                .anyMatch(eo -> eo.type == type && loc.localId.equals(eo.localName)
                        && eo.rules.stream().anyMatch(r -> contextProjectKey.equals(r.targetProject)))
                && permissionsService.hasProjectPrivilege(authCtx, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF);
    }

    /**
     * Fails unless the agent tool exists (404) and its project shares it with the context project, which
     * the caller may read.
     */
    public void failIfNoAgentToolReadUseAccess(AuthCtx authCtx, AnyLoc loc, String contextProjectKey) throws DKUSecurityException {
        getMandatoryUnsafe(loc.projectKey);
        if (agentToolsDAO.getOrNullUnsafe(loc) == null) throw new NotFoundException("Agent tool does not exist: " + loc.getFullName());
        if (!hasExposedObjectAccess(ITaggingService.TaggableType.AGENT_TOOL, authCtx, loc, contextProjectKey)) {
            throw new DKUSecurityException("You may not use agent tool " + loc.getFullName() + " in project " + contextProjectKey);
        }
    }

    @Autowired @Lazy private AgentToolsDAO agentToolsDAO;

    /** Fails with 403 unless the caller may use the object in this mode (see {@link #hasPermissionRegardlessOfContext}). */
    public void checkPermissionRegardlessOfContext(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType objectType,
                                                   String objectId, SerializedProject.ReaderAuthorization.Mode mode) throws DKUSecurityException {
        if (!hasPermissionRegardlessOfContext(authCtx, projectKey, objectType, objectId, mode)) {
            // The message names mode and type in lower case, such as you may not write dataset
            // P.d.
            throw new DKUSecurityException("Action forbidden, you may not " + mode.name().toLowerCase() + " "
                    + objectType.name().toLowerCase() + " " + projectKey + "." + objectId);
        }
    }

    /**
     * Whether a catalog hit may be shown, by the project of its source: a hit of no project may; others
     * while their project exists and is not one the catalog leaves out (business application and
     * temporary application instances), as the index may still hold them. Reads in a transaction of
     * its own when the thread has none.
     */
    public boolean hasCustomProjectAccess(AuthCtx authCtx, JsonObject source) {
        String projectKey = JsonUtils.getStringMemberOrEmpty(source, "projectKey");
        // Hits with no project key pass without any lookup.
        if (projectKey.isEmpty()) return true;
        // Joins the thread's transaction when there is one, else opens and closes its own.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            SerializedProject project = getOrNullUnsafe(projectKey);
            // Boolean.TRUE.equals treats an unset temporary flag as false, so only app instances
            // flagged as temporary are hidden.
            return project != null && project.projectType != SerializedProject.ProjectType.BUSINESS_APP
                    && !(project.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && Boolean.TRUE.equals(project.isTemporaryAppInstance));
        }
    }

    /**
     * Treats the source of a project hit: a caller with no right on the project, who sees it because it
     * is shown to non-members, gets its summary without the counts of its objects ({@code num*}).
     */
    public void searchResultPostTreatment(AuthCtx authCtx, JsonObject source) {
        String projectKey = JsonUtils.getStringMemberOrEmpty(source, "projectKey");
        boolean hasAccess;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            // Any access at all to the project counts; the source is edited in place.
            hasAccess = permissionsService.hasAnyProjectAccess(authCtx, projectKey);
        }
        if (!hasAccess) {
            // Every key starting with num is removed, whatever follows the prefix.
            source.keySet().removeIf(k -> k.startsWith("num"));
        }
    }
}
