/*
 * Serves the project REST endpoints under /publicapi/projects: listing and creating projects;
 * reading and saving settings, metadata, permissions, variables, tags and app manifests; renaming
 * flow objects; deleting, exporting, duplicating and importing projects; and reporting interest,
 * timeline, data-quality and heavy-status summaries. Each handler resolves the caller's AuthCtx
 * from the request, checks a global or project privilege inside a read or write transaction from
 * TransactionService, and then delegates to an injected service. The result is either returned for
 * Spring to serialize or written as JSON to the response. Writes run in a write transaction opened
 * as the logged-in user and end with a commit message. Long work such as export, import,
 * duplication, Git push, HDFS sync and AI explanation runs after the checking transaction has
 * closed. Import takes two calls: upload returns an id, and the process endpoint consumes that id.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.aiexplanations.ExplainStuffFrontendResponse;
import com.daltetra.dip.aiexplanations.flow.AIFlowExplanationService;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsSynchronizer;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.AbstractProjectDeploymentHeavyStatus;
import com.daltetra.dip.discussions.DiscussionsService;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.importexport.ProjectExporter;
import com.daltetra.dip.projects.importexport.ProjectImporter;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.projects.importexport.model.BundleExporterSettings;
import com.daltetra.dip.projects.importexport.model.ProjectDuplicateOptions;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PermissionsWatcher;
import com.daltetra.dip.security.PermissionsWatchersService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.ProjectImportExportController;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetRenameService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.DataQualitySummaryService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping({"/publicapi/projects"})
public class PublicAPIProjectsController extends PublicAPIControllerBase {

  // Resolves the caller from the request. In this controller the getTicketOrKey_NT variant is only
  // called outside any transaction, and the plain getTicketOrKey variant only inside a read
  // transaction; keep that pairing when moving a lookup into or out of a try block.
  @Autowired private MetaAuthService authService;
  @Autowired private IPermissionsService permissionsService;
  @Autowired private ProjectsService projectsService;
  @Autowired private ProjectsJGitService projectsGitService;
  @Autowired private TransactionService transactionService;
  @Autowired private VariablesService variablesService;
  @Autowired private TaggingService taggingService;
  @Autowired private AuditTrailService auditTrailService;
  @Autowired private DiscussionsService discussionsService;
  @Autowired private CustomFieldsService customFieldsService;
  @Autowired private ProjectFoldersService projectFoldersService;
  @Autowired private AppsService appsService;
  @Autowired private ExposedObjectsService exposedObjectsService;
  @Autowired private PermissionsWatchersService permissionsWatchersService;
  @Autowired private ScenariosService scenariosService;
  @Autowired private TimelinesService timelinesService;
  @Autowired private InterestsService interestsService;
  @Autowired private DatasetAccessService datasetAccessService;
  @Autowired private DatasetsDAO datasetsDAO;
  @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
  @Autowired private DatasetRenameService datasetRenameService;
  @Autowired private RecipeSaveService recipeSaveService;
  @Autowired private ManagedFoldersService managedFolderService;
  @Autowired private DataQualitySummaryService dataQualitySummaryService;
  @Autowired private ReadOnlyJobsInternalDB readOnlyJobsInternalDB;
  @Autowired private WebAppsService webAppsService;
  @Autowired private AIFlowExplanationService aiFlowExplanationService;
  @Autowired private FutureService futureService;

  // Import/export logic shared with the internal ProjectImportExportController, used here for
  // Git-export option checks, duplication option checks, duplication itself and import processing.
  @Autowired private ProjectImportExportController internalController;

  @AuditedCall({"msgType", "projects-list"})
  @RequestMapping(value = "/", method = RequestMethod.GET)
  public @ResponseBody List<ProjectsService.UIProject> list(
    HttpServletRequest req,
    @RequestParam(value = "tags", required = false) String[] tagList,
    @RequestParam(defaultValue = "false") boolean includeLocation
  ) throws Exception {
    // Everything runs in one read transaction so the key list, the access checks and the summaries
    // come from one consistent view.
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      // The assert only runs when JVM assertions are enabled, so it documents the expectation of a
      // non-null context rather than enforcing it.
      assert authCtx != null;

      List<ProjectsService.UIProject> projects = new ArrayList<>();
      // Projects the caller cannot reach at all are skipped silently instead of failing the call,
      // so the list shows only what the caller may see.
      for (String projectKey : projectsService.listKeys()) {
        if (permissionsService.hasAnyProjectAccess(authCtx, projectKey)) {
          projects.add(projectsService.getSummary(authCtx, projectKey, includeLocation));
        }
      }
      // The tag filter runs only when at least one tag is given; a missing or empty tags parameter
      // returns every accessible project.
      if (tagList != null && tagList.length > 0) {
        List<ProjectsService.UIProject> unfiltered = projects;
        projects = new ArrayList<>();
        for (ProjectsService.UIProject p : unfiltered) {
          for (String tag : tagList) {
            // A project matches if it carries any one of the requested tags (OR semantics), and
            // the break keeps it from being added twice. With tags=[a,b], a project tagged [b,c]
            // is kept once and a project tagged [c] is dropped.
            if (p.tags.contains(tag)) {
              projects.add(p);
              break;
            }
          }
        }
      }

      return projects;
    }
  }

  @AuditInline
  @RequestMapping(value = "/", method = RequestMethod.POST)
  public @ResponseBody ResponseMessage create(
    HttpServletRequest req,
    HttpServletResponse resp,
    @RequestParam(required = false) String projectFolderId,
    @RequestBody SerializedProject project
  ) throws Exception {
    // Default custom fields are merged in before validation, so the checks below and the stored
    // project both see the enriched object.
    customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(project);

    // All body validation happens before a write transaction is opened, so a malformed request
    // fails without touching storage.
    require(StringUtils.isNotBlank(project.projectKey), "Required field 'projectKey' is missing.");
    require(ProjectsService.isValidProjectKey(project.projectKey), "Field 'projectKey' contains invalid character");
    require(StringUtils.isNotBlank(project.name), "Required field 'name' is missing.");
    require(StringUtils.isNotBlank(project.owner), "Required field 'owner' is missing.");
    // Rejects a null permissions list, which makes a permissions array mandatory in the create
    // body, even if it is empty.
    checkPermissionsAreValid(project.permissions);
    if (project.tags != null) {
      // Tags may be omitted entirely, but a supplied list must not contain blank entries; for
      // example ["x", " "] is rejected.
      require(project.tags.stream().noneMatch(StringUtils::isBlank), "Cannot set empty tags for a project");
    }

    // The cast assumes the resolved context is a DSSAuthCtx, because getAuthSource and
    // getPermissions are needed for the creation check below.
    DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      // Keys of source CONFIGURABLE_API_KEY_PROJECT are refused even when the global permissions
      // would allow project creation.
      if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT ||
          !authCtx.getPermissions().mayCreateProjects()) {
        throw new SecurityException("You may not create new projects");
      }

      // A duplicate key is reported as a malformed request before any permission watch starts or
      // anything is written.
      if (projectsService.getOrNullUnsafe(project.projectKey) != null) {
        throw new DKUControllerBase.MalformedRequestException("Project " + project.projectKey + " already exists");
      }

      // The permissions watch spans only the create call and is stopped before the commit.
      PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(project.projectKey);
      // New projects created through this endpoint always get permissions version V2, whatever the
      // body says.
      project.permissionsVersion = SerializedProject.PermissionsVersion.V2;
      // projectFolderId is optional and is passed through unchanged, possibly null.
      projectsService.create(project, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN, projectFolderId);
      pw.stop();
      t.commit("Created project " + project.projectKey);

      // The audit event is emitted only after the commit has succeeded, still inside the
      // transaction block.
      auditTrailService.generic("project-create")
          .with("projectKey", project.projectKey)
          .emit();
    }
    // The Git version tag is added after the write transaction has closed, which is why the _NT
    // variant is used.
    projectsGitService.addProjectVersionTag_NT(authCtx, project.projectKey);
    return new ResponseMessage("Created project " + project.projectKey);
  }

  @AuditedCall({"msgType", "project-get-summary", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}", method = RequestMethod.GET)
  public @ResponseBody ProjectsService.UIProject getSummary(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      assert authCtx != null;

      // Any project access is enough here, a weaker requirement than the READ_CONF or ADMIN checks
      // used by the settings and metadata endpoints.
      permissionsService.checkAnyProjectAccess(authCtx, projectKey);

      // Location is always included here, whereas the list endpoint includes it only when
      // includeLocation is set.
      return projectsService.getSummary(authCtx, projectKey, true);
    }
  }

  // Wire shape for GET and PUT /settings: eleven fields copied from SerializedProject. GET fills
  // all of them; PUT copies ten back unconditionally and treats projectAppType specially.
  public static class APIProjectSettings {
    public String projectStatus;
    public String imgColor;
    public Integer imgPattern;
    public Boolean showInitials;
    public SerializedProject.ProjectSettings settings;
    public SerializedProject.ProjectExposedObjects exposedObjects;
    public ProbesSet metrics;
    public ChecksSet metricsChecks;
    public BundleContainerSettings bundleContainerSettings;
    public BundleExporterSettings bundleExporterSettings;
    /**
     * In a PUT body, a null projectAppType leaves the stored type unchanged, unlike the other
     * fields.
     */
    public SerializedProject.ProjectAppType projectAppType;
  }

  @AuditedCall({"msgType", "project-get-settings", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/settings", method = RequestMethod.GET)
  public void getSettings(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey) throws Exception {
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);
    try (Transaction t = transactionService.beginRead()) {
      // Reading settings already requires ADMIN on the project, the same level needed to save
      // them.
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

      SerializedProject project = projectsService.getMandatory(projectKey);

      APIProjectSettings ret = new APIProjectSettings();
      ret.projectStatus = project.projectStatus;
      ret.imgColor = project.imgColor;
      ret.imgPattern = project.imgPattern;
      ret.showInitials = project.showInitials;
      ret.settings = project.settings;
      ret.exposedObjects = project.exposedObjects;
      ret.metrics = project.metrics;
      ret.metricsChecks = project.metricsChecks;
      ret.bundleContainerSettings = project.bundleContainerSettings;
      ret.bundleExporterSettings = project.bundleExporterSettings;
      ret.projectAppType = project.projectAppType;

      writeJSON(resp, ret);
    }
  }

  // Body for renames that identify the object by its current name, shared by the dataset and
  // recipe rename actions.
  public static class RenameObjectAction {
    public String oldName;
    public String newName;
  }

  @AuditedCall({"msgType", "project-rename-dataset", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/actions/renameDataset", method = RequestMethod.POST)
  public void renameDataset(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey,
      @RequestBody RenameObjectAction renameAction) throws Exception {
    // The new name is validated before authentication or any transaction, so an invalid name fails
    // fastest.
    DatasetUtils.checkName(renameAction.newName);

    AuthCtx authCtx = authService.getTicketOrKey_NT(req);

    // Declared outside the read transaction because the renaming below uses the dataset after that
    // transaction has closed.
    Dataset dataset;
    try (Transaction t = transactionService.beginRead()) {
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

      dataset = datasetAccessService.getMandatory(projectKey, renameAction.oldName);

      // A case-only rename such as "Sales" to "sales" skips the case-insensitive existence check,
      // which would otherwise find the dataset itself. For a different name, any dataset matching
      // it case-insensitively blocks the rename.
      if (!renameAction.oldName.equalsIgnoreCase(renameAction.newName)
        && datasetsDAO.datasetExistsCaseInsensitive(projectKey, renameAction.newName)) {
        throw ErrorContext.iaef("Dataset '%s' already exists", renameAction.newName);
      } else if (streamingEndpointsDAO.exists(projectKey, renameAction.newName)) {
        throw ErrorContext.iaef(
          "Name %s is already used by a streaming endpoint",
          renameAction.newName
        );
      }
    }

    // The impact is computed first and handed to performRenaming together with the caller's
    // context; both calls run outside the read transaction used for the checks.
    DatasetRenameService.RenamingImpact impact = datasetRenameService.computeRenamingImpact(dataset);
    datasetRenameService.performRenaming(authCtx, dataset, renameAction.newName, impact);
  }

  @AuditedCall({"msgType", "project-rename-recipe", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/actions/renameRecipe", method = RequestMethod.POST)
  public void renameRecipe(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey,
      @RequestBody RenameObjectAction renameAction) throws Exception {
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      // The rename is logged before the permission check, so refused attempts are logged as well.
      logger.info("Rename recipe: " +  renameAction.oldName +" -> " + renameAction.newName);
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
      // The recipe service receives the open write transaction and does its work inside it;
      // nothing is persisted until the commit that follows.
      recipeSaveService.rename(t, projectKey, renameAction.oldName, renameAction.newName);
      t.commit("Renamed recipe " +  renameAction.oldName +" to " + renameAction.newName);
    }
  }

  // Body for renames of objects addressed by id rather than by name; used for managed folders,
  // whose id stays unchanged while the display name changes.
  public static class RenameWithIdObjectAction {
    public String id;
    public String newName;
  }

  @AuditedCall({"msgType", "project-rename-managedfodler", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/actions/renameManagedFolder", method = RequestMethod.POST)
  public void renameManagedFolder(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey,
      @RequestBody RenameWithIdObjectAction renameAction) throws Exception {
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      logger.info("Rename managed folder " + renameAction.id + ": " + renameAction.newName);
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
      // Runs inside the write transaction after the WRITE_CONF check, and is committed just below.
      managedFolderService.rename(projectKey, renameAction.id, renameAction.newName);
      t.commit("Renamed managed folder " + renameAction.id + ": " + renameAction.newName);
    }

  }

  @AuditedCall({"msgType", "project-save-settings", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/settings", method = RequestMethod.PUT)
  public void saveSettings(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey) throws Exception {
    // The body is parsed before authentication, so a malformed body fails before any permission
    // check.
    APIProjectSettings aps = getRequestBodyAs(req, APIProjectSettings.class);
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

      // The stored project is mutated in place and saved below. Every copied field is overwritten
      // with the body value, so a field omitted from the body (deserialized as null) clears the
      // stored value rather than keeping it.
      SerializedProject project = projectsService.getMandatory(projectKey);
      // if the exposedObjects are unchanged, only the local settings are updated
      TaggableObjectChangedEvent.ProjectEditSubtype editType = project.exposedObjects.equals(aps.exposedObjects) ?
          TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY :
          TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY;
      project.projectStatus = aps.projectStatus;
      project.imgColor = aps.imgColor;
      project.imgPattern = aps.imgPattern;
      project.showInitials = aps.showInitials;
      project.settings = aps.settings;
      project.exposedObjects = aps.exposedObjects;
      project.metrics = aps.metrics;
      project.metricsChecks = aps.metricsChecks;
      project.bundleContainerSettings = aps.bundleContainerSettings;
      project.bundleExporterSettings = aps.bundleExporterSettings;

      // Only two type changes call the apps service. REGULAR to APP_TEMPLATE calls
      // appTemplatify_T, and any non-REGULAR type to REGULAR calls unAppTemplatify_T. Other
      // changes, such as APP_TEMPLATE to APP_INSTANCE, just set the field. The service call
      // happens before the field is updated, so it still sees the old type.
      if (aps.projectAppType != null) {
        if (project.projectAppType == SerializedProject.ProjectAppType.REGULAR && aps.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
          appsService.appTemplatify_T(project);
        } else if (project.projectAppType != SerializedProject.ProjectAppType.REGULAR && aps.projectAppType == SerializedProject.ProjectAppType.REGULAR) {
          appsService.unAppTemplatify_T(project);
        }
        project.projectAppType = aps.projectAppType;
      }

      // The edit subtype computed from the exposedObjects comparison above is passed on with the
      // save.
      projectsService.save(project, editType);
      t.commit("Updated project settings for " + projectKey);
    }
  }

  @AuditedCall({"msgType", "project-save-settings", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/expose", method = RequestMethod.PUT)
  public void addExpositionRules(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey) throws Exception {

    // The body is a JSON array of ExposedObject, read with a TypeToken so the element type
    // survives generic erasure.
    List<ExposedObject> objectsToExpose = getRequestBodyAs(req, new TypeToken<List<ExposedObject>>() {});
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      // WRITE_CONF is needed both on the source project here and on every target project in the
      // rules below.
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

      // check we are allowed to share to the target project
      for (ExposedObject exposedObject : objectsToExpose) {
        // Every rule of every object is checked before anything is added, so a single forbidden
        // target project rejects the whole request with no partial change.
        for (ExposedObject.Rule rule : exposedObject.rules) {
          permissionsService.checkProjectPrivileges(authCtx, rule.targetProject, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
      }

      // Objects are added to the existing exposures by addExposedObject; they are not a full
      // replacement of the exposed-objects settings.
      exposedObjectsService.addExposedObject(projectKey, objectsToExpose);
      t.commit("Updated project object expositions for " + projectKey);
    }
  }

  @AuditedCall({"msgType", "project-save-settings", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/unexpose-to-projects", method = RequestMethod.PUT)
  public void removeExpositionRules(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey) throws Exception {

    // The body is a JSON array of project keys to stop sharing with; only WRITE_CONF on the source
    // project is checked before unsharing.
    List<String> unexposedProjects = getRequestBodyAs(req, new TypeToken<List<String>>() {});
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
      exposedObjectsService.unshare(projectKey, unexposedProjects);
      t.commit("Updated project object expositions for " + projectKey);
    }
  }

  @AuditedCall({"msgType", "project-get-meta", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/metadata", method = RequestMethod.GET)
  public @ResponseBody ObjectCompleteMetadata getMetadata(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);

    try (Transaction t = transactionService.beginRead()) {
      // READ_CONF suffices for reading metadata, while writing it requires ADMIN.
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

      SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
      return ProjectsService.getMetadata(project);
    }
  }

  @AuditedCall({"msgType", "project-save-meta", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/metadata", method = RequestMethod.PUT)
  public void setMetadata(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey) throws Exception {

    ProjectsService.ProjectCompleteMetadata pcm = getRequestBodyAs(req, ProjectsService.ProjectCompleteMetadata.class);
    // Validation happens before authentication and before the transaction.
    require(StringUtils.isNotBlank(pcm.label), "Required field 'label' is missing");

    // Unlike create, tags are mandatory here. For example [] passes, null fails and ["", "x"]
    // fails, because the stored tags are replaced by this list.
    require(pcm.tags != null && pcm.tags.stream().noneMatch(StringUtils::isBlank), "Cannot set empty tags for a project");

    AuthCtx authCtx = authService.getTicketOrKey_NT(req);
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

      SerializedProject project = projectsService.getMandatory(projectKey);

      ProjectsService.setMetadata(project, pcm);

      // SUMMARY_ONLY is passed as the edit subtype because only metadata fields are touched.
      projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);

      t.commit("Updated project metadata in " + projectKey);
    }
  }

  @AuditedCall({"msgType", "project-get-permissions", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/permissions", method = RequestMethod.GET)
  public void getPermissions(HttpServletRequest req, HttpServletResponse resp,
                                         @PathVariable String projectKey) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);

      // Without EDIT_PERMISSIONS nothing is returned, even to callers who can read the project.
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS);

      SerializedProject project = projectsService.getMandatory(projectKey);

      // The permissions list and the owner are always returned. The dashboard fields depend on
      // extra privileges and stay unset otherwise.
      ProjectPermissions pp = new ProjectPermissions();
      pp.permissions = project.permissions;
      pp.owner = project.owner;

      // ADMIN sees both dashboard fields. MANAGE_DASHBOARD_AUTHORIZATIONS alone exposes only
      // dashboardAuthorizations. Other EDIT_PERMISSIONS holders see neither.
      if (permissionsService.hasProjectPrivilege(authCtx, project, Privileges.ProjectLevelPrivilegeType.ADMIN)) {
        pp.additionalDashboardUsers = project.additionalDashboardUsers;
        pp.dashboardAuthorizations = project.dashboardAuthorizations;
      } else if (permissionsService.hasProjectPrivilege(authCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS)) {
        pp.dashboardAuthorizations = project.dashboardAuthorizations;
      }

      writeJSON(resp, pp);
    }
  }

  @AuditInline
  @RequestMapping(value = "/{projectKey}/permissions", method = RequestMethod.PUT)
  public void setPermissions(HttpServletRequest req, HttpServletResponse resp,
                                         @PathVariable String projectKey) throws Exception {
    // The body is parsed and its permission items are validated before authentication, so
    // structural errors come back without a transaction.
    ProjectPermissions projectPerms = getRequestBodyAs(req, ProjectPermissions.class);
    checkPermissionsAreValid(projectPerms.permissions);

    AuthCtx authCtx = authService.getTicketOrKey_NT(req);
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.EDIT_PERMISSIONS);

      SerializedProject project = projectsService.getMandatory(projectKey);

      // The watch is started before any field changes and stopped after the save, bracketing the
      // whole permissions edit.
      PermissionsWatcher pw = permissionsWatchersService.startProjectWatch(projectKey);
      // Admins may replace owner and both dashboard fields outright, including clearing them with
      // null values from the body.
      if (permissionsService.hasProjectPrivilege(authCtx, project, Privileges.ProjectLevelPrivilegeType.ADMIN)) {
        project.owner = projectPerms.owner;
        project.additionalDashboardUsers = projectPerms.additionalDashboardUsers;
        project.dashboardAuthorizations = projectPerms.dashboardAuthorizations;
      } else {
        // A non-admin may send the owner only unchanged or as null. With stored owner u1, an owner
        // of null or u1 passes and u2 is rejected; the stored owner is never written on this path.
        require(projectPerms.owner == null || Objects.equals(projectPerms.owner, project.owner),
            "You don't have the permission to modify the project owner");
        // Non-admins must leave additionalDashboardUsers null; the stored value is then kept.
        require(projectPerms.additionalDashboardUsers == null,
            "You don't have the permission to manage additional dashboard users, 'additionalDashboardUsers' field must be null");
        // A null dashboardAuthorizations from a non-admin keeps the stored value. A non-null one
        // is accepted only with MANAGE_DASHBOARD_AUTHORIZATIONS.
        if (projectPerms.dashboardAuthorizations != null) {
          require(permissionsService.hasProjectPrivilege(authCtx, project, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS),
              "You don't have the permission to manage dashboard authorizations, 'dashboardAuthorizations' field must be null");
          project.dashboardAuthorizations = projectPerms.dashboardAuthorizations;
        }
        // Non-admins get an extra check of the new permission list against the current project
        // before it is applied.
        projectsService.checkNonAdminCanSavePermissions(authCtx, project, projectPerms.permissions);
      }
      // On both paths the permission list is fully replaced by the body's list.
      project.permissions = projectPerms.permissions;

      projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.PERMISSIONS_ONLY);

      pw.stop();

      t.commit("Modified project permissions for " + projectKey);

      // After the commit, the audit records the requested permissions object in full as JSON, not
      // the stored result.
      auditTrailService.generic("project-save-permissions")
        .with("projectKey", projectKey)
        .with("newPermissions", JSON.toJsonObject(projectPerms))
        .emit();
    }
  }

  @AuditedCall({"msgType", "project-get-variables", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/variables", method = RequestMethod.GET)
  public void getProjectVariables(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
      // Returns the project's own variables as stored, without resolution, read through the
      // current transaction.
      VariablesService.ProjectVariables pv = VariablesService.readLocalUnresolvedProjectVariables(projectKey, t);
      writeJSON(resp, pv);
    }
  }

  @AuditedCall({"msgType", "project-get-variables", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/variables-resolved", method = RequestMethod.GET)
  public void getProjectVariablesResolved(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey,
      @RequestParam(required=false, defaultValue="true") boolean typed
  ) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
      // Resolved variables come from a VariablesContext for the project. typed defaults to true
      // and selects getAllVariablesTyped; typed=false returns getAllVariables.
      VariablesContext context = variablesService.getForProject(projectKey);
      writeJSON(resp, typed ? context.getAllVariablesTyped() : context.getAllVariables());
    }
  }

  @AuditedCall({"msgType", "project-save-variables", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/variables", method = RequestMethod.PUT)
  public void setGlobalVariables(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey) throws Exception {
    VariablesService.ProjectVariables pv = getRequestBodyAs(req, VariablesService.ProjectVariables.class);
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      // Writing variables needs WRITE_CONF, while reading them needs only READ_CONF.
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
      // The body replaces the local project variables through a static call that receives the open
      // write transaction.
      VariablesService
          .writeLocalProjectVariables(projectKey, t, pv, true);
    }
  }

  @AuditedCall({"msgType", "project-manifest-get", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/app-manifest", method = RequestMethod.GET)
  public @ResponseBody AppManifest getAppManifest(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      // The required privilege is not fixed here; it is whatever
      // AppsService.minimumPermissionForEditingAppDesigner returns.
      permissionsService.checkProjectPrivileges(authCtx, projectKey, AppsService.minimumPermissionForEditingAppDesigner());
      SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
      // An app instance and an app template get their manifests from different service calls. Any
      // other project type is rejected with IllegalArgumentException.
      if (sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
        return appsService.getAppInstanceManifestForProject_T(authCtx, projectKey);
      } else if (sp.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
        return appsService.getAppTemplateManifestForProject_T(projectKey);
      } else {
        throw new IllegalArgumentException("Project " + projectKey + " is neither an app template nor an app instance");
      }
    }
  }

  @AuditedCall({"msgType", "project-manifest-save", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/app-manifest", method = RequestMethod.PUT)
  public void saveAppManifest(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey, @RequestBody AppManifest appManifest) throws Exception {
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      // The project is loaded and app instances are rejected before any privilege check. The
      // privilege check then depends on the kind of change requested.
      SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
      if (sp.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
        throw new IllegalArgumentException(String.format("Project %s is an app instance. Only app manifests from regular projects can be edited.", projectKey));
      }
      AppManifest currentManifest = appsService.getAppTemplateManifestForProject_T(projectKey);
      // Switching means useAsRecipeSettings going from null to non-null or back. Setting it where
      // none existed counts as switching, while changing one non-null value to another does not.
      boolean isSwitchingAppType = (currentManifest.useAsRecipeSettings == null && appManifest.useAsRecipeSettings != null)
        || (currentManifest.useAsRecipeSettings != null && appManifest.useAsRecipeSettings == null);
      if (isSwitchingAppType) {
        // Switching the designer type can require a different privilege than a plain edit; both
        // levels come from AppsService.
        permissionsService.checkProjectPrivileges(authCtx, projectKey, AppsService.minimumPermissionForSwitchingAppDesignerType());
      } else {
        permissionsService.checkProjectPrivileges(authCtx, projectKey, AppsService.minimumPermissionForEditingAppDesigner());
      }
      appsService.saveAppTemplateManifestForProject(projectKey, appManifest);
      t.commit("Saved app manifest for project " + projectKey);
    }
  }

  @AuditedCall({"msgType", "project-delete", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey:.+}", method = RequestMethod.DELETE)
  public @ResponseBody FutureResponse<InfoMessage.InfoMessages> deleteProject(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey,
      @RequestParam(defaultValue="false") boolean clearManagedDatasets,
      @RequestParam(defaultValue="false") boolean clearOutputManagedFolders,
      @RequestParam(defaultValue="false") boolean clearManagedKnowledgeBanks,
      @RequestParam(defaultValue="true") boolean clearJobAndScenarioLogs,
      @RequestParam(defaultValue="true") boolean wait) throws Exception {

    // Legacy parameter names can only switch a flag on. dropData=true forces clearManagedDatasets
    // even if that flag is false, and an absent or false dropData never clears a flag set to true.
    if (ServletRequestUtils.getBooleanParameter(req, "dropData", false)) {
      clearManagedDatasets = true;
    }
    if (ServletRequestUtils.getBooleanParameter(req, "dropManagedFoldersOutputOfRecipe", false)) {
      clearOutputManagedFolders = true;
    }
    AuthCtx authCtx = authService.getTicketOrKey_NT(req);

    // Deletion is started with the caller's context and the four clear flags. The returned future
    // may already carry its result.
    FutureResponse<InfoMessage.InfoMessages> fr = projectsService.projectDeletionAttempt_NonAbortable(authCtx, projectKey, clearManagedDatasets, clearOutputManagedFolders,
        clearManagedKnowledgeBanks, clearJobAndScenarioLogs);
    // With wait=true (the default) and no result yet, the call blocks until the job identified by
    // jobId finishes. Otherwise the possibly unfinished response is returned so the client can
    // poll with its jobId.
    if (wait && !fr.hasResult) {
      return futureService.waitForFinalResponse(fr.jobId);
    } else {
      return fr;
    }
  }

  @AuditedCall({"msgType", "project-export", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/export", method = RequestMethod.GET)
  public void exportProject(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey,
      @RequestParam(defaultValue = "true") boolean exportUploads,
      @RequestParam(defaultValue = "false") boolean exportManagedFS,
      @RequestParam(defaultValue = "false") boolean exportAnalysisModels,
      @RequestParam(defaultValue = "true") boolean exportSavedModels,
      @RequestParam(defaultValue = "false") boolean exportProjectResources,
      @RequestParam(defaultValue = "false") boolean exportAllInputDatasets,
      @RequestParam(defaultValue = "false") boolean exportAllDatasets,
      @RequestParam(defaultValue = "false") boolean exportAllInputManagedFolders,
      @RequestParam(defaultValue = "false") boolean exportAllManagedFolders,
      @RequestParam(defaultValue = "false") boolean exportAllRetrievableKnowledge,
      @RequestParam(defaultValue = "false") boolean exportPromptStudioHistories,
      @RequestParam(defaultValue = "false") boolean exportGitRepository
  ) throws Exception {
    // Declared outside the read transaction because the exporter below needs the context after the
    // transaction has closed.
    AuthCtx authCtx = null;
    try (Transaction t = transactionService.beginRead()) {
      authCtx = authService.getTicketOrKey(req);
      // Export requires the export and bundle privilege. The Git repository option is checked
      // further only when requested.
      permissionsService.checkCanExportAndManageBundles(authCtx, projectKey);
      if (exportGitRepository) {
        internalController.checkExportGitOption(authCtx, projectKey);
      }
    }

    // Random id that names the temporary export file; the same projectKey and id pair is used
    // again to find that file when sending it.
    String exportId = SecretKeyGenerator.generate(16);

    // Query parameters are copied one by one into the options. Two names differ:
    // exportAllManagedFolders feeds exportManagedFolders, and exportAllRetrievableKnowledge feeds
    // exportKnowledgeBanks.
    ProjectExportOptions options = new ProjectExportOptions();
    options.exportUploads = exportUploads;
    options.exportManagedFS = exportManagedFS;
    options.exportAllInputDatasets = exportAllInputDatasets;
    options.exportAllDatasets = exportAllDatasets;
    options.exportAllInputManagedFolders = exportAllInputManagedFolders;
    options.exportManagedFolders = exportAllManagedFolders;
    options.exportAnalysisModels = exportAnalysisModels;
    options.exportSavedModels = exportSavedModels;
    options.exportProjectResources = exportProjectResources;
    options.exportKnowledgeBanks = exportAllRetrievableKnowledge;
    options.exportPromptStudioHistories = exportPromptStudioHistories;
    options.exportGitRepository = exportGitRepository;

    File tmpFile = ProjectImportExportController.exportFile(projectKey, exportId);

    // The parent directory of the temporary file is created before the exporter writes into it.
    DKUFileUtils.mkdirsParent(tmpFile);

    ProjectExporter peo = new ProjectExporter(authCtx, options, projectKey, tmpFile);
    // Whether data export restrictions apply depends on how the caller authenticated; see
    // shouldApplyDataExportRestrictions.
    peo.export(shouldApplyDataExportRestrictions(authCtx));

    // The finished archive is streamed to the response and the temporary file is deleted
    // afterwards, as the helper's name and its arguments indicate.
    ProjectImportExportController.sendExportDataAndDelete(resp, projectKey, exportId);
  }

  @AuditedCall({"msgType", "project-export", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/export", method = RequestMethod.POST)
  public void exportProject2(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey) throws Exception {

    // Same flow as the GET export, but the options come from the JSON body, so field names follow
    // ProjectExportOptions directly.
    ProjectExportOptions options = getRequestBodyAs(req, ProjectExportOptions.class);
    AuthCtx authCtx = null;
    try (Transaction t = transactionService.beginRead()) {
      authCtx = authService.getTicketOrKey(req);
      permissionsService.checkCanExportAndManageBundles(authCtx, projectKey);
      if (options.exportGitRepository) {
        internalController.checkExportGitOption(authCtx, projectKey);
      }
    }

    String exportId = SecretKeyGenerator.generate(16);

    File tmpFile = ProjectImportExportController.exportFile(projectKey, exportId);

    DKUFileUtils.mkdirsParent(tmpFile);

    // The progress tracking is initialised before a state is pushed. The try-with-resources closes
    // that state before the archive is streamed.
    FutureProgress.init();

    try (FutureProgress.AutocloseableFutureProgressState fut = FutureProgress.pushAutoCloseableState("Building export", 19d, FutureProgressState.StateUnit.NONE)) {
      ProjectExporter peo = new ProjectExporter(authCtx, options, projectKey, tmpFile);
      peo.export(shouldApplyDataExportRestrictions(authCtx));
    }

    ProjectImportExportController.sendExportDataAndDelete(resp, projectKey, exportId);
  }

  @AuditedCall({"msgType", "project-duplicate", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/duplicate", method = RequestMethod.POST)
  public void duplicateProject(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey
  ) throws Exception {
    // The duplication id is generated before the body is read and is handed to processDuplicate
    // below.
    String duplicationId = SecretKeyGenerator.generate(16);
    ProjectDuplicateOptions duplicateOptions = getRequestBodyAs(req, ProjectDuplicateOptions.class);
    DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      // All checks run inside one write transaction: export rights on the source, global project
      // creation (project-scoped API keys excluded), a free target key, and WRITE_CONTENTS on the
      // target folder.
      permissionsService.checkCanExportAndManageBundles(authCtx, projectKey);
      if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT ||
        !authCtx.getPermissions().mayCreateProjects()) {
        throw new SecurityException("You may not create new projects");
      }
      if (projectsService.getOrNullUnsafe(duplicateOptions.targetProjectKey) != null) {
        throw new DKUControllerBase.MalformedRequestException("Project " + duplicateOptions.targetProjectKey + " already exists");
      }
      // The privilege check uses the folder id returned by getProjectFolderIdOrRoot, not the raw
      // option, which may be absent.
      String targetProjectFolderId = projectFoldersService.getProjectFolderIdOrRoot(duplicateOptions.targetProjectFolderId);
      permissionsService.checkProjectFolderPrivilege(authCtx, targetProjectFolderId, Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);
      // The Git-export option is checked against the source project and may be set on
      // duplicateOptions here, before the option checks below run.
      internalController.checkAndSetExportGitOption(authCtx, projectKey, duplicateOptions);
    }
    // These option checks run after the transaction has closed and before any duplication work
    // starts.
    internalController.duplicationOptionsChecks(duplicateOptions);
    FutureProgress.init();
    try (FutureProgress.AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Duplicating")) {
      // The duplication and its audit event happen inside the progress state. The result is
      // written as JSON only after the audit has been emitted.
      ProjectImportExportController.ProjectDuplicateResult pdr = internalController.processDuplicate(projectKey, authCtx, duplicationId, duplicateOptions);
      auditTrailService.generic("project-duplicate")
        .with("projectKey", projectKey)
        .with("targetProjectKey", duplicateOptions.targetProjectKey)
        .emit();
      writeJSON(resp, pdr);
    }
  }

  @AuditInline
  @RequestMapping(value = "/import/upload", method = RequestMethod.POST)
  public void uploadForImport(
      HttpServletRequest req,
      HttpServletResponse resp,
      @RequestParam("file") MultipartFile filePart
  ) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      //Check authorization early. This will be re-validated after the archive material is unzipped
      DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
      // Only global project creation is checked here, not the auth source. Anyone allowed to
      // create projects may upload.
      if (!authCtx.getPermissions().mayCreateProjects()) {
        throw new SecurityException("You may not create new projects");
      }
    }


    // The id returned to the client is the handle that POST /import/{importId}/process needs
    // later.
    String importId = SecretKeyGenerator.generate(16);

    logger.info("Uploading archive " + filePart.getOriginalFilename());
    // The prepare audit event is emitted before the archive is unpacked, so it is recorded even if
    // unzipping fails.
    auditTrailService.generic("project-import-prepare")
        .with("importId", importId)
        .emit();

    // The upload stream is unpacked under the import id; nothing is imported until the process
    // call.
    ProjectImportExportController.unzipImportUploadStream(importId, filePart.getInputStream());

    writeJSON(resp, new Id(importId));
  }


  @AuditInline
  @RequestMapping(value = "/import/{importId}/process", method = RequestMethod.POST)
  public void processImport(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String importId
  ) throws Exception {
    // The import settings come from the JSON body; the caller is re-checked for project creation
    // because the process call can come from another request.
    ProjectImporter.ProjectImportSettings pis = getRequestBodyAs(req, ProjectImporter.ProjectImportSettings.class);
    DSSAuthCtx authCtx = null;
    try (Transaction t = transactionService.beginRead()) {
      authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
      if (!authCtx.getPermissions().mayCreateProjects()) {
        throw new SecurityException("You may not create new projects");
      }
    }
    FutureProgress.init();
    try (FutureProgress.AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Importing")) {
      // The import runs with the caller's context. The audit records the project key reported in
      // the import result.
      ProjectImporter.ProjectImportResult result = internalController.processImport(authCtx, importId, pis);
      auditTrailService.generic("project-import")
        .with("importId", importId)
        .with("projectKey", result.usedProjectKey)
        .emit();
      writeJSON(resp, result);
    }
  }


  /**
   * Pushes objects of this project to a remote git repository
   */
  @Deprecated
  @AuditedCall({"msgType", "project-push-remote", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/actions/push-to-git-remote", method = RequestMethod.POST)
  public void pushToGitRemote(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey,
      @RequestParam String remote) throws Exception {

    // Requires ADMIN. Validate.notEmpty rejects a null or empty remote with
    // IllegalArgumentException while still inside the read transaction; the push itself runs after
    // that transaction has closed.
    AuthCtx authCtx;
    try (Transaction t = transactionService.beginRead()) {
      authCtx = authService.getTicketOrKey(req);
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
      Validate.notEmpty(remote);
    }

    projectsGitService.pushToRemote(authCtx, projectKey, remote);
  }

  @AuditedCall({"msgType", "project-sync-acls", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/actions/sync", method = RequestMethod.POST)
  public void syncAcls(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey)
      throws Exception {

    AuthCtx authCtx;
    try (Transaction t = transactionService.beginRead()) {
      authCtx = authService.getTicketOrKey(req);
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
      // The existence check follows the ADMIN check; a missing project is reported as a malformed
      // request.
      SerializedProject project = projectsService.getOrNull(projectKey);
      if (project == null) {
        throw new DKUControllerBase.MalformedRequestException("Project " + projectKey + " does not exist");
      }
    }

    // A new synchronizer is created per call. The value returned from starting the HDFS permission
    // sync on the project's datasets is written as the JSON response, outside any transaction.
    HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
    writeJSON(resp, sync.startSetPermissionsOnProjectDatasets_NT(authCtx, projectKey));
  }

  @AuditedCall({"msgType", "project-get-tags", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/tags", method = RequestMethod.GET)
  public void listTags(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
      // Returns the project's tag list from the tagging service; READ_CONF is enough.
      writeJSON(resp, taggingService.listTags(projectKey));
    }
  }

  @AuditedCall({"msgType", "project-set-tags", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/tags", method = RequestMethod.PUT)
  public void setTags(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey) throws Exception {
    TaggingService.TagsFile tagFile = getRequestBodyAs(req, TaggingService.TagsFile.class);
    // The tags map itself is required, and no key may be blank; for example a map with key "" is
    // rejected before authentication.
    require(tagFile.tags != null, "Required field 'tags' is missing.");
    require(tagFile.tags.keySet().stream().noneMatch(StringUtils::isBlank), "Cannot set empty tags to the project tag list");

    AuthCtx authCtx = authService.getTicketOrKey_NT(req);
    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
      // The whole tag file from the body is passed to the tagging service, with null as the third
      // argument.
      taggingService.setTags(projectKey, tagFile, null);

      t.commit("Edited tags list for project " + projectKey);
    }
  }

  // Body of POST /heavy-status/list. The field initializers give the defaults
  // autoStartedWebappsOnly=true and includeWebappsWithNoBackend=false.
  public static class HeavyStatusRequest {
    List<String> projectKeys;

    boolean autoStartedWebappsOnly = true;
    boolean includeWebappsWithNoBackend = false;
  }

  @AuditedCall({"msgType", "project-get-timeline-description", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/timeline", method = RequestMethod.GET)
  public @ResponseBody TimelinesService.TimelineWithVersioning getTimeline(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey,
      @RequestParam(defaultValue = "100") int itemCount) throws Exception {
    try (Transaction t = transactionService.beginRead()) {
      var authCtx = authService.getTicketOrKey(req);
      // Only the permission check runs in the read transaction; the timeline is read afterwards
      // with 0 and itemCount (default 100) as bounds.
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }
    return timelinesService.getProjectTimeline_NT(projectKey, 0, itemCount);
  }

  @AuditedCall({"msgType", "project-get-interest", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/interest", method = RequestMethod.GET)
  public void getInterest(HttpServletRequest req, HttpServletResponse resp,
      @PathVariable String projectKey) throws Exception {

    AuthCtx authCtx = null;
    InterestsInternalDB.Interest summary = null;
    try (Transaction t = transactionService.beginRead()) {
      authCtx = authService.getTicketOrKey(req);
      assert authCtx != null;

      // Any project access is enough to see the interest counts.
      permissionsService.checkAnyProjectAccess(authCtx, projectKey);
    }
    // The interest lookup runs after the read transaction has closed. Only the two counts are
    // exposed, as a JSON object with starCount and watchCount.
    summary = interestsService.getObjectAndUserInterest_noFail(authCtx, ITaggingService.TaggableType.PROJECT, projectKey, projectKey);

    int starCount = summary.nbStarred;
    int watchCount = summary.nbWatching;
    JsonObject interest = new JsonObject();
    interest.addProperty("starCount", starCount);
    interest.addProperty("watchCount", watchCount);

    writeJSON(resp, interest);
  }

  @AuditedCall({"msgType", "project-data-quality-current-status", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/data-quality/status", method = RequestMethod.GET)
  public @ResponseBody Map<String, AbstractCheckContext.CheckOutcome> getProjectDataQualityDatasetSummary(
          HttpServletRequest req,
          @PathVariable String projectKey,
          @RequestParam(defaultValue = "false") boolean onlyMonitored
  ) throws Exception {
    Map<String, AbstractCheckContext.CheckOutcome> result = new HashMap<>();
    List<SerializedDataset> datasetsWithValidRuleset;
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

      // The datasets are listed and filtered inside the read transaction, but the last check
      // outcomes are read after it has closed.
      List<SerializedDataset> sds = datasetsDAO.listUnsafe(projectKey);
      // Only datasets with a valid data-quality ruleset are kept; the filter returns a map whose
      // values are copied into a list.
      datasetsWithValidRuleset = new ArrayList<>(dataQualitySummaryService.filterDatasetsWithValidRuleset(sds).values());
    }
    Map<String, ReadOnlyJobsInternalDB.DataQualityLastObjectPoint> mapDBObjectIdToLastObjectPoint = readOnlyJobsInternalDB.getLastDataQualityObjectStatusesForProject(projectKey);
    for (SerializedDataset sd: datasetsWithValidRuleset) {
      // A dataset is skipped when onlyMonitored is set and its ruleset is not monitored, or when
      // it has no stored last status. For example, a dataset with a valid but never-run ruleset is
      // absent from the result rather than mapped to null.
      if ((onlyMonitored && !sd.getDataQualityRuleSet().monitor) || !mapDBObjectIdToLastObjectPoint.containsKey(sd.getId())) { continue;}

      // The result is keyed by dataset id and holds the outcome of the most recent point for that
      // dataset.
      result.put(sd.getId(), mapDBObjectIdToLastObjectPoint.get(sd.getId()).last.getOutcome());
    }
    return result;
  }

  @AuditedCall({"msgType", "projet-data-quality-timeline", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/data-quality/timeline", method = RequestMethod.GET)
  public @ResponseBody List<DataQualitySummaryService.DataQualityDailyProjectStatusAPI> getProjectDataQualityTimeline(
          HttpServletRequest req,
          @PathVariable String projectKey,
          @RequestParam(required=false, defaultValue="-1") long minTimestamp,
          @RequestParam(required=false, defaultValue="-1") long maxTimestamp
  ) throws Exception {
    // -1 means "not given" for both bounds. With both omitted the window is the last 14 days up to
    // now; with only minTimestamp given it runs from minTimestamp to now.
    long endDay = maxTimestamp != -1 ? maxTimestamp : System.currentTimeMillis();
    long startDay = minTimestamp != -1 ? minTimestamp : new DateTime(endDay).minusDays(14).getMillis();

    // Preconditions.checkArgument throws IllegalArgumentException. A start after the end fails,
    // and so does any negative start other than the -1 default, for example minTimestamp=-5.
    Preconditions.checkArgument(startDay <= endDay, "minTimestamp should be less than maxTimestamp");
    Preconditions.checkArgument(startDay >= 0, "minTimestamp cannot be negative");

    List<SerializedDataset> sds;
    try (Transaction t = transactionService.beginRead()) {
      AuthCtx authCtx = authService.getTicketOrKey(req);
      permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
      sds = datasetsDAO.listUnsafe(projectKey);
    }
    // The history query runs outside the read transaction, using the dataset list taken inside it.
    return dataQualitySummaryService.getPublicAPIProjectHistoryBetweenDays(projectKey, startDay, endDay, sds);
  }

  /**
   * Lists information to display or monitor the heavy status of projects (scenarios, webapps, etc.)
   */
  @AuditedCall({"msgType", "list-heavy-status"})
  @RequestMapping(value = "/heavy-status/list", method = RequestMethod.POST)
  public void listHeavyStatus(
      HttpServletRequest req,
      HttpServletResponse resp,
      @RequestBody HeavyStatusRequest heavyStatusRequest) throws Exception {
    // One map is filled with an entry per requested key and written once all keys have been
    // processed.
    AbstractProjectDeploymentHeavyStatus.InfoMap infoMap = new AbstractProjectDeploymentHeavyStatus.InfoMap();
    AuthCtx authCtx;
    // The context is resolved once in a short transaction and reused for every project below.
    try (Transaction t = transactionService.beginRead()) {
      authCtx = authService.getTicketOrKey(req);
    }
    // Pool size and total timeout come from instance parameters, defaulting to 5 threads and 30000
    // ms.
    int poolSize = DKUApp.getParams().getIntParam("dku.webapp.backendReadiness.threadPoolSize", 5);
    int totalTimeout = DKUApp.getParams().getIntParam("dku.webapp.backendReadiness.totalTimeoutMS", 30000);
    // One executor is shared by the webapp backend checks of all requested projects. It is closed
    // before the response is written.
    try (DKUExecutors.DKUExecutor webappBackendStatusExecutor = new DKUExecutors.DKUExecutor(poolSize, "listHeavyStatusExecutor", "listHeavyStatus-%d", totalTimeout)) {
      for (String projectKey : heavyStatusRequest.projectKeys) {
        AbstractProjectDeploymentHeavyStatus.Info info = new AbstractProjectDeploymentHeavyStatus.Info();
        // The entry is registered before any check. A key that does not exist, or that the caller
        // cannot access, still appears in the output, with projectExists left unset.
        infoMap.putHeavyStatusInfo(projectKey, info);
        // Any failure for one project is caught below and stored in its entry, so one bad project
        // does not abort the whole list.
        try {

          ProjectsService.UIProject project;
          try (Transaction t = transactionService.beginRead()) {
            project = projectsService.getSummaryOrNull(authCtx, projectKey, false);
            // The continue leaves the try-with-resources, so the transaction is closed before
            // moving to the next key.
            if (project == null || !permissionsService.hasAnyProjectAccess(authCtx, projectKey)) {
              continue;
            }
          }
          info.projectExists = true;

          // activeBundleId is null when the project has no active bundle state.
          info.activeBundleId = project.activeBundleState == null ? null : project.activeBundleState.bundleId;
          info.disabledAutomaticTriggers = project.disableAutomaticTriggers;
          info.name = project.getDisplayName();

          // Bundle container details are filled only for project admins, from the full project
          // loaded in its own short transaction. An unexpected null in the remapping ends up as
          // this project's errorMessage.
          if (project.isProjectAdmin) {
            info.isProjectAdmin = true;

            SerializedProject sp;
            try (Transaction t = transactionService.beginRead()) {
              sp = projectsService.getMandatory(projectKey);
            }
            if (sp.bundleContainerSettings != null) {
              info.codeEnvsBehavior = sp.bundleContainerSettings.codeEnvsBehavior;
              info.connectionRemappings = sp.bundleContainerSettings.remapping.connections;
              info.containerExecRemappings = sp.bundleContainerSettings.remapping.containerExecs;
            }
          }

          List<Scenario> scenarios;
          // Local variables and the scenario list are read together in one transaction; the
          // scenario runs are fetched after it has closed.
          try (Transaction t = transactionService.beginRead()) {
            info.localVariables = VariablesService.readLocalUnresolvedProjectVariables(projectKey, t).local;
            scenarios = scenariosService.listUnsafe(projectKey);
          }
          info.monitoring = new AbstractProjectDeploymentHeavyStatus.ProjectDeployerScenarioMonitoring();
          // hasScenarios becomes true as soon as any scenario exists. Every scenario's active flag
          // is recorded, whether active or not.
          for (Scenario scenario : scenarios) {
            info.monitoring.hasScenarios = true;
            if (scenario.active) {
              info.monitoring.hasActiveScenarios = true;
              // For an active scenario, up to two recent runs are fetched, and the first one in
              // the list with a non-zero end is recorded. For example, if the first run has end 0
              // and the second ended, the second run's outcome is added.
              List<ScenarioRun> scenarioRuns = scenariosService.getLastRuns(scenario, 2, false, true);
              scenarioRuns.stream().filter(scenarioRun -> scenarioRun.getEnd() != 0).findFirst().ifPresent(scenarioRun -> {
                info.monitoring.addScenarioOutcome(scenarioRun);
              });
            }
            info.scenarioActiveState.put(scenario.id, scenario.active);
          }

          // Webapp backend details are gathered on the shared executor, honouring the two request
          // flags.
          info.webappBackendInfoList = webAppsService.getBackendInfoListForProject_NT(webappBackendStatusExecutor, projectKey, heavyStatusRequest.autoStartedWebappsOnly, heavyStatusRequest.includeWebappsWithNoBackend);

        } catch (Exception e) {
          // The message includes the causes, so the client sees the root failure for this project
          // key.
          info.errorMessage = ExceptionUtils.getMessageWithCauses(e);
        }
      }
    }

    writeJSON(resp, infoMap);
  }

  /**
   * Generates an AI description of a project with the given parameters.
   *
   * Returns the AI description, and saves it as the project description if requested
   */
  @AuditedCall({"msgType", "generate-ai-description", "projectKey", "${projectKey}"})
  @RequestMapping(value = "/{projectKey}/generate-ai-description", method = RequestMethod.POST)
  public void generateAiDescription(
      HttpServletRequest req,
      HttpServletResponse resp,
      @PathVariable String projectKey,
      @RequestParam(defaultValue = "english") String language,
      @RequestParam(defaultValue = "generic") String purpose,
      @RequestParam(defaultValue = "medium") String length,
      @RequestParam(defaultValue = "false") boolean saveDescription
  ) throws Exception {
    // WRITE_CONF is required only when the description will be saved; READ_CONF suffices to just
    // generate it.
    AuthCtx authCtx;
    try (Transaction t = transactionService.beginRead()) {
      authCtx = authService.getTicketOrKey(req);
      projectsService.checkPerm(authCtx, projectKey, saveDescription ? Privileges.ProjectLevelPrivilegeType.WRITE_CONF : Privileges.ProjectLevelPrivilegeType.READ_CONF);
    }

    // Request parameters become an options JSON object: language is lower-cased, and purpose and
    // length are upper-cased, with length sent under the key "verbosity". With the defaults this
    // gives {"language":"english","purpose":"GENERIC","verbosity":"MEDIUM"}.
    JsonObject explanationOptions = new JsonObject();
    explanationOptions.addProperty("language", language.toLowerCase());
    explanationOptions.addProperty("purpose", purpose.toUpperCase());
    explanationOptions.addProperty("verbosity", length.toUpperCase());

    // The explanation is started as a future and then waited on synchronously, so this request
    // blocks until generation ends.
    FutureResponse<ExplainStuffFrontendResponse> fr = aiFlowExplanationService.startExplainingProject(authCtx, projectKey, explanationOptions.toString(), false);
    fr = futureService.waitForFinalResponse(fr);

    // A response that is not ok becomes an ApplicativeException carrying the service's reason, and
    // nothing is saved.
    if (!fr.result.ok) {
      throw new ApplicativeException("Exception while getting AI explanation", fr.result.reason);
    }

    String aiExplanation = fr.result.explanation;

    // Saving uses a separate write transaction opened after generation. It overwrites the
    // description and saves with SUMMARY_ONLY; the privilege was checked earlier in the read
    // transaction.
    if (saveDescription) {

      // Save the AI explanation in the project description
      try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
        SerializedProject sp = projectsService.getMandatory(projectKey);
        sp.description = aiExplanation;
        projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);
        t.commit("Updated description of project " + projectKey);
      }
    }

    // The explanation string is returned whether or not it was saved.
    writeJSON(resp, aiExplanation);
  }

  // Shared validation for the permission lists in create and setPermissions. A null list is
  // rejected, and null entries inside it are skipped.
  private void checkPermissionsAreValid(Iterable<SerializedProject.PermissionItem> permissions) {
    if (permissions == null) {
      throw new DKUControllerBase.MalformedRequestException("Required field 'permissions' is empty.");
    }
    for(SerializedProject.PermissionItem permissionItem: permissions) {
      if (permissionItem == null) {
        continue;
      }
      String msg = "Need exactly one of these fields: 'group', 'user', 'pendingUserEmail'.";
      // The triple XOR alone is also true when all three fields are set, and the extra clause
      // rejects that case. So exactly one field must be non-null: group only passes, group plus
      // pendingUserEmail gives false, and all three fail the second clause.
      require((permissionItem.group != null) ^ (permissionItem.user != null) ^ (permissionItem.pendingUserEmail != null)
          && (permissionItem.group == null || permissionItem.user == null), msg);
      if (permissionItem.group != null) {
        require(!permissionItem.group.isEmpty(), "Required field 'group' is empty.");
      } else if (permissionItem.user != null) {
        require(!permissionItem.user.isEmpty(), "Required field 'user' is empty.");
      } else {
        // Reached only when pendingUserEmail is the single non-null field. An '@' must appear
        // after the first character: "a@b" passes, "@b" (index 0) fails and "ab" (index -1) fails.
        require(permissionItem.pendingUserEmail.indexOf('@') > 0, "Permission field 'pendingUserEmail' must be a valid email");
      }
    }
  }

  // Returns false only for a configurable API key whose createdBy equals the constant below. Every
  // other context, including a key with a null createdBy, gets the restrictions.
  private static boolean shouldApplyDataExportRestrictions(AuthCtx authCtx) {
    if (authCtx instanceof DSSAuthCtx dssAuthCtx && dssAuthCtx.isConfigurableAPIKey()) {

      // skip data export restriction if API key created by CLI
      return !"cli-dsscli".equals(dssAuthCtx.getAsConfigurableAPIKey().createdBy);
    }
    return true;
  }

  // Logger used by the rename handlers and by the import upload.
  private static final DKULogger logger = DKULogger.getLogger("dku.api.projects");
}
