/*
 * Exposes plugin management as HTTP endpoints under /publicapi/plugins: listing and downloading
 * plugins, installing or updating them from an uploaded zip, the plugin store or a Git repository,
 * editing the files of dev plugins, reading and saving plugin settings, creating or updating a
 * plugin's code env, and listing usages before deletion. Nearly every handler follows the same
 * order: open a short read transaction, resolve the caller's AuthCtx from the request and run a
 * privilege check, close the transaction, then hand the real work to an injected service and write
 * its result as JSON. The only state shared between requests is the set of injected services and
 * the static logger. Some actions come in a synchronous form and a "future" form; the future forms
 * return whatever the service's start or future call produces instead of waiting for the final
 * result.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AvailablePythonInterpretersService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvUtilsBase;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.PluginSettingsAccessService;
import com.daltetra.dip.plugins.PluginStoreService;
import com.daltetra.dip.plugins.PluginsLoadService;
import com.daltetra.dip.plugins.RegularPluginsRegistryService;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.InstalledPluginState;
import com.daltetra.dip.plugins.model.PluginDisplayMetadata;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.PluginValidatorHelper;
import com.daltetra.dip.server.controllers.PluginsController;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every mapping below is relative to /publicapi/plugins, and each handler writes its own response
 * through writeJSON or the servlet output stream instead of returning a view.
 */
@Controller
@RequestMapping(value={
        "/publicapi/plugins",
    })
public class PublicAPIPluginsController extends PublicAPIControllerBase {
    // Resolves the caller's AuthCtx from each request through getTicketOrKey; every handler calls
    // it before doing any work.
    @Autowired private MetaAuthService authService;
    // Runs the privilege checks: develop-plugin privilege for listing and dev-file edits, admin
    // for installs and updates, code-env privileges for the code-env actions.
    @Autowired private IPermissionsService permissionsService;
    // Opens the read transactions that wrap the authentication steps, and the write transaction
    // used when plugin settings are saved.
    @Autowired private TransactionService transactionService;

    @Autowired private DevPluginsService devPluginsService;
    @Autowired private PluginStoreService pluginStoreService;
    @Autowired private PluginsLoadService pluginsLoadService;
    @Autowired private PluginSettingsAccessService pluginSettingsAccessService;
    // Used only in updateFromGit, to find the plugin folder that holds state.json.
    @Autowired private RegularPluginsRegistryService registryService;
    // Registry used by the code-env and delete handlers for plugin settings, installed descriptors
    // and the plugin folder.
    @Autowired private IPluginsRegistryService pluginsRegistry;
    // The design-node and automation-node env services below are alternatives; the code-env
    // handlers pick one from ApplicationConfigurator.getNodeType().
    @Autowired private DesignNodeCodeEnvsService designNodeEnvsService;
    @Autowired private AutomationNodeCodeEnvsService automationNodeEnvsService;
    // Supplies the list of available Python interpreters passed to
    // CodeEnvUtilsBase.preparePluginImport when a plugin code env is created.
    @Autowired private AvailablePythonInterpretersService availablePythonInterpretersService;

    // Runs the post-save action of savePluginSettingsWithFuture as a future whose response is
    // written back to the caller.
    @Autowired private FutureService futureService;
    

    // Reduced JSON view of an installed plugin, built by listPlugins; all fields are final and
    // copied once from the InstalledPluginDesc in the constructor.
    public static class ShortPluginDesc {
        public final boolean isDev;
        public final String id;
        public final PluginDisplayMetadata meta;
        public final String version;
        
        public ShortPluginDesc(InstalledPluginDesc ipd) {
            // True only for plugins whose origin is DEV; every other origin maps to false.
            isDev = ipd.origin == InstalledPluginDesc.PluginOrigin.DEV;
            id = ipd.desc.id;
            meta = ipd.desc.meta;
            version = ipd.desc.version;
        }
    }
    
    // JSON body of installFromStore; only pluginId is read from it.
    public static class InstallFromStoreParams {
        public String pluginId;
    }
    
    // JSON body shared by installFromGit and updateFromGit; in updateFromGit a blank
    // gitRepositoryUrl makes all three fields come from the plugin's recorded Git state.
    public static class InstallFromGitParams {
        public String gitRepositoryUrl;
        public String gitCheckout;
        public String gitSubpath;
    }
    
