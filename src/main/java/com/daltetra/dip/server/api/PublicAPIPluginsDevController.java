/*
 * Serves HTTP endpoints under /publicapi/plugins for developing plugins: creating a plugin,
 * running git operations on its repository (push, pull with rebase, fetch, resets), and reading or
 * changing its remote and branches. Every handler follows the same order: open a read transaction,
 * resolve the caller's AuthCtx from the request, check the develop-plugin privilege, close the
 * transaction, then call the plugin or git service with the resolved context. Every git call that
 * takes a remote name is given "origin". Each handler writes its result to the response as JSON,
 * either the service's return value or the string "ok".
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.plugins.dev.PluginsGitService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/publicapi/plugins")
public class PublicAPIPluginsDevController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private DevPluginsService devPluginsService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private PluginsGitService pluginsGitService;

    /**
     * Request body for createDevPlugin, read with getRequestBodyAs; each field is passed unchanged
     * to startCreatePlugin. The three git fields are grouped for the git-based creation mode, but
     * nothing here checks them against creationMode.
     */
    public static class CreatePluginParams {
        public String pluginId;
        public DevPluginsService.DevPluginBootstrapMode creationMode;
        // git-based mode
        public String gitRepository;
        public String gitCheckout;
        public String gitSubpath;
    };

    /**
     * Serves as both the POST body of setRemoteDevPlugin and the JSON reply of getRemoteDevPlugin,
     * so reading and writing the remote share the shape {"repositoryUrl": ...}.
     */
    public static class GitRemoteParams {
        public String repositoryUrl;
    }

    /**
     * Body for setCurrentBranchDevPlugin. creation starts as false, so a body that leaves it unset
     * checks out an existing branch instead of creating one.
     */
    public static class CreateBranchParams {
        public String branch;
        public boolean creation = false;
    }

    @AuditedCall({"msgType", "plugindev-create", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/actions/createDev", method = RequestMethod.POST)
    public void createDevPlugin(HttpServletRequest req,
                                HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        // The read transaction covers only authentication and the privilege check. A failed check
        // throws before the body is read or any plugin work starts.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }

        CreatePluginParams params = getRequestBodyAs(req, CreatePluginParams.class);
        // startCreatePlugin returns a future, and waitForFinalResponse blocks this request thread
        // until that future completes. Only the final response's result is written, so the caller
        // receives the outcome rather than a handle to poll.
        FutureResponse<InfoMessage> futureResponse = devPluginsService.startCreatePlugin(
                params.pluginId,
                params.creationMode,
                params.gitRepository,
                params.gitCheckout,
                params.gitSubpath,
                authCtx);

        writeJSON(resp, futureService.waitForFinalResponse(futureResponse).result);
    }

    @AuditedCall({"msgType", "plugindev-push", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/push", method = RequestMethod.POST)
    public void pushDevPlugin(final HttpServletRequest req, final HttpServletResponse resp, @PathVariable final String pluginId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The push runs after the read transaction is closed. Each call gets a fresh
        // SmartLogTailBuilder, and whatever push_NT returns becomes the JSON reply.
        writeJSON(resp, pluginsGitService.push_NT(authCtx, pluginId, "origin", null, new DKUtils.SmartLogTailBuilder()));
    }

    @AuditedCall({"msgType", "plugindev-pull-rebase", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/pullRebase", method = RequestMethod.POST)
    public void pullRebaseDevPlugin(HttpServletRequest req, HttpServletResponse resp, @PathVariable final String pluginId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // pullRebase_NT takes pluginId first and authCtx fourth, which differs from the argument
        // order of push_NT. Keep this in mind when editing these calls.
        writeJSON(resp, pluginsGitService.pullRebase_NT(pluginId, "origin", null, authCtx, new DKUtils.SmartLogTailBuilder()));
    }

    @AuditedCall({"msgType", "plugindev-fetch", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/fetch", method = RequestMethod.POST)
    public void fetchDevPlugin(HttpServletRequest req, HttpServletResponse resp, @PathVariable final String pluginId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Fetches from "origin" outside the transaction. The service's return value is written as
        // the reply.
        writeJSON(resp, pluginsGitService.fetch_NT(pluginId, "origin", authCtx, new DKUtils.SmartLogTailBuilder()));
    }

    @AuditedCall({"msgType", "plugindev-reset-to-local-head", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/resetToLocalHeadState", method = RequestMethod.POST)
    public void resetToLocalHeadDevPlugin(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        // The context is needed only for the check here, so it stays local to the block.
        // resetToHead_NT takes just the plugin id.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        pluginsGitService.resetToHead_NT(pluginId);
        // The reply is always the fixed string "ok". A failed reset surfaces as an exception from
        // the line above instead.
        writeJSON(resp, "ok");
    }

    @AuditedCall({"msgType", "plugindev-reset-to-remote-head", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/resetToRemoteHeadState", method = RequestMethod.POST)
    public void resetToRemoteHeadDevPlugin(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Unlike the local reset, this call needs the caller's context and the remote name
        // "origin".
        pluginsGitService.resetToUpstream_NT(authCtx, pluginId, "origin", null);
        writeJSON(resp, "ok");
    }

    @AuditedCall({"msgType", "plugindev-get-git-remote", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/gitRemote", method = RequestMethod.GET)
    public void getRemoteDevPlugin(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The URL is wrapped in GitRemoteParams so the JSON field name matches the body that
        // setRemoteDevPlugin expects.
        GitRemoteParams ret = new GitRemoteParams();
        ret.repositoryUrl = pluginsGitService.getRepository_NT(pluginId, "origin");
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "plugindev-set-git-remote", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/gitRemote", method = RequestMethod.POST)
    public void setRemoteDevPlugin(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }

        GitRemoteParams params = getRequestBodyAs(req, GitRemoteParams.class);

        String remoteName = "origin";
        // The remote is added or updated first. Local branches are then set to track it, so the
        // upstream step refers to the URL just stored.
        pluginsGitService.addOrSetRepository_NT(pluginId, remoteName, params.repositoryUrl, authCtx);
        pluginsGitService.setUpstreamForLocalBranches_NT(authCtx, remoteName, pluginId);
        writeJSON(resp, "ok");
    }

    @AuditedCall({"msgType", "plugindev-rm-git-remote", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/gitRemote", method = RequestMethod.DELETE)
    public void rmRemoteDevPlugin(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The reply is whatever removeRemoteRepository_NT returns, not a fixed "ok".
        writeJSON(resp, pluginsGitService.removeRemoteRepository_NT(pluginId, "origin", authCtx));
    }

    @AuditedCall({"msgType", "plugindev-list-git-branches", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/gitBranches", method = RequestMethod.GET)
    public void listBranchesDevPlugin(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        writeJSON(resp, pluginsGitService.listAvailableBranches_NT(pluginId));
    }

    @AuditedCall({"msgType", "plugindev-get-active-git-branch", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/activeGitBranch", method = RequestMethod.GET)
    public void getCurrentBranchDevPlugin(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        writeJSON(resp, pluginsGitService.getCurrentBranch_NT(pluginId));
    }

    @AuditedCall({"msgType", "plugindev-set-active-git-branches", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/activeGitBranch", method = RequestMethod.POST)
    public void setCurrentBranchDevPlugin(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        CreateBranchParams params = getRequestBodyAs(req, CreateBranchParams.class);
        String result;
        // The flag picks between the two operations. For example,
        // {"branch":"feature-x","creation":true} calls createBranch_NT with a null last argument,
        // while {"branch":"main"} calls checkoutBranch_NT. Either way the returned string is the
        // reply.
        if (params.creation) {
            result = pluginsGitService.createBranch_NT(authCtx, pluginId, params.branch, null);
        } else {
            result = pluginsGitService.checkoutBranch_NT(authCtx, pluginId, params.branch);
        }
        writeJSON(resp, result);
    }
}
