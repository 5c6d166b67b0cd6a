/*
 * Exposes a project's git repository over HTTP under /publicapi/projects/{projectKey}/git,
 * covering remotes, branches, status, fetch, pull and push, resets, commits, log, diff, tags,
 * reverts, rebuild, and external library git references. Each handler first resolves the caller
 * with checkProjectPermission or checkUseRemoteGitPermission, each of which holds a read
 * transaction only while it checks. The handler then hands the real work to ProjectsJGitService or
 * GitReferencesService and writes the result as JSON, often through nested classes that reshape
 * the service models. Project settings and git reference edits run inside a write transaction, and
 * the transaction is committed before any background pull starts. Branch creation can instead
 * duplicate the whole project through ProjectImportExportController, and the copy is placed on the
 * new branch.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.projects.importexport.model.ProjectDuplicateOptions;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.ProjectImportExportController;
import com.daltetra.dip.server.controllers.admin.AdminEditionController;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.GitReferencesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.com.google.common.base.Joiner;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Spring controller whose handlers all return void and write their own response with writeJSON.
 * Each handler carries an AuditedCall annotation whose key/value pairs name the audit message type
 * and, through ${...} entries, the request values that are recorded.
 */
@Controller
@RequestMapping("/publicapi/projects")
public class PublicAPIProjectsGitController extends PublicAPIControllerBase{

    /**
     * Resolves the caller's AuthCtx from the request's ticket or API key, inside both permission
     * helpers.
     */
    @Autowired
    private MetaAuthService authService;

    /**
     * Used for permission checks, for loading and saving project settings, and for the existence
     * checks made when a target project key is chosen.
     */
    @Autowired
    private ProjectsService projectsService;

    /**
     * Read transactions wrap the permission checks and the external-library listing; write
     * transactions wrap settings edits, git reference edits and dropAndRebuild.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Does most of the git work. Every call here ending in _NT is made while no transaction opened
     * by this class is held; setUseRemoteGitFlag_NT opens its own.
     */
    @Autowired
    private ProjectsJGitService projectsGitService ;

    /**
     * Stores the external library git references held in the project and starts their pull and
     * push jobs.
     */
    @Autowired
    private GitReferencesService gitRefsService ;

    /**
     * Used only by the duplicateProject path of branch creation, which copies the project into a
     * new one.
     */
    @Autowired
    private ProjectImportExportController internalController;

    /**
     * Checks the export and bundle rights and the folder rights needed before a project is
     * duplicated.
     */
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Resolves the destination folder id of a duplicated project, falling back to the root.
     */
    @Autowired
    private ProjectFoldersService projectFoldersService;