    // Lists loaded plugins for callers holding the develop-plugin privilege.
    @AuditedCall({"msgType", "plugins-list"})
    @RequestMapping(value="/", method={RequestMethod.GET})
    public void listPlugins(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Declared outside the try so the collection is still in scope after the read transaction
        // closes; serialization happens after the close.
        Collection<InstalledPluginDesc> loadedPlugins;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
            loadedPlugins = pluginsLoadService.getLoadedPlugins();
        }
        // Each loaded plugin becomes a ShortPluginDesc, so only isDev, id, meta and version reach
        // the JSON output.
        writeJSON(resp, loadedPlugins.stream().map(ShortPluginDesc::new).toList());
    }
    
    // Streams a plugin's content as a zip attachment to callers holding the develop-plugin
    // privilege.
    @AuditedCall(
            {"msgType",     "plugin-download",
                    "pluginId",    "${pluginId}"
            })
        @RequestMapping(value = {
                "/{pluginId}/download"
            }, method = RequestMethod.GET)
        public void downloadDevPlugin(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId) throws Exception {
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkDevelopPluginPrivilege(authCtx);
            }

            String now = DKUtils.getDateFormatter("_yyyy_MM_dd").print(new Date().getTime());
            String dlName = "dssPlugin_" + pluginId + "_" + now + ".zip";

            // The header is set before anything is written to the output stream, because servlet
            // headers added after the response is committed are not sent.
            String cd = String.format("attachment; filename=\"%s\"", dlName);
            resp.setHeader("Content-Disposition", cd);

            devPluginsService.streamPluginContent_NT(pluginId, resp.getOutputStream());
        }
    
    // Synchronous install of an uploaded zip; the response carries the final InstallationResult,
    // or the call fails with its error message.
    @AuditedCall(
            {"msgType",     "plugin-install-from-zip",
                    "pluginId",    "${pluginId}"
            })
        @RequestMapping(value = {
                "/actions/installFromZip"
            },
            method = RequestMethod.POST)
        public void installFromZip(
                                HttpServletRequest req,
                                HttpServletResponse resp,
                                @RequestParam("file") MultipartFile filePart) throws Exception {
            // false marks a fresh install, the only difference from updateFromZip.
            installStreamAsPlugin(req, resp, filePart, false);
        }
   
    // Same upload as installFromZip, but the response is whatever startUploadAndInstall returns
    // instead of the finished result.
    @AuditedCall(
            {"msgType",     "plugin-install-from-zip",
                    "pluginId",    "${pluginId}"
            })
        @RequestMapping(value = {
                "/actions/future/installFromZip"
            },
            method = RequestMethod.POST)
        public void installFromZipWithFuture(
                                HttpServletRequest req,
                                HttpServletResponse resp,
                                @RequestParam("file") MultipartFile filePart) throws Exception {
            installStreamAsPluginWithFuture(req, resp, filePart, false);
        }
    
    // Installs a plugin from the store; this requires admin, which is stricter than the
    // develop-plugin privilege used for the dev-file endpoints.
    @AuditedCall(
            {"msgType",     "plugin-install-from-store",
                    "pluginId",    "${pluginId}"
            })
        @RequestMapping(value = {
                "/actions/installFromStore"
            },
            method = RequestMethod.POST)
        public void installFromStore(HttpServletRequest req, HttpServletResponse resp) throws Exception {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                permissionsService.checkAdmin(authCtx);
            }
            // The body is read only after the admin check has passed and the transaction has
            // closed.
            InstallFromStoreParams params = getRequestBodyAs(req, InstallFromStoreParams.class);
            // false marks an install rather than an update; the same service call handles
            // updateFromStore with true.
            writeJSON(resp, pluginStoreService.downloadAndInstall(params.pluginId, authCtx, false));
        }
    
    // Clones and installs a plugin from a Git repository; admin only.
    @AuditedCall(
            {"msgType",     "plugin-install-from-git",
                    "pluginId",    "${pluginId}"
            })
        @RequestMapping(value = {
                "/actions/installFromGit"
            },
            method = RequestMethod.POST)
        public void installFromGit(HttpServletRequest req, HttpServletResponse resp) throws Exception {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                permissionsService.checkAdmin(authCtx);
            }
            InstallFromGitParams params = getRequestBodyAs(req, InstallFromGitParams.class);
            
            // URL, checkout and subpath are passed exactly as received, with no blank checks at
            // this step, unlike updateFromGit.
            writeJSON(resp, pluginStoreService.startCloneAndInstall(params.gitRepositoryUrl, params.gitCheckout, params.gitSubpath, authCtx, false));
        }
    
    // The pluginId in the path shows up only in the audit entry; installStreamAsPlugin receives
    // just the uploaded archive and isUpdate=true.
    @AuditedCall(
            {"msgType",     "plugin-update-from-zip",
                    "pluginId",    "${pluginId}"
            })
        @RequestMapping(value = {
                "/{pluginId}/actions/updateFromZip",
            },
            method = RequestMethod.POST)
        public void updateFromZip(
                                HttpServletRequest req,
                                HttpServletResponse resp,
                                @RequestParam("file") MultipartFile filePart) throws Exception {
            installStreamAsPlugin(req, resp, filePart, true);
        }
   
    // Future form of updateFromZip; as there, the path's pluginId is not passed to the helper.
    @AuditedCall(
            {"msgType",     "plugin-update-from-zip",
                    "pluginId",    "${pluginId}"
            })
        @RequestMapping(value = {
                "/{pluginId}/actions/future/updateFromZip",
            },
            method = RequestMethod.POST)
        public void updateFromZipWithFuture(
                                HttpServletRequest req,
                                HttpServletResponse resp,
                                @RequestParam("file") MultipartFile filePart) throws Exception {
            installStreamAsPluginWithFuture(req, resp, filePart, true);
        }
    
    // Updates from the store using the pluginId from the path; no request body is read.
    @AuditedCall(
            {"msgType",     "plugin-update-from-store",
                    "pluginId",    "${pluginId}"
            })
        @RequestMapping(value = {
                "/{pluginId}/actions/updateFromStore"
            },
            method = RequestMethod.POST)
        public void updateFromStore(HttpServletRequest req, HttpServletResponse resp, 
                @PathVariable String pluginId) throws Exception {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                permissionsService.checkAdmin(authCtx);
            }
            
            writeJSON(resp, pluginStoreService.downloadAndInstall(pluginId, authCtx, true));
        }
    
    // Re-clones a plugin from Git, falling back to the repository recorded at install time when
    // the body names none.
    @AuditedCall(
            {"msgType",     "plugin-update-from-git",
                    "pluginId",    "${pluginId}"
            })
        @RequestMapping(value = {
                "/{pluginId}/actions/updateFromGit"
            },
            method = RequestMethod.POST)
        public void updateFromGit(HttpServletRequest req, HttpServletResponse resp, 
                @PathVariable String pluginId) throws Exception {
            AuthCtx authCtx;
            InstallFromGitParams params;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                permissionsService.checkAdmin(authCtx);
                // Unlike the other handlers, the body is parsed inside the read transaction
                // because the fallback below reads plugin state before the transaction ends.
                params = getRequestBodyAs(req, InstallFromGitParams.class);
                // Only the URL is tested: "" or whitespace triggers the fallback, while any
                // non-blank URL uses the body as given, even with an empty checkout.
                if (StringUtils.isBlank(params.gitRepositoryUrl)) {
                    // No repository given: reuse the Git origin recorded in the plugin's state
                    File stateFile = new File(registryService.getActualPluginFolder(pluginId), "state.json");
                    // When the plugin folder has no state.json there is nothing to fall back on,
                    // so the request is rejected.
                    if (!stateFile.exists()) {
                        throw new IllegalArgumentException("No Git repository specified to update plugin");
                    }
                    InstalledPluginState pluginState = JSON.parseFile(stateFile, InstalledPluginState.class);
                    // All three fields are overwritten, so a checkout or subpath sent alongside a
                    // blank URL is discarded in favour of the recorded values.
                    params.gitRepositoryUrl = pluginState.gitState.repository;
                    params.gitCheckout = pluginState.gitState.checkout;
                    params.gitSubpath = pluginState.gitState.path;
                }
            }
            
            writeJSON(resp, pluginStoreService.startCloneAndInstall(params.gitRepositoryUrl, params.gitCheckout, params.gitSubpath, authCtx, true));
        }
    
    /** Moves the given installed plugin to the dev plugins. */
    @AuditedCall(
            {"msgType",     "plugin-move-to-dev"
            })
        @RequestMapping(value = {
                "/{pluginId}/actions/moveToDev"
            },
            method = RequestMethod.POST)
        public void moveToDev(HttpServletRequest req, HttpServletResponse resp, 
                                        @PathVariable String pluginId) throws Exception {
            // Admin only; the move itself runs after the read transaction has closed.
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkAdmin(authCtx);
            }
            writeJSON(resp, pluginStoreService.movePluginToDev_NT(pluginId));
        }
    
    // Copies the upload into a temp folder and starts the install through startUploadAndInstall.
    // Unlike installStreamAsPlugin, tmpDir is not opened in try-with-resources here; it is handed
    // to the service with the archive inside it.
    private void installStreamAsPluginWithFuture(HttpServletRequest req, HttpServletResponse resp, MultipartFile filePart, boolean isUpdate) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        logger.info("Uploading " + filePart.getOriginalFilename());
        AutoDelete tmpDir = DSSTempUtils.getTempFolder("plugin-uploads");
        // getPluginArchive(tmpDir) names the file inside the temp folder that receives the upload;
        // the same service call is used in the synchronous helper so both paths store the archive
        // the same way.
        FileUtils.copyInputStreamToFile(filePart.getInputStream(), pluginStoreService.getPluginArchive(tmpDir));
        logger.info("Plugin received, installing it");

        // isUpdate comes from the calling endpoint: false for installFromZip's future form, true
        // for updateFromZip's.
        writeJSON(resp, pluginStoreService.startUploadAndInstall(tmpDir, authCtx, isUpdate));
    }

    // Synchronous install or update from an uploaded archive; admin only.
    private void installStreamAsPlugin(HttpServletRequest req, HttpServletResponse resp, MultipartFile filePart, boolean isUpdate) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        logger.info("Uploading " + filePart.getOriginalFilename());
        // try-with-resources closes the AutoDelete temp folder when the block exits, both after a
        // successful install and when installUploaded or the failure branch throws.
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("plugin-uploads")) {
            File pluginArchive = pluginStoreService.getPluginArchive(tmpDir);
            FileUtils.copyInputStreamToFile(filePart.getInputStream(), pluginArchive);
            logger.info("Plugin received, installing it");

            // Installation runs while the archive is still present in the temp folder; the last
            // argument is passed as null.
            PluginStoreService.InstallationResult ret = pluginStoreService.installUploaded(authCtx, pluginArchive, isUpdate, null);
            // A failed result becomes a plain Exception carrying the service's errorMessage, so
            // failures reach the caller as errors instead of as a JSON body with success=false.
            if (!ret.success) {
                throw new Exception(ret.errorMessage);
            } else {
                writeJSON(resp, ret);
            }
        }
    }
    

    // Lists the files of a dev plugin; here the JSON is written while the read transaction is
    // still open.
    @AuditedCall({"msgType", "plugindev-get", "pluginId", "${pluginId}"})
    @RequestMapping(value={"/{pluginId}/contents"}, method={RequestMethod.GET})
    public void listPluginContents(
                           HttpServletRequest req,
                           HttpServletResponse resp,
                           @PathVariable String pluginId) throws Exception {
        try(Transaction t = transactionService.beginRead()){
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
            writeJSON(resp, devPluginsService.getDevPluginContent_NT(pluginId));
        }
    }
    // Returns details for one file of a dev plugin, using two separate transactions.
    @AuditedCall({"msgType", "plugindev-get", "pluginId", "${pluginId}"})
    @RequestMapping(value={"/{pluginId}/details/**"}, method={RequestMethod.GET})
    public void getFileDetails(
                           HttpServletRequest req,
                           HttpServletResponse resp,
                           @PathVariable String pluginId) throws Exception {
        
        String itemPath = extractPathFromRequest(req);
        try(Transaction t = transactionService.beginRead()){
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The file is read under the dev plugin's own transaction provider, not the global one
        // that was used for the privilege check.
        try(Transaction t = devPluginsService.getTransactionProvider(pluginId).beginRead()){
            writeJSON(resp, devPluginsService.getFileDetails(pluginId, itemPath, t));
        }
    }

    // Returns a dev plugin file's raw content; the service writes directly into the response.
    @AuditedCall({"msgType", "plugindev-get", "pluginId", "${pluginId}"})
    @RequestMapping(value={"/{pluginId}/contents/**"}, method={RequestMethod.GET})
    public void getPluginContent(
                           HttpServletRequest req,
                           HttpServletResponse resp,
                           @PathVariable String pluginId) throws Exception {
        
        String itemPath = extractPathFromRequest(req);

        try(Transaction t = transactionService.beginRead()){
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        devPluginsService.getRawDevPluginContent_NT(resp, pluginId, itemPath);
    }
    
    // Creates or overwrites a dev plugin file with the raw request body.
    @AuditedCall({"msgType", "plugindev-edit", "pluginId", "${pluginId}"})
    @RequestMapping(value={"/{pluginId}/contents/**"}, method={RequestMethod.POST})
    public void setPluginContent(
                           HttpServletRequest req,
                           HttpServletResponse resp,
                           @PathVariable String pluginId) throws Exception {
        String itemPath = extractPathFromRequest(req);

        // An empty path is rejected before authentication, so a POST to "/{pluginId}/contents/"
        // with nothing after it fails with IllegalArgumentException.
        if (Strings.isNullOrEmpty(itemPath)){
            throw new IllegalArgumentException("No file path retrieved from request");
        }
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()){
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The whole body is buffered in memory and decoded as UTF-8, so file content is always
        // stored as text.
        byte[] requestBodyAsByteArray = IOUtils.toByteArray(req.getInputStream());
        String data = new String(requestBodyAsByteArray, StandardCharsets.UTF_8);

        devPluginsService.setOrAddDevPluginContent_NT(pluginId, itemPath, data, authCtx);
    }
    // Creates a folder in a dev plugin; the true flag tells addDevPluginContent_NT to create a
    // folder. Unlike setPluginContent, an empty path is not rejected here.
    @AuditedCall({"msgType", "plugindev-add-folder", "pluginId", "${pluginId}"})
    @RequestMapping(value={"/{pluginId}/folders/**"}, method={RequestMethod.POST})
    public void addPluginFolder(
                         HttpServletRequest req,
                         HttpServletResponse resp,
                         @PathVariable String pluginId) throws Exception {
        String itemPath = extractPathFromRequest(req);
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()){
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        devPluginsService.addDevPluginContent_NT(pluginId, itemPath, true, authCtx);
    }
    
    @AuditedCall({"msgType", "plugindev-delete", "pluginId", "${pluginId}"})
        @RequestMapping(value={"/{pluginId}/contents/**"}, method={RequestMethod.DELETE})
        public void deletePluginContent(HttpServletRequest req,
                               HttpServletResponse resp,
                               @PathVariable String pluginId) throws Exception {
        String itemPath = extractPathFromRequest(req);
        
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        devPluginsService.removeDevPluginContent_NT(pluginId, itemPath, authCtx);
        
    }
    
    
    // Renames an item in place. All validation runs before authentication, so a malformed body
    // fails even for callers who have no privilege.
    @AuditedCall({"msgType", "plugindev-rename", "pluginId", "${pluginId}"})
        @RequestMapping(value={"/{pluginId}/contents-actions/rename"}, method={RequestMethod.POST})
        public void renamePluginContent(HttpServletRequest req,
                               HttpServletResponse resp,
                               @PathVariable String pluginId) throws Exception {
        RenameParameters renameParameters = getRequestBodyAs(req, RenameParameters.class);
        if(Strings.isNullOrEmpty(renameParameters.oldPath)){
            throw new IllegalArgumentException("Old path should not be empty");
        } else if(Strings.isNullOrEmpty(renameParameters.newName)){
            throw new IllegalArgumentException("New name should not be empty");
        } else if(renameParameters.newName.contains("/")){
            throw new IllegalArgumentException("Invalid character '/' in "+ renameParameters.newName);
        }

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        devPluginsService.renameDevPluginContent_NT(pluginId, renameParameters.oldPath, renameParameters.newName, authCtx);
    }
    // JSON body of renamePluginContent: oldPath is a path inside the plugin and newName is a bare
    // file name.
    private static class RenameParameters {
        public String oldPath;
        public String newName;
    }
    // Moves an item within a dev plugin; unlike rename, newPath may contain "/".
    @AuditedCall({"msgType", "plugindev-move", "pluginId", "${pluginId}"})
        @RequestMapping(value={"/{pluginId}/contents-actions/move"}, method={RequestMethod.POST})
        public void movePluginContent(HttpServletRequest req,
                               HttpServletResponse resp,
                               @PathVariable String pluginId) throws Exception {
        MoveParameters moveParameters = getRequestBodyAs(req, MoveParameters.class);
        if(Strings.isNullOrEmpty(moveParameters.oldPath)){
            throw new IllegalArgumentException("Old path should not be empty");
        } else if(Strings.isNullOrEmpty(moveParameters.newPath)){
            throw new IllegalArgumentException("New path should not be empty");
        } 

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        devPluginsService.moveDevPluginContent_NT(pluginId, moveParameters.oldPath, moveParameters.newPath, authCtx);
    }
    // JSON body of movePluginContent; both fields must be non-empty.
    private static class MoveParameters {
        public String oldPath;
        public String newPath;
    }
    
    // Reads plugin settings, optionally scoped to a project.
    @AuditedCall(
            {"msgType",     "plugin-get-settings",
                    "pluginId",    "${pluginId}",
            })

        @RequestMapping(value = {
                "/{pluginId}/settings",
            }, method = RequestMethod.GET)
        public void getPluginSettings(
                                   HttpServletRequest req,
                                   HttpServletResponse resp,
                                   @PathVariable String pluginId,
                                   @RequestParam(defaultValue="") String projectKey) throws Exception {
            try (Transaction t = transactionService.beginRead()) {
                // The cast assumes getTicketOrKey returns a DSSAuthCtx; any other AuthCtx
                // implementation would raise ClassCastException here.
                DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
                // Access is granted to admins, or to callers who may develop plugins when the
                // plugin is a dev plugin; a plugin developer asking for a non-dev plugin is
                // refused. checkSavePermissions applies the same rule.
                boolean allowed = authCtx.isAdmin() || (authCtx.getPermissions().mayDevelopPlugins() && devPluginsService.isPluginDev(pluginId));
                if (!allowed) {
                    throw new UnauthorizedException("Action forbidden", "plugin-save-settings");
                }

                // A blank projectKey ("" from the default, or "  ") becomes null before the
                // lookup.
                writeJSON(resp, pluginSettingsAccessService.get(authCtx, pluginId, StringUtils.defaultIfBlank(projectKey, null)));
            }
        }
        
    // Saves plugin settings inside a write transaction, then runs the post-save actions
    // synchronously.
    @AuditedCall(
            {"msgType",     "plugin-set-settings",
                    "pluginId",    "${pluginId}",
            })

        @RequestMapping(value = {
                "/{pluginId}/settings",
            }, method = {
            	RequestMethod.POST,
            	RequestMethod.PUT,
            })
        public void savePluginSettings(
                                   HttpServletRequest req,
                                   HttpServletResponse resp,
                                   @PathVariable String pluginId,
                                   @RequestParam(defaultValue="") String projectKey) throws Exception {

        	// Declared outside the transaction so the post-save step can run after the commit and
        	// after the transaction closes.
        	PluginSettingsAccessService.PluginSettingsSaveResult result = null;
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
                checkSavePermissions(authCtx, pluginId);
                
                PluginSettingsAccessService.PluginUISettings settings = getRequestBodyAs(req, PluginSettingsAccessService.PluginUISettings.class);
                // projectKey is passed as received, so an absent parameter arrives as "" rather
                // than null, unlike getPluginSettings.
                result = pluginSettingsAccessService.save(authCtx, pluginId, projectKey, settings);

                // Commit happens before the post-save actions, so those actions see settings that
                // are already persisted.
                t.commit("Saved settings on plugin " + pluginId);
            }
            // A null result from save leaves the response with no JSON body.
            if (result != null) {
            	writeJSON(resp, pluginSettingsAccessService.handleSavePostActions(result, null));
            }
        }
        

        // Same save as savePluginSettings, but the post-save actions run through FutureService.
        @AuditedCall(
                {"msgType",     "plugin-set-settings",
                        "pluginId",    "${pluginId}",
                })

            @RequestMapping(value = {
                    "/{pluginId}/settings/future",
                }, method = {
                	RequestMethod.POST,
                	RequestMethod.PUT,
                })
            public void savePluginSettingsWithFuture(
                                       HttpServletRequest req,
                                       HttpServletResponse resp,
                                       @PathVariable String pluginId,
                                       @RequestParam(defaultValue="") String projectKey) throws Exception {

            	PluginSettingsAccessService.PluginSettingsSaveResult result = null;
            	// Kept outside the transaction because the post-save future is built with it after
            	// the transaction closes.
            	DSSAuthCtx authCtx = null;
                try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                    authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
                    checkSavePermissions(authCtx, pluginId);
                    
                    PluginSettingsAccessService.PluginUISettings settings = getRequestBodyAs(req, PluginSettingsAccessService.PluginUISettings.class);
                    result = pluginSettingsAccessService.save(authCtx, pluginId, projectKey, settings);

                    t.commit("Saved settings on plugin " + pluginId);
                }
                if (result != null) {
                	// The anonymous TypeToken subclass keeps the generic type
                	// FutureResponse<InfoMessages>, which Gson cannot recover from a plain class
                	// literal.
                	writeJSON(resp, futureService.<InfoMessage.InfoMessages>runFuture(pluginSettingsAccessService.getSavePostActionFuture(authCtx, pluginId, result), 0L, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>(){}));
                }
            }
            
            // Shared by both save handlers, so changing the rule here changes who may save through
            // either endpoint.
            private void checkSavePermissions(DSSAuthCtx authCtx, String pluginId) throws UnauthorizedException {
                boolean allowed = authCtx.isAdmin() || (authCtx.getPermissions().mayDevelopPlugins() && devPluginsService.isPluginDev(pluginId));
                if (!allowed) {
                    throw new UnauthorizedException("Action forbidden", "plugin-save-settings");
                }
            }
        

    // Updates an existing plugin code env; checks the UPDATE privilege on that env's language and
    // name.
    @AuditedCall(
            {"msgType",     "plugin-update-code-env",
                    "pluginId",    "${pluginId}"
            })
        @RequestMapping(value = {
                "/{pluginId}/code-env/actions/update"
            },
            method = RequestMethod.POST)
        public void updateCodeEnv(HttpServletRequest req, HttpServletResponse resp,
                @PathVariable String pluginId) throws Exception {
            AuthCtx authCtx;
            String codeEnvName;
            CodeEnvModel.EnvLang codeEnvLang;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                // The env name comes from the plugin's settings, not from the request.
                codeEnvName = pluginsRegistry.getSettings(pluginId).codeEnvName;
                
                InstalledPluginDesc installedPluginDesc = pluginsRegistry.getInstalledDesc(pluginId);
                codeEnvLang = installedPluginDesc.codeEnvLang;
                // The privilege check runs before the blank-name test below, so it can see a blank
                // codeEnvName.
                permissionsService.checkCodeEnvPrivileges(authCtx, codeEnvLang, codeEnvName, Privileges.CodeEnvLevelPrivilegeType.UPDATE);
            }
            
            if (StringUtils.isBlank(codeEnvName)) {
                throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_WITHOUT_CODEENV, "The plugin " + pluginId + " doesn't specify a code env, cannot update");
            }
            
            // The body is optional; when it is absent, default CodeEnvUpdateSettings are used.
            CodeEnvModel.CodeEnvUpdateSettings updateSettings = getRequestBodyAsOrNull(req, CodeEnvModel.CodeEnvUpdateSettings.class);
            if (updateSettings == null)
                updateSettings = new CodeEnvModel.CodeEnvUpdateSettings();
            
            // Resolves to <plugin folder>/code-env/<language folder>; createCodeEnv builds the
            // same path.
            File pluginEnvFolder = DKUFileUtils.build(pluginsRegistry.getActualPluginFolder(pluginId), "code-env", codeEnvLang.getFolderName());
            
            // Only AUTOMATION and DESIGN nodes are handled; any other node type ends in an Error.
            switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                writeJSON(resp, automationNodeEnvsService.startUpdatePluginEnv(authCtx, codeEnvLang, codeEnvName, pluginEnvFolder, updateSettings, pluginId));
                break;
                case DESIGN:
                writeJSON(resp, designNodeEnvsService.startUpdatePluginEnv(authCtx, codeEnvLang, codeEnvName, pluginEnvFolder, updateSettings, pluginId));
                break;
                default:
                    throw new Error("unreachable");
            }
            
        }

    // Creates a code env for the plugin; needs the generic create-code-env privilege rather than a
    // per-env one.
    @AuditedCall(
            {"msgType",     "plugin-create-code-env",
                    "pluginId",    "${pluginId}"
            })
        @RequestMapping(value = {
                "/{pluginId}/code-env/actions/create"
            },
            method = RequestMethod.POST)
        public void createCodeEnv(HttpServletRequest req, HttpServletResponse resp,
                @PathVariable String pluginId) throws Exception {
            AuthCtx authCtx;
            CodeEnvModel.EnvLang codeEnvLang;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                
                // The Mand variant is used here, unlike updateCodeEnv's getInstalledDesc; a null
                // language is tested separately below.
                InstalledPluginDesc installedPluginDesc = pluginsRegistry.getInstalledDescMand(pluginId);
                codeEnvLang = installedPluginDesc.codeEnvLang;
                permissionsService.checkCreateCodeEnvPrivilege(authCtx);
            }
            
            if (codeEnvLang == null) {
                throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_WITHOUT_CODEENV, "The plugin " + pluginId + " doesn't specify a code env, cannot create it");
            }
            
            CodeEnvModel.AbstractEnvDesc envDesc;
            // The request body is parsed into the descriptor type that matches the plugin's
            // language; any language other than Python or R ends in an Error.
            if (codeEnvLang == CodeEnvModel.EnvLang.PYTHON) {
                envDesc = getRequestBodyAs(req, CodeEnvModel.PythonEnvDesc.class);
            } else if (codeEnvLang == CodeEnvModel.EnvLang.R) {
                envDesc = getRequestBodyAs(req, CodeEnvModel.REnvDesc.class);
            } else {
            	throw new Error("unreachable");
            }
            // For pluginId "geo" with PLUGIN_MANAGED deployment the base name is
            // "plugin_geo_managed"; any other mode gives "plugin_geo_non_managed".
            String initialEnvName = "plugin_" + pluginId + "_" + (envDesc.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.PLUGIN_MANAGED ? "managed" : "non_managed");

            // Make the env name unique among existing code envs
    		StringTransmogrifier st = new StringTransmogrifier();
    		// Each existing env name is registered with the transmogrifier before the base name is
    		// processed.
    		for(String name : CodeEnvUtilsBase.getEnvNamesSet()){
    			st.addAlreadyTransmogrified(name);
    		}
            String envName = st.transmogrify(initialEnvName);

            
            File envFolder = DKUFileUtils.build(pluginsRegistry.getActualPluginFolder(pluginId), "code-env", codeEnvLang.getFolderName());
            // The same returned directory is passed twice to startImportEnv, in both the design
            // and automation branches.
            File unzipDir = CodeEnvUtilsBase.preparePluginImport(envFolder, codeEnvLang, envDesc, availablePythonInterpretersService.getAvailablePythonInterpreters());
            
            // A fresh default CodeEnvUpdateSettings is always used; create reads no update
            // settings from the request.
            CodeEnvModel.CodeEnvUpdateSettings updateSettings = new CodeEnvModel.CodeEnvUpdateSettings();
            switch (ApplicationConfigurator.getNodeType()) {
                case AUTOMATION:
                    writeJSON(resp, automationNodeEnvsService.startImportEnv(authCtx, authCtx.getIdentifier(), envDesc.deploymentMode, envName, codeEnvLang, unzipDir, unzipDir, updateSettings, pluginId, false, null, false));
                    break;
                case DESIGN:
                    writeJSON(resp, designNodeEnvsService.startImportEnv(authCtx, authCtx.getIdentifier(), envDesc.deploymentMode, envName, codeEnvLang, unzipDir, unzipDir, updateSettings, pluginId, false, null, false));
                    break;
                default:
                        throw new Error("unreachable");
                }
            

        }

    // Shared by listUsages and delete, both for usage lookup and, in delete, for the permission
    // check.
    @Autowired
    PluginUsagesInspector pluginUsagesInspector;

    // Lists where a plugin is used; projectKey is optional and reaches getUsages as null when
    // absent.
    @AuditedCall({"msgType", "plugin-list-usages", "pluginId", "${pluginId}", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/{pluginId}/actions/listUsages"}, method = {RequestMethod.GET})
    public void listUsages(HttpServletRequest req, HttpServletResponse resp, @PathVariable String pluginId, @RequestParam(required = false) String projectKey) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        writeJSON(resp, pluginUsagesInspector.getUsages(authCtx, projectKey, pluginId));
    }

    // Deletes an installed plugin; without force it refuses when usages are found.
    @AuditedCall(
        {"msgType",     "plugin-delete",
                "pluginId",    "${pluginId}"
        })
    @RequestMapping(value = {
            "/{pluginId}/actions/delete"
        },
        method = RequestMethod.POST)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // The permission check runs after the read transaction has closed, through the usages
        // inspector rather than permissionsService.
        pluginUsagesInspector.restrictToAdminAndDevPluginDeveloper(authCtx, pluginId);
        InstalledPluginDesc installedDesc = PluginsController.getInstalledPluginDesc(pluginsRegistry, pluginId);

        // The deletable check on the installed descriptor runs before the body is read, so a
        // plugin that fails it is rejected whatever force says.
        PluginValidatorHelper.checkDeletablePlugin(installedDesc);

        DeleteParams params = getRequestBodyAs(req, DeleteParams.class);
        // Without force, any recorded usage, or any type that could not be resolved during the
        // usage scan, blocks deletion with the same error code.
        if (!params.force) {
            // The two-argument getUsages is called here, unlike the three-argument form with an
            // AuthCtx used by listUsages.
            PluginUsagesInspector.PluginUsages usages = pluginUsagesInspector.getUsages(null, pluginId);
            if (!usages.usages.isEmpty())
                throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_USED_PLUGIN_DELETION, "The plugin " + pluginId + " is used; its deletion may be forced");
            if (!usages.missingTypes.isEmpty())
                throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_USED_PLUGIN_DELETION, "Types were missing when looking for usages of the plugin " + pluginId + "; its deletion may be forced");
        }

        writeJSON(resp, pluginStoreService.remove(pluginId, authCtx));
    }

    // JSON body of delete; when "force" is omitted it stays false, so usages are checked.
    public static class DeleteParams {
        public boolean force = false;
    }

    // Log category shared by the two upload helpers, which log each upload's original file name.
    private static final org.apache.log4j.Logger logger = Logger.getLogger("dku.plugins");

}
