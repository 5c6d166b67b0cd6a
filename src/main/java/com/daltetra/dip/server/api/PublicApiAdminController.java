/*
 * Serves the admin-only part of the public HTTP API under /publicapi/admin. It manages global API
 * keys, global variables, general settings, the nodes directory, log files, active notebooks,
 * config caches, node identity, LLM cost counters and govern sync. Read handlers open a short read
 * transaction, resolve the caller from the request's ticket or key, and require admin before doing
 * any work. Write handlers open a write transaction tied to the API request, check admin on that
 * transaction's user, and commit. Handlers marked AuditInline emit their own success and failure
 * audit events, rethrowing after a failure; the rest declare their audit data through AuditedCall.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.llm.online.LLMCostLimitingCountersRepository;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.services.BackendTransactionService;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.GraphiteReportingService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebAppsService;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Request-body parsing (getRequestBodyAs), the require checks, writeJSON and logger all come from
 * PublicAPIControllerBase, since this class declares none of them.
 */
@Controller
@RequestMapping("/publicapi/admin")
public class PublicApiAdminController extends PublicAPIControllerBase {
    @Autowired
    private LogsService logsService;
    @Autowired
    private PublicAPIKeysService publicApiKeyService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    /**
     * Typed as the IJupyterService interface, while the notebook handler also uses JupyterService
     * and JupyterUtils types for the values it returns.
     */
    @Autowired
    private IJupyterService jupyterService;
    @Autowired
    private GraphiteReportingService graphiteReportingService;
    @Autowired
    private NodesDirectoryService nodesDirectoryService;
    @Autowired
    private WebAppsService webAppsService;
    @Autowired
    private GovernIntegrationService governIntegrationService;
    /**
     * Source of the aggregated per-quota LLM spend and query counts, which the counters endpoint
     * reshapes into its own response classes.
     */
    @Autowired
    private LLMCostLimitingCountersRepository llmCountersRepository;