    @AuditedCall(value = {"msgType", "project-git-list-remote-repositories", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/git/remotes", method = RequestMethod.GET)
    public void listRemotes(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey) throws Exception {
        // Besides requiring ADMIN, the helper reads the project's useRemoteGit flag. When that
        // flag is unset, listRemotes returns an empty list without asking git at all.
        RemoteGitPermission remoteGitPermission = checkUseRemoteGitPermission(req, projectKey);
        writeJSON(resp, listRemotes(projectKey, remoteGitPermission.useRemoteGit, remoteGitPermission.authCtx));
    }

    @AuditedCall(value = { "msgType", "project-git-get-remote-repository", "projectKey", "${projectKey}" })
    @RequestMapping(value = "/{projectKey}/git/remotes/{remoteName}", method = RequestMethod.GET)
    public void getRemote(HttpServletRequest req, HttpServletResponse resp,
                          @PathVariable String projectKey, @PathVariable String remoteName) throws Exception
    {
        RemoteGitPermission remoteGitPermission = checkUseRemoteGitPermission(req, projectKey);
        // The remote is picked from the same list that listRemotes produces. An unknown name, or
        // any name while the useRemoteGit flag is off, yields an empty GitRemote instead of an
        // error.
        GitModel.GitRemote response = listRemotes(projectKey, remoteGitPermission.useRemoteGit, remoteGitPermission.authCtx)
                .stream()
                .filter(r -> r.name.equals(remoteName))
                .findAny()
                .orElse(new GitModel.GitRemote());
        writeJSON(resp, response);
    }

    @AuditedCall(value = { "msgType", "project-git-set-remote-repository", "projectKey", "${projectKey}" })
    @RequestMapping(value = "/{projectKey}/git/remotes/{remoteName}", method = RequestMethod.POST)
    public void setRemote(HttpServletRequest req, HttpServletResponse resp,
                                @PathVariable String projectKey,
                                @PathVariable String remoteName,
                                @RequestBody GitModel.GitRemote body) throws Exception {
        // Only a non-blank URL is allowed here, because setOrRemoveRemote_NT reads a null URL as a
        // removal request. A failed check throws IllegalArgumentException before any permission
        // check or git call.
        Preconditions.checkArgument(StringUtils.isNotBlank(body.url), "remoteUrl cannot be null or empty");
        setOrRemoveRemote_NT(req, resp, projectKey, remoteName, body.url);
    }

    @AuditedCall(value = { "msgType", "project-git-remove-remote-repository", "projectKey", "${projectKey}" })
    @RequestMapping(value = "/{projectKey}/git/remotes/{remoteName}", method = RequestMethod.DELETE)
    public void removeRemote(HttpServletRequest req, HttpServletResponse resp,
                             @PathVariable String projectKey,
                             @PathVariable String remoteName) throws Exception {
        // A null URL selects the removal branch of setOrRemoveRemote_NT, which also clears the
        // project's useRemoteGit flag when it was set.
        setOrRemoveRemote_NT(req, resp, projectKey, remoteName, null);
    }

    @AuditedCall(value = {"msgType", "project-git-list-branches", "projectKey", "${projectKey}"})
    @RequestMapping(value = { "/{projectKey}/git/branches" }, method = RequestMethod.GET)
    public void listBranches(HttpServletRequest req, HttpServletResponse resp,
                             @PathVariable String projectKey,
                             @RequestParam(required = false, defaultValue = "false") final boolean remote) throws Exception {
        // ADMIN is required even though this only reads branch names.
        checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

        GitModel.GitBranches branches = projectsGitService.listBranches_NT(projectKey);

        // The remote query parameter, false by default, picks the remote or the local half of one
        // listBranches_NT result, so both halves are computed in either case.
        writeJSON(resp, remote ? branches.remote : branches.local);
    }

    @AuditedCall(value = {"msgType", "project-git-get-current-branch", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/git/current-branch", method = RequestMethod.GET)
    public void getCurrentBranch(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey ) throws Exception {
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

        // The branch name is wrapped in an object with a name field, taken from the full status.
        GitBranch response = new GitBranch();
        response.name = projectsGitService.getFullStatus_NT(projectKey, authCtx).currentBranch;
        writeJSON(resp, response);
    }

    @AuditedCall(value = {"msgType", "project-git-get-status", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/git/status", method = RequestMethod.GET)
    public void getStatus(HttpServletRequest req, HttpServletResponse resp,
                          @PathVariable String projectKey ) throws Exception {
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

        // Two service calls are merged here: branch, remotes and tracking counts come from the
        // full status, and the per-file sets come from the working-tree status. The GitStatus
        // constructor combines them.
        GitModel.GitFullStatus fullStatus = projectsGitService.getFullStatus_NT(projectKey, authCtx);
        GitModel.GitWorkingTreeStatus workingCopyStatus = projectsGitService.getWorkingCopyStatus_NT(projectKey);

        writeJSON(resp, new GitStatus(fullStatus, workingCopyStatus));
    }

    @AuditedCall(value = {"msgType", "project-git-switch-branch", "projectKey", "${projectKey}"})
    @RequestMapping(value = { "/{projectKey}/git/actions/switchBranch" }, method = RequestMethod.POST)
    public void switchBranch(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey,
                                 @RequestParam String branchName) throws Exception {
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

        // The name is checked for syntax only after the permission check. An invalid name becomes
        // an IllegalArgumentException before checkout runs.
        if (isInvalidRefName(branchName)) {
            throw new IllegalArgumentException(String.format("'%s' is not a valid branch name", branchName));
        }

        DKUtils.SmartLogTailBuilder logBuilder = new DKUtils.SmartLogTailBuilder();
        // The log builder collects the command's output lines. GitActionResult turns those lines
        // into output and the command's messages into logs.
        GitRemoteCommands.GitCommandResult gitCommandResult = projectsGitService.checkoutBranch_NT(authCtx, projectKey, branchName, logBuilder);
        writeJSON(resp, new GitActionResult(gitCommandResult, logBuilder));
    }

    @AuditedCall(value = {"msgType", "project-git-create-branch", "projectKey", "${projectKey}"})
    @RequestMapping(value = { "/{projectKey}/git/branches/" }, method = RequestMethod.POST)
    public void createBranch(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey,
                                 @RequestBody CreateBranchRequest createGitBranchRequest) throws Exception {

        // Here the name is validated before permissions are checked, so an invalid name fails even
        // for a caller without rights on the project.
        if (isInvalidRefName(createGitBranchRequest.name)) {
            throw new IllegalArgumentException(String.format("'%s' is not a valid branch name", createGitBranchRequest.name));
        }

        // The cast assumes the helper returns a DSSAuthCtx, because both creation paths take that
        // type. Any other AuthCtx implementation would throw ClassCastException here.
        DSSAuthCtx authCtx = (DSSAuthCtx) checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

        CreateBranchResult result;
        // With duplicateProject the whole project is copied into a new project that sits on the
        // new branch. Otherwise the branch is created inside this project.
        if (createGitBranchRequest.duplicateProject) {
            result = createDuplicatedProjectWithBranch(projectKey, createGitBranchRequest, authCtx);
        } else {
            result = createGitBranch(projectKey, createGitBranchRequest, authCtx);
        }
        writeJSON(resp, result);
    }

    /**
     * Refuses a name already present in listAvailableBranches_NT(projectKey, true), raising
     * ERR_GIT_BRANCH_CREATION_FAILED, and otherwise creates the branch at request.commit. success
     * is set to true only after createBranch_NT returns, so failures reach the caller as
     * exceptions rather than as success=false. targetProjectKey and logs stay null on this path.
     */
    public CreateBranchResult createGitBranch(
            String projectKey,
            CreateBranchRequest request,
            DSSAuthCtx authCtx
    ) throws GitAPIException, IOException, CodedException, LimitsStatusComputer.LicenseLimitException {
        Set<String> existingBranches = projectsGitService.listAvailableBranches_NT(projectKey, true);
        // Set.contains is case-sensitive, so a name that differs from an existing branch only in
        // letter case passes this check.
        if (existingBranches.contains(request.name)) {
            throw new CodedException(GitCodes.ERR_GIT_BRANCH_CREATION_FAILED,
                    String.format("Cannot create branch. A branch named '%s' already exists", request.name));
        }

        CreateBranchResult result = new CreateBranchResult();
        result.output = projectsGitService.createBranch_NT(authCtx, projectKey, projectKey, request.name, request.commit);
        result.success = true;
        return result;
    }

    /**
     * Runs in two phases. First, all authorisation and key checks run inside a write transaction
     * that is closed before any copying begins. Second, the duplication runs under a progress
     * state, and its messages are folded into the result.
     */
    public CreateBranchResult createDuplicatedProjectWithBranch(
            String projectKey,
            CreateBranchRequest request,
            DSSAuthCtx authCtx
    ) throws Exception {

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkCanExportAndManageBundles(authCtx, projectKey);
            // Callers using a project-scoped configurable API key are refused even when their
            // permissions would allow creating projects.
            if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT
                    || !authCtx.getPermissions().mayCreateProjects()) {
                throw new SecurityException("You may not create new projects");
            }

            // May rewrite request.targetProjectKey. The options and the result below read that
            // field, so this call must come before them.
            assignOrValidateTargetProjectKey(projectKey, request);

            // The folder privilege is checked against the resolved id. The duplication options
            // below receive the raw request value instead.
            String folderId = this.projectFoldersService.getProjectFolderIdOrRoot(request.targetProjectFolderId);
            permissionsService.checkProjectFolderPrivilege(authCtx, folderId, Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);
        }

        // Both uploads and the git repository are carried into the copy, and createBranch makes
        // the copy start on the new branch. For example, project SALES with branch feature/q3 gets
        // the display name "SALES (feature/q3)".
        ProjectDuplicateOptions options = new ProjectDuplicateOptions();
        options.exportUploads = true;
        options.exportGitRepository = true;
        options.targetProjectKey = request.targetProjectKey;
        options.createBranch = true;
        options.targetProjectName = projectKey + " (" + request.name + ")";
        options.targetBranchName = request.name;
        options.targetProjectFolderId = request.targetProjectFolderId;

        // The progress state is initialised and a "Duplicating" state is pushed.
        // try-with-resources releases that state even when processDuplicate throws.
        FutureProgress.init();
        try (FutureProgress.AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Duplicating")) {
            // A fresh identifier from SecretKeyGenerator names this duplication run for
            // processDuplicate.
            String duplicationId = SecretKeyGenerator.generate(16);
            ProjectImportExportController.ProjectDuplicateResult duplicateResult = internalController.processDuplicate(projectKey, authCtx, duplicationId, options);
            CreateBranchResult result = new CreateBranchResult();
            // success comes from the duplication result, so a failed copy can still return
            // normally with success false.
            result.success = duplicateResult.success;
            result.targetProjectKey = request.targetProjectKey;
            // Each message becomes one line of the form "[severity]code: message", and the lines
            // are joined with newlines. For example, severity S, code C and text M give "[S]C: M".
            result.output = duplicateResult.messages.stream()
                    .map(m -> "[" + m.severity + "]" + m.code + ": " + m.message)
                    .collect(Collectors.joining("\n"));

            return result;
        }
    }

    /**
     * Appends the suffix, then a counter, until projectsService reports no project under that key.
     * Trace for base PROJ and suffix FEATURE_X: PROJ_FEATURE_X is tried first; if it exists,
     * PROJ_FEATURE_X_1 is tried, then PROJ_FEATURE_X_2, and so on. The check runs once per
     * candidate, so it can race with a project created between this check and the duplication.
     */
    private String generateUniqueProjectKey(String baseKey, String suffix) throws IOException {
        String candidate = baseKey + "_" + suffix;
        int count = 1;
        while (projectsService.getOrNullUnsafe(candidate) != null) {
            candidate = baseKey + "_" + suffix + "_" + count;
            count++;
        }
        return candidate;
    }

    /**
     * A blank target key is generated from the branch name, upper-cased, with each "/" turned into
     * "_". For example, base SALES with branch feature/q3 gives SALES_FEATURE_Q3. An explicit key
     * is kept unchanged if free, and rejected with MalformedRequestException if a project already
     * uses it.
     */
    private void assignOrValidateTargetProjectKey(String baseProjectKey, CreateBranchRequest request) throws IOException {
        if (StringUtils.isBlank(request.targetProjectKey)) {
            String branchName = request.name.toUpperCase().replace("/", "_");
            request.targetProjectKey = generateUniqueProjectKey(baseProjectKey, branchName);
        } else {
            if (this.projectsService.getOrNullUnsafe(request.targetProjectKey) != null) {
                throw new DKUControllerBase.MalformedRequestException("Project " + request.targetProjectKey + " already exists");
            }
        }
    }

    @AuditedCall(value = {"msgType", "project-git-delete-branch", "projectKey", "${projectKey}"})
    @RequestMapping(value = { "/{projectKey}/git/actions/deleteBranch" }, method = RequestMethod.POST)
    public void deleteBranch(HttpServletRequest req, HttpServletResponse resp,
                             @PathVariable String projectKey,
                             @RequestBody DeleteBranchRequest deleteGitBranchRequest) throws Exception {
        String branchName = deleteGitBranchRequest.name;
        // The name is validated before permissions are checked, as in createBranch.
        if (isInvalidRefName(branchName)) {
            throw new IllegalArgumentException(String.format("'%s' is not a valid branch name", branchName));
        }

        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        // With remote=true, the branch is deleted on the "origin" remote only, passing forceDelete
        // and deleteRemotely through. Otherwise only the local branch is deleted with forceDelete,
        // and deleteRemotely is ignored.
        if (deleteGitBranchRequest.remote) {
            projectsGitService.deleteRemoteBranch_NT(
                    authCtx,
                    projectKey,
                    branchName,
                    deleteGitBranchRequest.forceDelete,
                    deleteGitBranchRequest.deleteRemotely,
                    "origin"
            );
        } else {
            projectsGitService.deleteLocalBranch_NT(projectKey, branchName, deleteGitBranchRequest.forceDelete);
        }
        // The literal "ok" is written only when deletion returns; failures propagate as
        // exceptions.
        writeJSON(resp, "ok");
    }

    @AuditedCall(value = { "msgType", "project-git-fetch", "projectKey", "${projectKey}", "remoteName", "origin" })
    @RequestMapping(value = "/{projectKey}/git/actions/fetch", method = RequestMethod.POST)
    public void fetch(HttpServletRequest req, HttpServletResponse resp,
                             @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        DKUtils.SmartLogTailBuilder logBuilder = new DKUtils.SmartLogTailBuilder();
        // The fetch always targets "origin" and there is no remote parameter, which is why the
        // audit annotation records that name as a constant.
        GitRemoteCommands.GitCommandResult gitCommandResult = projectsGitService.fetch_NT(projectKey, "origin", authCtx, logBuilder);
        writeJSON(resp, new GitActionResult(gitCommandResult, logBuilder));
    }

    @AuditedCall(value = {"msgType", "project-git-pull", "projectKey", "${projectKey}", "remoteName", "${remoteName}"})
    @RequestMapping(value = {"/{projectKey}/git/actions/pullRebase" }, method = RequestMethod.POST)
    public void pull(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @RequestParam(required = false, defaultValue = "origin") String remoteName,
            @RequestParam(required = false) String branchName
    ) throws Exception {

        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

        // A blank or missing branchName falls back to the branch checked out at this moment, so
        // the rebase applies to the current branch.
        if (StringUtils.isBlank(branchName)) {
            branchName = projectsGitService.getCurrentBranch_NT(projectKey);
        }

        DKUtils.SmartLogTailBuilder logBuilder = new DKUtils.SmartLogTailBuilder();
        // remoteName defaults to "origin" when the parameter is absent.
        GitRemoteCommands.GitCommandResult gitCommandResult =  projectsGitService.pullRebase_NT(projectKey, remoteName, branchName, authCtx, logBuilder);
        writeJSON(resp, new GitActionResult(gitCommandResult, logBuilder));
    }

    @AuditedCall(value = {"msgType", "project-git-push", "projectKey", "${projectKey}", "remoteName", "${remoteName}"})
    @RequestMapping(value = "/{projectKey}/git/actions/push", method = RequestMethod.POST)
    public void push(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @RequestParam(required = false, defaultValue = "origin") final String remoteName,
            @RequestParam(required = false, defaultValue = "") final String branchName
    ) throws Exception {
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

        DKUtils.SmartLogTailBuilder logBuilder = new DKUtils.SmartLogTailBuilder();
        // branchName defaults to an empty string and is passed through unchanged. Unlike pull,
        // there is no fallback to the current branch and no name validation here.
        GitRemoteCommands.GitCommandResult gitCommandResult = projectsGitService.push_NT(authCtx, projectKey, remoteName, branchName, logBuilder);
        writeJSON(resp, new GitActionResult(gitCommandResult, logBuilder));
    }

    @AuditedCall(value = {"msgType", "project-git-reset-to-upstream", "projectKey", "${projectKey}"})
    @RequestMapping(value = { "/{projectKey}/git/actions/resetToRemoteHeadState" }, method = RequestMethod.POST)
    public void resetToRemoteHeadState(HttpServletRequest req, HttpServletResponse resp,
                                       @PathVariable String projectKey ) throws Exception {
        // Requires ADMIN; the two empty-string arguments below are passed as constants for every
        // call.
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        projectsGitService.resetToUpstream_NT(authCtx, projectKey, "", "");
        writeJSON(resp, "ok");
    }

    @AuditedCall(value = {"msgType", "project-git-reset-to-head", "projectKey", "${projectKey}"})
    @RequestMapping(value = { "/{projectKey}/git/actions/resetToLocalHeadState" }, method = RequestMethod.POST)
    public void resetToLocalHeadState(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey  ) throws Exception {
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

        projectsGitService.resetToHead_NT(authCtx, projectKey);
        writeJSON(resp, "ok");
    }

    @AuditedCall(value = {"msgType", "object-commit", "projectKey", "${projectKey}", "objectType", "PROJECT", "objectId", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/git/actions/commit", method = RequestMethod.POST)
    public void commit(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                       @RequestBody CommitRequest body) throws Exception {
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        // The commit is recorded against the project as a whole, through a PROJECT object
        // reference keyed by projectKey.
        TaggableObjectsService.TaggableObjectRef tor = objectRef(projectKey);
        projectsGitService.commitObject(tor, authCtx, body.message);
        writeJSON(resp, "ok");
    }

    @AuditedCall(value = {"msgType", "object-get-log", "projectKey", "${projectKey}", "objectType", "PROJECT", "objectId", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/git/actions/log", method = RequestMethod.GET)
    public void getLog(HttpServletRequest req, HttpServletResponse resp,
                       @PathVariable String projectKey,
                       @RequestParam(required = false) String path,
                       @RequestParam(required = false) String startCommit,
                       @RequestParam(required = false, defaultValue = "1000") int count
                       ) throws Exception {
        // READ_CONF is enough for the log, the diff and the tag list. Branch, status and remote
        // endpoints need ADMIN.
        checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        GitLog response = new GitLog();
        // count defaults to 1000. startCommit and path are optional and reach the service as null
        // when absent.
        DSSGitModel.ObjectLog objectLogSince =
                projectsGitService.getObjectLog(objectRef(projectKey), startCommit, count, path);
        response.nextCommit = objectLogSince.nextCommit;
        // A null logEntries list from the service becomes an empty list. nextCommit is copied
        // through unchanged.
        response.entries = objectLogSince.logEntries == null ?
                new ArrayList<>() :
                objectLogSince.logEntries.stream().map(GitLogEntry::new).collect(Collectors.toList());
        writeJSON(resp, response);
    }

    @AuditedCall(value = {"msgType", "project-get-diff", "projectKey", "${projectKey}", "commitFrom", "${commitFrom}", "commitTo", "${commitTo}"})
    @RequestMapping(value = "/{projectKey}/git/actions/diff", method = RequestMethod.GET)
    public void getDiff(HttpServletRequest req, HttpServletResponse resp,
                        @PathVariable String projectKey,
                        @RequestParam(required = false) String commitFrom,
                        @RequestParam(required = false) String commitTo) throws Exception {
        checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        GitDiff response ;
        // Three cases. No from and no to gives the uncommitted changes through
        // prepareObjectCommit. Only from gives that single commit's diff. Both give the diff
        // between the two commits. A to without a from is rejected.
        if (StringUtils.isBlank(commitFrom)) {
            if (StringUtils.isNotBlank(commitTo)) {
                throw new IllegalArgumentException("Missing from 'from' parameter. If 'to' is supplied, 'from' must be supplied too.");
            }
            // Dirty diff
            response = new GitDiff(projectsGitService.prepareObjectCommit(objectRef(projectKey)));
        } else if (StringUtils.isBlank(commitTo)) {
            // The single-commit constructor puts the commit into commitFrom and leaves commitTo
            // null.
            GitModel.SingleCommitObjectDiff commitDiff = projectsGitService.getSingleCommitDiff(projectKey, commitFrom);
            response = new GitDiff(commitDiff);
        } else {
            // A range diff between the two given commits for the project object. Both ends are
            // returned as log entries when the service supplies them.
            response = new GitDiff(projectsGitService.getObjectDiff(objectRef(projectKey), commitFrom, commitTo));
        }
        writeJSON(resp, response);
    }

    @AuditedCall(value = {"msgType", "project-get-list-tags", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{projectKey}/git/tags", method = RequestMethod.GET)
    public void listTags(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey) throws Exception {
        checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

        // A null tag set from the service becomes an empty list. includeCommit is true here, so
        // each tag carries its commit id.
        Set<GitModel.GitTag> tags = projectsGitService.getLocalTags_NT(projectKey);

        List<GitTag> response = tags != null ?
                tags.stream().map(tag -> new GitTag(tag, true)).collect(Collectors.toList()) :
                Collections.emptyList();

        writeJSON(resp, response);
    }

    @AuditedCall(value = {"msgType", "add-git-tag", "projectKey", "${projectKey}", "objectType", "PROJECT", "objectId", "${projectKey}", "name", "${name}"})
    @RequestMapping(value = "/{projectKey}/git/tags/", method = RequestMethod.POST)
    public void createTag(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey,
                                 @RequestBody CreateTagRequest body) throws Exception {
        // The order is: syntax check, then the reserved-name check through GitTag.isReadOnly, then
        // permissions. A reserved name is therefore refused with DKUSecurityException before the
        // caller's rights are looked at.
        if (isInvalidRefName(body.name)) {
            throw new IllegalArgumentException(String.format("'%s' is not a valid tag name", body.name));
        }

        if (GitModel.GitTag.isReadOnly(body.name)) {
            throw new DKUSecurityException("You can't add a tag beginning with 'dss-'");
        }

        // Tag creation needs only WRITE_CONF, lower than the ADMIN required for branch operations.
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        projectsGitService.addProjectTag_NT(authCtx, projectKey, body.name, body.message, body.reference);

        writeJSON(resp, "ok");
    }

    @AuditedCall(value = {"msgType", "remove-git-tag", "projectKey", "${projectKey}", "objectType", "PROJECT", "objectId", "${projectKey}", "name", "${name}"})
    @RequestMapping(value = { "/{projectKey}/git/actions/deleteTag" }, method = RequestMethod.POST)
    public void deleteTag(HttpServletRequest req, HttpServletResponse resp,
                          @PathVariable String projectKey,
                          @RequestBody DeleteTagRequest deleteGitTagRequest) throws Exception {
        String name = deleteGitTagRequest.name;
        if (isInvalidRefName(name)) {
            throw new IllegalArgumentException(String.format("'%s' is not a valid tag name", name));
        }

        // The same reserved-name rule as creation keeps such tags from being removed through this
        // endpoint.
        if (GitModel.GitTag.isReadOnly(name)) {
            throw new DKUSecurityException("You can't remove a tag beginning with 'dss-'");
        }

        // Permission is checked after the name checks, and the caller's context is not passed to
        // removeProjectTag_NT.
        checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        projectsGitService.removeProjectTag_NT(projectKey, name);
        writeJSON(resp, "ok");
    }

    @AuditedCall(value = {"msgType", "object-revert", "projectKey", "${projectKey}", "objectType", "PROJECT", "objectId", "${projectKey}", "toRevision", "${commit}"})
    @RequestMapping(value = { "/{projectKey}/git/actions/revertToRevision" }, method = RequestMethod.POST)
    public void revertToRevision(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey,
                                      @RequestParam String commit) throws Exception {

        // A missing parameter is already rejected by @RequestParam, since it is required. This
        // check catches an empty or whitespace-only value.
        if (StringUtils.isBlank(commit)) {
            throw new IllegalArgumentException("Missing 'commit' request parameter");
        }

        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        // The service returns InfoMessages rather than a command result. writeGitRevertResponse
        // maps them to success and logs.
        writeGitRevertResponse(resp, projectsGitService.revertProjectToRevision(authCtx, projectKey, commit));
    }

    @AuditedCall(value = {"msgType", "object-revert", "projectKey", "${projectKey}", "objectType", "PROJECT", "objectId", "${projectKey}", "commitId", "${commit}"})
    @RequestMapping(value = { "/{projectKey}/git/actions/revertCommit" }, method = RequestMethod.POST)
    public void revertCommit(HttpServletRequest req, HttpServletResponse resp,
                                  @PathVariable String projectKey,
                                  @RequestParam String commit) throws Exception {

        // Same blank-commit rule as revertToRevision.
        if (StringUtils.isBlank(commit)) {
            throw new IllegalArgumentException("Missing 'commit' request parameter");
        }

        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        // Reverts one commit instead of moving to a revision, and produces the same response
        // shape.
        writeGitRevertResponse(resp, projectsGitService.revertSingleCommit(authCtx, projectKey, commit));
    }

    @AuditedCall(value = {"msgType", "project-git-drop-and-rebuild", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{projectKey}/git/actions/dropAndRebuild" }, method = RequestMethod.POST)
    public void dropAndRebuild(HttpServletRequest req, HttpServletResponse resp,
                                    @PathVariable String projectKey,
                                    @RequestParam(required = false, defaultValue = "false") final boolean iKnowWhatIAmDoing) throws Exception {
        // iKnowWhatIAmDoing defaults to false and is passed through unchanged; what it permits is
        // decided inside dropAndRebuild.
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

        // dropAndRebuild is the one git call here that receives the write transaction itself. The
        // transaction is closed when the block ends.
        try (final RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            projectsGitService.dropAndRebuild(t, projectKey, iKnowWhatIAmDoing);
        }

        writeJSON(resp, "ok");
    }

    @RequestMapping(value = { "/{projectKey}/git/lib-git-refs/" }, method = RequestMethod.GET)
    @AuditedCall(value = {"msgType", "project-git-refs-list", "projectKey", "${projectKey}"})
    public void getExternalLibs(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey) throws Exception {
        checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        // The references are listed inside a read transaction, and the JSON is written while it is
        // still open.
        try (final Transaction t = transactionService.beginRead()) {
            writeJSON(resp, gitRefsService.getProjectExternalLibraries(projectKey));
        }
    }

    @ResponseBody
    @RequestMapping(value = { "/{projectKey}/git/lib-git-refs/" }, method = RequestMethod.POST)
    @AuditedCall(value = {"msgType", "project-git-refs-set", "projectKey", "${projectKey}"})
    public void addProjectGitReference(HttpServletRequest req, HttpServletResponse resp,
                                       @PathVariable String projectKey,
                                       @RequestBody AddProjectGitReferenceRequest body) throws Exception {

        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        String refPath;
        // The reference is built from the request body. The transaction is committed only after
        // the path check and the save both succeed, so an exception leaves nothing committed.
        try (final RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            GitModel.GitReference gitReference = new GitModel.GitReference();
            gitReference.checkout = body.checkout;
            gitReference.remote = body.repository;
            gitReference.remoteLogin = body.login;
            gitReference.remotePassword = body.password;
            gitReference.remotePath = body.pathInGitRepository;

            // Every reference must live below the project's LIB code-zone directory, which is
            // resolved here.
            RelFile libDirectory = AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey);

            // appendPath_withoutDirectoryTraversalCheck does no containment check of its own, so
            // the test that the result lies strictly below libDirectory is done by
            // isStrictChildOf.
            if (!libDirectory.appendPath_withoutDirectoryTraversalCheck(body.localTargetPath).isStrictChildOf(libDirectory)) {
                throw new IllegalArgumentException("Supplied git reference path is invalid");
            }
            // Returns the path under which the reference was stored; that path is used afterwards
            // to start its pull.
            refPath = gitRefsService.setProjectGitReference(projectKey, gitReference, body.localTargetPath, body.addToPythonPath);
            t.commit("Add external git reference");
        }

        // The pull starts only after the write transaction is committed and closed. The response
        // is whatever startPullProjectGitRef_NT returns.
        writeJSON(resp, gitRefsService.startPullProjectGitRef_NT(projectKey, refPath, authCtx));
    }

    @ResponseBody
    @RequestMapping(value = { "/{projectKey}/git/lib-git-refs/**" }, method = RequestMethod.PUT)
    @AuditedCall(value = {"msgType", "project-git-refs-set", "projectKey", "${projectKey}"})
    public void setProjectGitReference(HttpServletRequest req, HttpServletResponse resp,
                                       @PathVariable String projectKey,
                                       @RequestBody SetProjectGitReferenceRequest body) throws Exception {
        // The reference path is taken from the URL segment after lib-git-refs/ rather than from
        // the body (see getPathMatchingPattern).
        String gitReferencePath = getPathMatchingPattern(req);
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        String refPath;
        try (final RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The existing reference is loaded by path. Its remote, login, password, checkout and
            // path-in-repository are then overwritten from the body, and any other fields keep
            // their stored values.
            GitModel.GitReference gitReference = gitRefsService.getProjectGitReference(projectKey, gitReferencePath);
            gitReference.checkout = body.checkout;
            gitReference.remote = body.repository;
            gitReference.remoteLogin = body.login;
            gitReference.remotePassword = body.password;
            gitReference.remotePath = body.pathInGitRepository;

            RelFile libDirectory = AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey);

            // The same containment rule as creation, applied to the path taken from the URL.
            if (!libDirectory.appendPath_withoutDirectoryTraversalCheck(gitReferencePath).isStrictChildOf(libDirectory)) {
                throw new IllegalArgumentException("Supplied git reference path is invalid");
            }
            // Updates never add the reference to the Python path; only creation can set that.
            final boolean addPythonPath = false;
            refPath = gitRefsService.setProjectGitReference(projectKey, gitReference, gitReferencePath, addPythonPath);
            t.commit("Set external git reference");
        }

        // Only the stored path is returned. Unlike creation, no pull is started.
        writeJSON(resp, refPath);
    }

    @ResponseBody
    @RequestMapping(value = { "/{projectKey}/git/lib-git-refs/**" }, method = RequestMethod.DELETE)
    @AuditedCall(value = {"msgType", "project-git-refs-rm", "projectKey", "${projectKey}"})
    public void removeProjectGitReference(HttpServletRequest req, HttpServletResponse resp,
                                          @PathVariable String projectKey,
                                          @RequestParam boolean deleteDirectory) throws Exception {
        // The reference path comes from the URL, and deleteDirectory is a required query parameter
        // forwarded to the service.
        String gitReferencePath = getPathMatchingPattern(req);
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        try (final RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The service removes the reference, and deletes its directory as well when
            // deleteDirectory is set; the change is committed right after.
            gitRefsService.removeProjectGitReference(projectKey, gitReferencePath, deleteDirectory);
            t.commit("Remove external git reference");
        }

        writeJSON(resp, "ok");
    }

    @ResponseBody
    @RequestMapping(value = { "/{projectKey}/git/lib-git-refs/action/reset" }, method = RequestMethod.POST)
    @AuditedCall(value = {"msgType", "project-git-refs-reset", "projectKey", "${projectKey}"})
    public void resetProjectGitReference(HttpServletRequest req, HttpServletResponse resp,
                                         @PathVariable String projectKey,
                                         @RequestBody PullProjectGitReferenceRequest body) throws Exception {
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        // Starts a pull of the single reference named by body.gitRef, with no transaction held
        // here.
        writeJSON(resp, gitRefsService.startPullProjectGitRef_NT(projectKey, body.gitRef, authCtx));
    }

    @ResponseBody
    @RequestMapping(value = { "/{projectKey}/git/lib-git-refs/action/push" }, method = RequestMethod.POST)
    @AuditedCall(value = {"msgType", "project-git-refs-push", "projectKey", "${projectKey}"})
    public void pushProjectGitReference(HttpServletRequest req, HttpServletResponse resp,
                                        @PathVariable String projectKey,
                                        @RequestBody PushProjectGitReferenceRequest body) throws Exception {
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        // Starts a push of the single reference body.gitRef with the given commit message.
        writeJSON(resp, gitRefsService.startPushProjectGitRef_NT(projectKey, body.commitMessage, body.gitRef, authCtx));
    }

    @ResponseBody
    @RequestMapping(value = { "/{projectKey}/git/actions/git-refs/reset-all" }, method = RequestMethod.POST)
    @AuditedCall(value = {"msgType", "project-git-refs-reset-all", "projectKey", "${projectKey}"})
    public void pullProjectGitReferences(HttpServletRequest req, HttpServletResponse resp,
                                         @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        // Starts a pull of every reference of the project in one job.
        writeJSON(resp, gitRefsService.startPullProjectGitRefs_NT(projectKey, authCtx));
    }

    @ResponseBody
    @RequestMapping(value = { "/{projectKey}/git/actions/git-refs/push-all" }, method = RequestMethod.POST)
    @AuditedCall(value = {"msgType", "project-git-refs-push-all", "projectKey", "${projectKey}"})
    public void pushProjectGitReferences(HttpServletRequest req, HttpServletResponse resp,
                                         @PathVariable String projectKey,
                                         @RequestBody PushProjectGitReferencesRequest body) throws Exception {
        AuthCtx authCtx = checkProjectPermission(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        // Starts a push of every reference of the project with one shared commit message.
        writeJSON(resp, gitRefsService.startPushProjectGitRefs_NT(projectKey, body.commitMessage, authCtx));
    }

    /**
     * Body for creating a reference. localTargetPath is relative to the project's LIB directory
     * and must stay strictly inside it. addToPythonPath is forwarded to the service.
     */
    public static class AddProjectGitReferenceRequest{
        String repository;
        String login;
        String password;
        String checkout;
        String pathInGitRepository;
        String localTargetPath;
        boolean addToPythonPath;
    }

    /**
     * The same as the add body minus localTargetPath and addToPythonPath. On update the path comes
     * from the URL and the Python-path flag is fixed to false.
     */
    public static class SetProjectGitReferenceRequest {
        String repository;
        String login;
        String password;
        String checkout;
        String pathInGitRepository;
    }

    /**
     * Identifies one reference with gitRef and carries the commit message used for its push.
     */
    public static class PushProjectGitReferenceRequest {
        String gitRef;
        String commitMessage;
    }

    /**
     * Carries the commit message used when every reference is pushed.
     */
    public static class PushProjectGitReferencesRequest {
        String commitMessage;
    }

    /**
     * Identifies the single reference to pull with gitRef.
     */
    public static class PullProjectGitReferenceRequest {
        String gitRef;
    }

    /**
     * Flattens the full status and the working-tree status into one JSON object. The sets and
     * lists are the service's own instances, assigned by reference and not copied.
     */
    static class GitStatus {

        public final String currentBranch;
        public List<GitModel.GitRemote> remotes;
        public final GitModel.GitTrackingCount trackingCount;

        public final boolean clean;
        public final boolean hasUncommittedChanges;
        public final Set<String> added;
        public final Set<String> changed;
        public final Set<String> removed;
        public final Set<String> missing;
        public final Set<String> modified;
        public final Set<String> conflicting;
        public final Set<String> untracked;
        public final Set<String> untrackedFolders;
        public String originProjectKey;
        public GitModel.GitTrackingCount trackingCountWithOriginProject;

        public GitStatus (GitModel.GitFullStatus fullStatus, GitModel.GitWorkingTreeStatus wtStatus) {
            this.currentBranch = fullStatus.currentBranch;
            this.trackingCount = fullStatus.trackingCount;
            this.remotes = fullStatus.remotes;

            this.clean = wtStatus.clean;
            this.hasUncommittedChanges = wtStatus.hasUncommittedChanges;
            this.added = wtStatus.added;
            this.changed = wtStatus.changed;
            this.removed = wtStatus.removed;
            this.missing = wtStatus.missing;
            this.modified = wtStatus.modified;
            this.conflicting = wtStatus.conflicting;
            this.untracked = wtStatus.untracked;
            this.untrackedFolders = wtStatus.untrackedFolders;
            this.originProjectKey = fullStatus.originProjectKey;
            this.trackingCountWithOriginProject = fullStatus.trackingCountWithOriginProject;
        }
    }

    /**
     * Response object holding only the current branch name.
     */
    static class GitBranch {
        public String name;
    }

    static class CreateGitBranchRequest {
        public String name;
        public String commit;
    }

    /**
     * Body for branch creation. commit is the starting point given to createBranch_NT.
     * targetProjectKey and targetProjectFolderId matter only with duplicateProject, and
     * targetProjectKey may be filled in by assignOrValidateTargetProjectKey.
     */
    static class CreateBranchRequest {
        public String name;
        public String commit;
        public boolean duplicateProject;
        public String targetProjectKey;
        public String targetProjectFolderId;
    }

    /**
     * remote chooses between remote and local deletion. deleteRemotely applies only when remote is
     * true, while forceDelete applies in both cases.
     */
    static class DeleteBranchRequest {
        public String name;
        public boolean remote;
        public boolean deleteRemotely;
        public boolean forceDelete;
    }

    /**
     * Common response shape for git commands. The no-argument constructor serves
     * writeGitRevertResponse, which fills the fields itself and leaves output null.
     */
    static class GitActionResult {
        public boolean success;
        public String output;
        public String logs;

        public GitActionResult() {
        }

        public GitActionResult(GitRemoteCommands.GitCommandResult gitCommandResult, DKUtils.SmartLogTailBuilder logBuilder) {
            this.success = gitCommandResult.commandSucceeded;
            // output holds the log builder's lines joined by newlines; logs holds the command's
            // messages reported one per line.
            this.output = Joiner.on("\n").join(logBuilder.get().getLines());
            this.logs = gitCommandResult.messages.report("\n");
        }
    }

    /**
     * targetProjectKey is set only by the duplication path and stays null for in-place branch
     * creation.
     */
    static class CreateBranchResult extends GitActionResult {
        public String targetProjectKey;
    }

    static class CreateTagRequest {
        public String name;
        public String reference;
        public String message;
    }

    static class DeleteTagRequest {
        public String name;
    }

    /**
     * Body for commit: the message is passed to commitObject unchanged.
     */
    private static class CommitRequest {
        public String message;
    }

    /**
     * Response for the log endpoint; nextCommit comes unchanged from the service's ObjectLog.
     */
    static class GitLog {
        public List<GitLogEntry> entries;
        public String nextCommit;
    }

    /**
     * Log entry reshaped for JSON, with the timestamp formatted as an ISO string in UTC by
     * DKUDateUtils.
     */
    static class GitLogEntry {
        public final String author;
        public final String timestamp;
        public final String commit;
        public final String message;
        public final Set<GitTag> tags;

        public GitLogEntry(GitModel.DKULogEntry entry) {
            this.commit = entry.commitId;
            this.timestamp = DKUDateUtils.isoFormatUTC(entry.timestamp);
            this.author = entry.author;
            this.message = entry.message;
            // Tags are built without their commit id, since the entry already carries it.
            // entry.tags must be non-null or stream() throws. An empty set is stored as null.
            Set<GitTag> tags = entry.tags.stream().map(tag-> new GitTag(tag, false))
                    .collect(Collectors.toSet());

            this.tags = tags.isEmpty() ? null : tags;
        }
    }

    /**
     * Tag reshaped for JSON. The commit id is included only when requested, and the annotation
     * fields are null when the tag has no annotations.
     */
    static class GitTag {
        public final String commit;
        public final String shortName;
        public final String name;
        public final String message;
        public final String timestamp;
        public final String author;

        public GitTag(GitModel.GitTag tag, boolean includeCommit) {
            this.commit = includeCommit ? tag.commitId : null;
            this.name = tag.name;
            this.shortName = tag.shortName;
            // A blank annotation message becomes null; the timestamp is formatted as ISO UTC and
            // the author is copied.
            if (tag.annotations != null) {
                message = StringUtils.isBlank(tag.annotations.message)  ? null : tag.annotations.message;
                timestamp = DKUDateUtils.isoFormatUTC(tag.annotations.timestamp);
                author = tag.annotations.authorName;
            } else {
                message = null;
                timestamp = null;
                author = null;
            }
        }
    }

    /**
     * Diff response with two sources: a commit range or the uncommitted changes through
     * ObjectDiff, or a single commit through SingleCommitObjectDiff. In both cases a null
     * diffEntries stays null rather than becoming an empty list.
     */
    static class GitDiff {
        public final GitLogEntry commitFrom;
        public final GitLogEntry commitTo;
        public final int addedLines;
        public final int removedLines;
        public final int changedFiles;
        public final List<DiffEntry> entries;

        public GitDiff (DSSGitModel.ObjectDiff diff) {
            // Either end may be absent, for example for the uncommitted diff, and is then null
            // instead of a log entry.
            this.commitFrom = diff.commitFrom != null ? new GitLogEntry(diff.commitFrom) : null;
            this.commitTo = diff.commitTo != null ? new GitLogEntry(diff.commitTo) : null;
            this.addedLines = diff.addedLines;
            this.removedLines = diff.removedLines;
            this.changedFiles = diff.changedFiles;
            this.entries = diff.diffEntries != null ? diff.diffEntries.stream().map(DiffEntry::new).collect(Collectors.toList()) : null;
        }

        public GitDiff (GitModel.SingleCommitObjectDiff diff) {
            this.commitFrom = diff.commit != null ? new GitLogEntry(diff.commit) : null;
            // A single-commit diff has only one commit, so it goes into commitFrom and commitTo is
            // always null.
            this.commitTo = null;
            this.addedLines = diff.addedLines;
            this.removedLines = diff.removedLines;
            this.changedFiles = diff.changedFiles;
            this.entries = diff.diffEntries != null ? diff.diffEntries.stream().map(DiffEntry::new).collect(Collectors.toList()) : null;
        }
    }

    /**
     * One file change in a diff. changeType is the enum constant's name, or null when the service
     * gives none.
     */
    static class DiffEntry {
        public final String changeType;
        public final String oldPath;
        public final String newPath;
        public final FileChange fileChange;

        public DiffEntry (GitModel.DKUDiffEntry entry) {
            this.changeType = entry.changeType != null ? entry.changeType.name() : null;
            this.oldPath = entry.oldPath;
            this.newPath = entry.newPath;
            this.fileChange =  entry.fileChange != null ?  new FileChange(entry.fileChange) : null;
        }
    }

    /**
     * Per-file line counts. patch is the service's list from fileChange.c, assigned by reference.
     */
    static class FileChange {
        public final int addedLines;
        public final int removedLines;
        public final List<String> patch;

        public FileChange(GitModel.FileChange fileChange) {
            this.addedLines = fileChange.addedLines;
            this.removedLines = fileChange.removedLines;
            this.patch = fileChange.c;
        }
    }

    /**
     * success is true unless any message is fatal. logs is filled only when there is at least one
     * message, and output is always left null.
     */
    private void writeGitRevertResponse (HttpServletResponse resp,
                                         InfoMessage.InfoMessages messages) throws IOException {
        GitActionResult response = new GitActionResult();
        response.success = !messages.anyFatal();
        if (messages.anyMessage) {
            response.logs = messages.report("\n");
        }
        writeJSON(resp, response);
    }

    /**
     * Adds or updates a remote when remoteUrl is non-null and removes it when null, then keeps the
     * project's useRemoteGit flag in line. The permission check and the flag read happen first, in
     * one read transaction.
     */
    private void setOrRemoveRemote_NT(HttpServletRequest req, HttpServletResponse resp,
                                      String projectKey, String remoteName, @Nullable String remoteUrl)
            throws DKUSecurityException, IOException, CodedException, GitAPIException, LimitsStatusComputer.LicenseLimitException {
        RemoteGitPermission remoteGitPermission = checkUseRemoteGitPermission(req, projectKey);
        AuthCtx authCtx = remoteGitPermission.authCtx;
        boolean useRemoteGit = remoteGitPermission.useRemoteGit;

        String response;
        if (remoteUrl != null) {
            // After an add or update, local branches are set to track the named remote.
            response = projectsGitService.addOrSetRepository_NT(projectKey, remoteName, remoteUrl, authCtx);
            projectsGitService.setUpstreamForLocalBranches_NT(authCtx, remoteName, projectKey);
        } else {
            response = projectsGitService.removeRemoteRepository_NT(projectKey, remoteName, authCtx);
        }

        // keep the project's useRemoteGit flag in line with the remote configuration
        if (remoteUrl != null && !useRemoteGit) {
            // For example, adding a remote to a project whose flag was unset turns the flag on,
            // and removing a remote while the flag is on turns it off. Each time the change is
            // saved in its own write transaction.
            setUseRemoteGitFlag_NT(authCtx, projectKey, true);
        } else if (remoteUrl == null && useRemoteGit) {
            setUseRemoteGitFlag_NT(authCtx, projectKey, false);
        }

        writeJSON(resp, response);
    }

    /**
     * Writes the flag in its own write transaction. false is stored as null, so a cleared flag
     * looks the same as one that was never set; checkUseRemoteGitPermission reads both as false.
     */
    private void setUseRemoteGitFlag_NT(AuthCtx authCtx, String projectKey, boolean value)
            throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx)) {

            SerializedProject project = projectsService.getMandatory(projectKey);
            project.settings.useRemoteGit = value ? true : null;
            // The project is saved as a local-settings-only edit before the transaction commits.
            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
            rwt.commit((value ? "Setup " : "Clear") + " git remote repository");
        }
    }

    /**
     * Reads the remotes from the full git status only when the project's flag is on, and otherwise
     * returns a new empty list without calling git.
     */
    private List<GitModel.GitRemote> listRemotes(String projectKey, boolean useRemoteGit, AuthCtx authCtx) throws IOException, GitAPIException {
        List<GitModel.GitRemote> response;
        if (useRemoteGit) {
            response = projectsGitService.getFullStatus_NT(projectKey, authCtx).remotes;
        } else {
            response = new ArrayList<>();
        }
        return response;
    }

    /**
     * Pairs the caller's context with the project's useRemoteGit flag, both read in one permission
     * check.
     */
    private static class RemoteGitPermission {
        public final AuthCtx authCtx;
        public final boolean useRemoteGit;

        public RemoteGitPermission(AuthCtx authCtx, boolean useRemoteGit) {
            this.authCtx = authCtx;
            this.useRemoteGit = useRemoteGit;
        }
    }

    /**
     * Requires ADMIN on the project, then reads its settings while the read transaction is still
     * open, so the caller's context and the flag come from the same transaction.
     */
    private RemoteGitPermission checkUseRemoteGitPermission(HttpServletRequest req, String projectKey) throws DKUSecurityException, IOException {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            // A null project or a null flag both count as false; only a stored true enables remote
            // features.
            boolean useRemoteGit = project != null && project.settings.useRemoteGit != null && project.settings.useRemoteGit;

            return new RemoteGitPermission(authCtx, useRemoteGit);
        }
    }

    /**
     * Holds a read transaction only while the caller is resolved and the privilege is checked. The
     * returned context is then used by git calls made after that transaction closes.
     */
    private AuthCtx checkProjectPermission(HttpServletRequest req, String projectKey, Privileges.ProjectLevelPrivilegeType permission) throws DKUSecurityException {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, permission);
            return authCtx;
        }
    }

    /**
     * The project is addressed as a taggable PROJECT object whose id equals its key, which is what
     * the commit, log and diff services take.
     */
    private static TaggableObjectsService.TaggableObjectRef objectRef(String projectKey) {
        return new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, projectKey);
    }

    /**
     * Rejects names git refs cannot use: blank names; any ".."; control characters, DEL, space, ~,
     * ^, :, ?, * or [; a leading "/", a trailing "/" or ".", and "//"; "@{" or a backslash; and
     * any "/"-separated part that starts with "." or ends with ".lock". For example, "feature/x"
     * passes, while "feature/.x", "a..b" and "main.lock" fail. The patterns are compiled on every
     * call.
     */
    private static boolean isInvalidRefName(String name) {
        return  StringUtils.isBlank(name)
                || name.contains("..")
                // Forbidden characters
                || Pattern.compile("[\\x00-\\x1F\\x7F\\x20~^:]").matcher(name).find()
                || Pattern.compile("[?*\\[]").matcher(name).find()
                // Prefix/suffix rules
                || name.startsWith("/")
                || name.contains("//")
                || name.endsWith("/")
                || name.endsWith(".")
                // Reserved sequence
                || name.contains("@{")
                || name.contains("\\")
                // Each part of the ref name separated by a / must not start by . or end by .lock
                || Arrays.stream(name.split("/"))
                         .anyMatch(component -> component.startsWith(".") || component.endsWith(".lock"));
    }

    private static String getPathMatchingPattern(HttpServletRequest req) {
        final String path = req.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE).toString();
        final String pattern = req.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE).toString();
        return new AntPathMatcher().extractPathWithinPattern(pattern, path);
    }
}