    /**
     * Both URL spellings map to this one handler, so the kebab-case and camelCase clients get
     * identical results.
     */
    @AuditedCall({ "msgType", "publicapi-keys-list" })
    @RequestMapping(value = { "/global-api-keys", "/globalAPIKeys" }, method = RequestMethod.GET)
    public @ResponseBody List<AbstractGlobalScopePublicAPIKey> listGlobalKeys(HttpServletRequest req) throws Exception {
        // The transaction stays open across the admin check and the listing, so both see the same
        // state.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            List<AbstractGlobalScopePublicAPIKey> globalScopePublicAPIKeys = publicApiKeyService.listGlobalAPIKeys();
            // Every key returned by the service has its managed key field cleared before the list
            // is serialized.
            globalScopePublicAPIKeys.forEach(AbstractGlobalScopePublicAPIKey::clearManagedKeyField);
            return globalScopePublicAPIKeys;
        }
    }

    /**
     * Addressed by the key value itself rather than by id. The {key:.+} pattern keeps any dots in
     * the path segment as part of the variable instead of treating them as a suffix.
     */
    @AuditedCall({ "msgType", "publicapi-key-get", "key", "${key}" })
    @RequestMapping(value = "/globalAPIKeys/{key:.+}", method = RequestMethod.GET)
    @Deprecated
    public @ResponseBody AbstractGlobalScopePublicAPIKey getGlobalKeyByKey(HttpServletRequest req, @PathVariable String key) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // The lookup uses the key value from the path, and that value is also what the audit
            // annotation records.
            AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyFromKey(key);
            globalAPIKey.clearManagedKeyField();
            return globalAPIKey;
        }
    }

    /**
     * Replaces the by-key lookup: the key is found by id, so the secret never needs to appear in
     * the URL.
     */
    @AuditedCall({ "msgType", "publicapi-key-get", "keyId", "${id}" })
    @RequestMapping(value = "/global-api-keys/{id:.+}", method = RequestMethod.GET)
    public @ResponseBody AbstractGlobalScopePublicAPIKey getGlobalKeyById(HttpServletRequest req, @PathVariable String id) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyById(id);
            globalAPIKey.clearManagedKeyField();
            return globalAPIKey;
        }
    }

    /**
     * Passing forceKey=true lifts the rule that the body must leave 'key' empty; otherwise the key
     * value is left entirely to createGlobalAPIKey.
     */
    @AuditInline
    @RequestMapping(value = { "/global-api-keys", "/globalAPIKeys" }, method = RequestMethod.POST)
    public void createGlobalKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam(defaultValue = "false") boolean forceKey) throws Exception {
        // The body is parsed and validated outside the try block, so a bad body fails without
        // emitting a failure audit event.
        AbstractGlobalScopePublicAPIKey gsKey = getRequestBodyAs(req, AbstractGlobalScopePublicAPIKey.class);
        if (!forceKey) {
            require(gsKey.key == null, "You must not fill the 'key'");
        }
        try {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                permissionsService.checkAdmin(t.getUser());
                gsKey = publicApiKeyService.createGlobalAPIKey(gsKey);
                // Whether the new key grants admin rights is worked out from the key returned by
                // the service, before commit, and is then recorded in the success audit event.
                boolean isAdmin = DSSAuthCtx.forAPIKey(gsKey).isAdmin();
                t.commit("Created new global public API key");
                // Cleared only after commit, just before the key is written to the response body.
                gsKey.clearManagedKeyField();
                writeJSON(resp, gsKey);
                // Written last, so an error while writing the response lands in the catch block
                // and is audited as a failure instead.
                auditTrailService.generic("publicapi-key-create").with("keyId", gsKey.id).with("isAdmin", isAdmin).emit();
            }
        } catch (Exception e) {
            // Any failure after parsing, including a denied admin check, is audited under the same
            // message type as success and then rethrown unchanged.
            auditTrailService.failure("publicapi-key-create", e).emit();
            throw e;
        }
    }

    /**
     * Requires the body's key to equal the stored key only when ApiKeyUtils.useHashedApiKeys() is
     * false; when it is true, no comparison is made.
     */
    private void checkKeyInBody(AbstractGlobalScopePublicAPIKey newKey, AbstractGlobalScopePublicAPIKey oldKey) {
        if (!ApiKeyUtils.useHashedApiKeys()) {
            require(oldKey.key.equals(newKey.key), "Existing 'key' mismatch vs Body");
        }
    }

    /**
     * The body must carry the key. The stored record is found by the body's id, with its secret
     * loaded, and then the path key must match that stored secret.
     */
    @AuditInline
    @RequestMapping(value = "/globalAPIKeys/{key:.+}", method = RequestMethod.PUT)
    @Deprecated
    public void updateGlobalKeyByKey(HttpServletRequest req, @PathVariable String key) throws Exception {
        AbstractGlobalScopePublicAPIKey gsKey = getRequestBodyAs(req, AbstractGlobalScopePublicAPIKey.class);
        require(gsKey.key != null, "No 'key' in body");
        try {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                permissionsService.checkAdmin(t.getUser());
                AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyByIdWithSecret(gsKey.id);
                // Compares the URI key against the stored secret through compareKeySecret rather
                // than plain equals. A body id belonging to a different key therefore fails here
                // unless its secret matches the path.
                require(ApiKeyUtils.compareKeySecret(key, globalAPIKey.getKey()), "'key' mismatch URI vs Body");
                checkKeyInBody(gsKey, globalAPIKey);
                // The update is addressed by the stored key value just fetched, not by the raw
                // path string.
                publicApiKeyService.updateGlobalAPIKeyByKey(globalAPIKey.getKey(), gsKey);
                boolean isAdmin = DSSAuthCtx.forAPIKey(gsKey).isAdmin();
                t.commit("Updated global public API key");
                auditTrailService.generic("publicapi-key-edit").with("keyId", gsKey.id).with("isAdmin", isAdmin).emit();
            }
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-edit", e).emit();
            throw e;
        }
    }

    /**
     * The body id must equal the path id before any transaction opens; for example, PUT
     * /global-api-keys/abc with body id "xyz" is rejected straight away.
     */
    @AuditInline
    @RequestMapping(value = "/global-api-keys/{id:.+}", method = RequestMethod.PUT)
    public void updateGlobalKeyById(HttpServletRequest req, @PathVariable String id) throws Exception {
        AbstractGlobalScopePublicAPIKey gsKey = getRequestBodyAs(req, AbstractGlobalScopePublicAPIKey.class);
        require(gsKey.id.equals(id), "'id' mismatch URI vs Body");
        try {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                permissionsService.checkAdmin(t.getUser());
                // Loaded with its secret only so that checkKeyInBody can compare key values; the
                // update itself is applied from the body.
                AbstractGlobalScopePublicAPIKey globalAPIKey = publicApiKeyService.getGlobalAPIKeyByIdWithSecret(id);
                checkKeyInBody(gsKey, globalAPIKey);
                publicApiKeyService.updateGlobalAPIKeyById(gsKey);
                boolean isAdmin = DSSAuthCtx.forAPIKey(gsKey).isAdmin();
                t.commit("Updated global public API key");
                auditTrailService.generic("publicapi-key-edit").with("keyId", gsKey.id).with("isAdmin", isAdmin).emit();
            }
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-edit", e).emit();
            throw e;
        }
    }

    /**
     * Deletes by key value taken straight from the path, and the success audit event records that
     * key value.
     */
    @AuditInline
    @RequestMapping(value = "/globalAPIKeys/{key:.+}", method = RequestMethod.DELETE)
    @Deprecated
    public void deleteGlobalKeyByKey(HttpServletRequest req, @PathVariable String key) throws Exception {
        try {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                permissionsService.checkAdmin(t.getUser());
                publicApiKeyService.deleteGlobalAPIKeyByKey(key);
                t.commit("Deleted global public API key");
                auditTrailService.generic("publicapi-key-delete").with("key", key).emit();
            }
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-delete", e).emit();
            throw e;
        }
    }

    /**
     * Same flow as the by-key delete, but the audit event records keyId instead of the key value.
     */
    @AuditInline
    @RequestMapping(value = "/global-api-keys/{id:.+}", method = RequestMethod.DELETE)
    public void deleteGlobalKeyById(HttpServletRequest req, @PathVariable String id) throws Exception {
        try {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                permissionsService.checkAdmin(t.getUser());
                publicApiKeyService.deleteGlobalAPIKeyById(id);
                t.commit("Deleted global public API key");
                auditTrailService.generic("publicapi-key-delete").with("keyId", id).emit();
            }
        } catch (Exception e) {
            auditTrailService.failure("publicapi-key-delete", e).emit();
            throw e;
        }
    }

    /**
     * Returns the stored variables.json as a raw JSON object, or an empty object when the file
     * does not exist, so callers always receive an object.
     */
    @AuditedCall({ "msgType", "publicapi-variables-get" })
    @RequestMapping(value = "/variables", method = RequestMethod.GET)
    public @ResponseBody JsonObject getGlobalVariables(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            if (t.exists("variables.json")) {
                return t.readObjectUnsafe("variables.json", JsonObject.class);
            } else {
                return new JsonObject();
            }
        }
    }

    /**
     * The body replaces variables.json wholesale; nothing is merged with the existing variables.
     */
    @AuditedCall({ "msgType", "publicapi-variables-edit" })
    @RequestMapping(value = "/variables", method = RequestMethod.PUT)
    public void setGlobalVariables(HttpServletRequest req) throws Exception {
        JsonObject variables = getRequestBodyAs(req, JsonObject.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            t.writeObject("variables.json", variables);
            t.commit("Saved global variables");
        }
    }

    /**
     * The transaction is used only to authenticate and check admin. It is closed before the logs
     * are listed.
     */
    @AuditedCall({ "msgType", "publicapi-logs-get" })
    @RequestMapping(value = "/logs", method = RequestMethod.GET)
    public @ResponseBody List<LogsService.LogDesc> listLogs(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        return logsService.listLogs();
    }

    @AuditedCall({ "msgType", "publicapi-logs-get" })
    @RequestMapping(value = "/logs/**", method = RequestMethod.GET)
    public @ResponseBody LogsService.LogDesc getLog(HttpServletRequest req) throws Exception {
        // The log name is everything after the first "/logs/" in the servlet path; for example,
        // "/publicapi/admin/logs/backend.log" gives index 16, plus 6, so the name is
        // "backend.log".
        String urlPrefix = "/logs/";
        String logName = req.getServletPath();
        logName = logName.substring(logName.indexOf(urlPrefix) + urlPrefix.length());
        // Admin is checked after the name is extracted but before any file is read.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        try {
            // Only FileNotFoundException becomes a NotFoundException; other read errors propagate
            // as they are.
            return logsService.getLogContent(logName);
        } catch (FileNotFoundException e) {
            logger.error("Failed to load log file: " + logName, e);
            throw new NotFoundException("Failed to load log file: " + logName);
        }

    }

    /**
     * Reads the settings through getUnsafe while the read transaction is open, and returns them
     * after the admin check.
     */
    @AuditedCall({ "msgType", "publicapi-general-settings-get" })
    @RequestMapping(value = "/general-settings", method = RequestMethod.GET)
    public @ResponseBody GeneralSettingsDAO.GeneralSettings getGeneralSettings(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            return generalSettingsDAO.getUnsafe();
        }
    }

    /**
     * Works in three phases: save and commit in a write transaction, then restart the Graphite
     * reporter under a read transaction, then reload web apps outside any transaction.
     */
    @AuditedCall({ "msgType", "publicapi-general-settings-edit" })
    @RequestMapping(value = "/general-settings", method = RequestMethod.PUT)
    public void setGeneralSettings(HttpServletRequest req) throws Exception {
        GeneralSettingsDAO.GeneralSettings settings = getRequestBodyAs(req, GeneralSettingsDAO.GeneralSettings.class);

        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        GeneralSettingsChangedEvent changeEvent;
        AuthCtx authCtx;

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // The auth context is captured inside the write transaction so that it can be reused
            // after that transaction has closed.
            authCtx = authService.getTicketOrKey(req);
            // save returns the change event that the web-app reload later uses to decide what to
            // reload.
            changeEvent = generalSettingsService.save(t.getUser(), settings);
            t.commit("Saved general settings");
        }
        try (Transaction t = transactionService.beginRead()) {
            // Runs only once the commit has succeeded; a failed save or commit throws before the
            // reporter or web apps are touched.
            graphiteReportingService.restartReporterIfNeeded();
        }
        // Messages collected here are not returned to the caller
        webAppsService.reloadWebAppsIfNecessary(authCtx, changeEvent, messages);
    }

    @AuditedCall({ "msgType", "publicapi-nodes-directory-edit" })
    @RequestMapping(value = "/nodes-directory", method = RequestMethod.PUT)
    public void updateNodesDirectory(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The directory is parsed from the body before admin is checked, then saved and committed
        // within a single write transaction.
        NodesDirectory directory = getRequestBodyAs(req, NodesDirectory.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            nodesDirectoryService.saveNodesDirectory(directory);
            t.commit("Updated nodes directory");
        }
    }

    /**
     * Returns only notebooks that have at least one active session.
     */
    @AuditedCall({ "msgType", "notebooks-list" })
    @RequestMapping(value = "/notebooks", method = RequestMethod.GET)
    public @ResponseBody List<PublicAPINotebooksController.ActiveNotebook> listNotebooks(HttpServletRequest req) throws Exception {
        // Sessions and kernel specs are fetched before the read transaction opens and are then
        // passed into listActiveNotebooksUnsafe.
        List<JupyterUtils.ActiveSession> sessions = jupyterService.listActiveSessions();
        List<JupyterService.KernelSpec> kernelSpecs = jupyterService.listKernelSpecs();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            List<PublicAPINotebooksController.ActiveNotebook> notebooks = Lists.newArrayList();
            for (JupyterUtils.JupyterNotebookListEntry notebook : jupyterService.listActiveNotebooksUnsafe(sessions, kernelSpecs)) {
                // Notebooks with an empty session list are dropped here.
                if (notebook.activeSessions.size() > 0) {
                    notebooks.add(new PublicAPINotebooksController.ActiveNotebook(notebook));
                }
            }
            return notebooks;
        }
    }

    /**
     * Requires the caller to pass failIfNoSafeCode rather than to be an admin. The body is read as
     * a JSON object only after the transaction closes.
     */
    @AuditInline
    @RequestMapping(value = "/audit/custom/{customMsgType:.+}", method = { RequestMethod.POST, RequestMethod.PUT })
    public void logCustomAudit(HttpServletRequest req, @PathVariable String customMsgType) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            authCtx.failIfNoSafeCode("Append a custom audit trail item");
        }
        JsonObject params = JSON.parse(req.getInputStream(), JsonObject.class);
        // Emitted under the fixed type "custom"; the caller-chosen type from the path and the
        // parsed body become parameters of the event.
        auditTrailService.generic("custom").with("customMsgType", customMsgType).with("customMsgParams", params).emit();
    }

    /**
     * Works in two phases: invalidate the fixed set of common config files, then invalidate each
     * project's apikeys.json that exists.
     */
    @AuditedCall({ "msgType", "publicapi-invalidate-config-common-files-cache" })
    @RequestMapping(value = "/invalidate-config-common-files-cache", method = RequestMethod.POST)
    public void invalidateConfigCommonFilesCache(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Check authentication and admin rights
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // Invalidate DKU_CONFIG_COMMON_FILES files cache
        for (String commonFile : BackendTransactionService.DKU_CONFIG_COMMON_FILES) {
            transactionService.invalidateCache(RelFile.fromPath(commonFile));
        }
        // Invalidate projects/*/apikeys.json files cache
        List<RelFile> projectsFiles;
        try (Transaction tr = transactionService.beginRead()) {
            // Each entry under "projects" gets "apikeys.json" appended and is kept only if that
            // file exists. The list is collected before the read transaction closes.
            projectsFiles =
                    tr.listFilesUnordered(RelFile.global("projects")).stream().parallel()
                            .map(rf -> rf.appendChildPath("apikeys.json"))
                            .filter(rf -> {
                                try {
                                    return tr.isFile(rf);
                                } catch (IOException e) {
                                    // IOException is wrapped because a lambda used as a stream
                                    // filter cannot throw checked exceptions.
                                    throw new RuntimeException(e);
                                }
                            }).collect(Collectors.toList());
        }
        // Invalidation runs after the read transaction is closed.
        projectsFiles.forEach(rf -> transactionService.invalidateCache(rf));
    }

    /**
     * Invalidates the cache for a single path taken from the request parameter, which is converted
     * with RelFile.fromPath.
     */
    @AuditedCall({ "msgType", "publicapi-invalidate-config-cache", "path", "${path}" })
    @RequestMapping(value = "/invalidate-config-cache", method = RequestMethod.POST)
    public void invalidateConfigCache(HttpServletRequest req, @RequestParam String path) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Check authentication and admin rights
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        transactionService.invalidateCache(RelFile.fromPath(path));
    }

    /**
     * Reports the node type by enum name, with one override applied before it.
     */
    @AuditedCall({ "msgType", "publicapi-get-node-type" })
    @RequestMapping(value = "/get-node-type", method = RequestMethod.GET)
    public @ResponseBody String getNodeType(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Check authentication and admin rights
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        ApplicationConfigurator.DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
        // An AUTOMATION node whose ini value modules/projects is the string "false" is reported as
        // DEPLOYER. A missing value does not equal "false", so such a node stays AUTOMATION.
        if (ApplicationConfigurator.DSSNodeType.AUTOMATION == nodeType && "false".equals(ApplicationConfigurator.getIniValue("modules", "projects"))) {
            return "DEPLOYER";
        }
        return nodeType.name();
    }

    @AuditedCall({ "msgType", "publicapi-get-node-id" })
    @RequestMapping(value = "/get-node-id", method = RequestMethod.GET)
    public @ResponseBody String getNodeId(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Check authentication and admin rights
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        return DKUApp.getNodeId();
    }

    /**
     * The govern node reference is read from the general settings inside the read transaction and
     * returned after the transaction closes.
     */
    @AuditedCall({ "msgType", "publicapi-get-govern-node-ref" })
    @RequestMapping(value = "/get-govern-node-ref", method = RequestMethod.GET)
    public @ResponseBody GeneralSettingsDAO.NodeRef getGovernNodeRef(HttpServletRequest req) throws Exception {
        GeneralSettingsDAO.NodeRef nodeRef;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            nodeRef = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings.getRef();
        }
        return nodeRef;
    }

    /**
     * A flat copy of one aggregated quota row for the response. The counts default to zero and are
     * always overwritten by fromAggregatedData.
     */
    public static class LLMCostLimitingCounter {
        public String id;
        public String name;
        public double accruedCost = 0.;
        public int allowedQueries = 0;
        public int blockedQueries = 0;

        public static LLMCostLimitingCounter fromAggregatedData(LLMCostLimitingCountersRepository.AggregatedDataWithDetails data) {
            LLMCostLimitingCounter counter = new LLMCostLimitingCounter();
            counter.id = data.id;
            counter.name = data.name;
            counter.accruedCost = data.accruedCost;
            counter.allowedQueries = data.allowedQueries;
            counter.blockedQueries = data.blockedQueries;
            return counter;
        }
    }

    /**
     * Wraps the list in an object so that the response is a JSON object with a "counters" field.
     */
    public static class LLMCostLimitingCountersResponse {
        public List<LLMCostLimitingCounter> counters;
    }

    /**
     * Admin is checked in a short read transaction; the repository is queried after that
     * transaction closes.
     */
    @AuditedCall({ "msgType", "publicapi-get-llm-cost-limiting-counters" })
    @RequestMapping(value = "/llm-cost-limiting/counters", method = RequestMethod.GET)
    public @ResponseBody LLMCostLimitingCountersResponse getLLMCostLimitingCounters(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        LLMCostLimitingCountersResponse response = new LLMCostLimitingCountersResponse();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // Each aggregated row maps to exactly one counter, in the order the repository returns
        // them.
        response.counters = llmCountersRepository.getAggregatedDataFromAvailableQuotas().stream()
                .map(LLMCostLimitingCounter::fromAggregatedData)
                .collect(Collectors.toList());

        return response;
    }

    /**
     * projectKey is optional and is passed through as null when absent. The same auditType string
     * is handed to the service and used for the failure event here.
     */
    @AuditInline
    @RequestMapping(value = "/govern-integration-sync", method = { RequestMethod.POST })
    public @ResponseBody FutureResponse<GovernIntegrationService.GovernSyncReport> sync(
        HttpServletRequest req,
        @RequestParam(required = false) String projectKey) throws Exception {
        String auditType = "publicapi-get-govern-integration-sync";
        try {
            AuthCtx authCtx;
            // Only resolving the caller happens inside the read transaction. The admin check and
            // the sync call run after it closes.
            try (Transaction ignored = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
            }
            permissionsService.checkAdmin(authCtx);
            // Returns a future response to the caller, so the report is delivered through
            // FutureResponse rather than in this call.
            return governIntegrationService.checkConcurrentAndFullSync(authCtx, auditType, projectKey);
        } catch (Exception e) {
            auditTrailService.failure(auditType, e).emit();
            throw e;
        }
    }

    /**
     * Follows the same flow as sync, but without a project key, and it audits failures under
     * "govern-integration-deployer-sync".
     */
    @AuditInline
    @RequestMapping(value = "/govern-integration-deployer-sync", method = { RequestMethod.POST })
    public @ResponseBody FutureResponse<GovernIntegrationService.GovernDeployerSyncReport> syncDeployer(HttpServletRequest req) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction ignored = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
            }
            permissionsService.checkAdmin(authCtx);
            return governIntegrationService.checkConcurrentAndDeployerFullSync(authCtx);
        } catch (Exception e) {
            auditTrailService.failure("govern-integration-deployer-sync", e).emit();
            throw e;
        }
    }
}
