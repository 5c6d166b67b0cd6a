/*
 * Installs, updates, moves and removes plugin folders under the data directory. Zip uploads, store
 * downloads and git clones all end in installFolder, which reads plugin.json, checks the id and
 * the choice between install and update, writes state.json, and puts the folder into
 * plugins/installed/<id> by way of a hidden staging copy. installLock serializes every change this
 * service makes to plugin folders. The settings reads and writes run in transactions outside that
 * lock. Expected problems come back as an InstallationResult with success false; I/O and other
 * errors are thrown.
 */
package com.daltetra.dip.plugins;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.InstalledPluginState;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.controllers.ProjectImportExportController;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.reflect.TypeToken;

/**
 * Installs plugins into {@code plugins/installed/<id>} of the data directory: from an uploaded zip, from
 * the plugin store (the general setting {@code pluginStoreUrl}, which serves
 * {@code GET <url>/plugins/<id>/download} as a zip) or from a git repository; moves them to the dev
 * plugins and removes them.
 */
@Service
public class PluginStoreService {
    static DKULogger logger = DKULogger.getLogger("dku.plugins.store");

    @Autowired private FutureService futureService;
    @Autowired private TransactionService transactionService;
    @Autowired private RegularPluginsRegistryService registryService;
    @Autowired private DevPluginsService devPluginsService;

    /**
     * Every create, replace, move or delete of a plugin folder in this service happens while
     * holding this lock. As a result, a check such as "already installed" and the file operations
     * after it see the same state on disk.
     */
    private final Object installLock = new Object();

    /**
     * On failure only isUpdate and errorMessage are set and success stays false. On success
     * pluginId and pluginVersion are filled, plus codeEnvLang and needsCodeEnv when the plugin has
     * a code env language.
     */
    public static class InstallationResult {
        public boolean success;
        public String errorMessage;
        public String pluginId;
        public String pluginVersion;
        public boolean isUpdate;
        /** The plugin defines a code env that is yet to be created (in this language). */
        public boolean needsCodeEnv;
        public String codeEnvLang;
    }

    public File getPluginArchive(File tmpDir) {
        // The fixed name is shared by the upload path and the store download, so an uploaded zip
        // must be written to exactly this file in the temp folder.
        return new File(tmpDir, "plugin.zip");
    }

    /** Installs the plugin of the zip; a failure is reported in the result. */
    public InstallationResult installUploaded(AuthCtx authCtx, File archive, boolean isUpdate, InstalledPluginState.GitState gitState) throws Exception {
        // No git state means a plain zip upload; with a git state, the source is recorded as GIT.
        return installUploaded(authCtx, archive, isUpdate, gitState == null ? InstalledPluginState.InstallationSource.ZIP : InstalledPluginState.InstallationSource.GIT, gitState);
    }

    private InstallationResult installUploaded(AuthCtx authCtx, File archive, boolean isUpdate, InstalledPluginState.InstallationSource source, InstalledPluginState.GitState gitState) throws Exception {
        // The input stream and the temp folder are both released when the try ends, which happens
        // only after installFolder has copied what it needs, whether or not the install succeeded.
        try (AutoDelete unzipped = DSSTempUtils.getTempFolder("plugin-unzip"); InputStream in = Files.newInputStream(archive.toPath())) {
            File root = new File(unzipped, "content");
            ProjectImportExportController.unzipTo(root, in);
            // The archive holds plugin.json at its root, or in its only folder.
            File[] top = root.listFiles();
            // A zip holding only myplugin/plugin.json installs from myplugin; a zip with two top
            // folders and no plugin.json at its root fails later in installFolder.
            if (!new File(root, "plugin.json").isFile() && top != null && top.length == 1 && top[0].isDirectory()) root = top[0];
            return installFolder(authCtx, root, isUpdate, source, gitState);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return failed(isUpdate, e.getMessage());
        }
    }

    /**
     * Leaves success false and pluginId unset, which callers read as a failure.
     */
    private static InstallationResult failed(boolean isUpdate, String message) {
        InstallationResult ret = new InstallationResult();
        ret.isUpdate = isUpdate;
        ret.errorMessage = message;
        return ret;
    }

    private InstallationResult installFolder(AuthCtx authCtx, File root, boolean isUpdate, InstalledPluginState.InstallationSource source, InstalledPluginState.GitState gitState) throws Exception {
        File descFile = new File(root, "plugin.json");
        if (!descFile.isFile()) return failed(isUpdate, "No plugin.json in the plugin");
        PluginDesc desc = JSON.parseFile(descFile, PluginDesc.class);
        if (desc == null || StringUtils.isBlank(desc.id)) return failed(isUpdate, "plugin.json gives no plugin id");
        // The id from plugin.json is validated before it becomes a folder name under
        // plugins/installed.
        RegularPluginsRegistryService.checkPluginId(desc.id);
        synchronized (installLock) {
            File target = ApplicationConfigurator.getFile("plugins", "installed", desc.id);
            // A dev plugin with the same id blocks both install and update.
            if (devPluginsService.isPluginDev(desc.id)) return failed(isUpdate, "A dev plugin has the id " + desc.id);
            // The requested mode must match the disk: an install needs no existing folder, and an
            // update needs one.
            if (target.exists() && !isUpdate) return failed(false, "Plugin " + desc.id + " is already installed, update it instead");
            if (!target.exists() && isUpdate) return failed(true, "Plugin " + desc.id + " is not installed, install it instead");
            InstalledPluginState state = new InstalledPluginState();
            state.source = source;
            // A null auth context records no installer.
            state.installedBy = authCtx == null ? null : authCtx.getAssociatedDSSUserOrIdentifier();
            state.installedOn = System.currentTimeMillis();
            state.gitState = gitState;
            // The .git folder of a clone is removed from the source, so it is never copied into
            // the installed plugin; the origin is kept in gitState instead.
            FileUtils.deleteQuietly(new File(root, ".git"));
            // state.json is written into the source folder before the copy, so it lands in the
            // installed folder and overwrites any state.json that came with the archive.
            Files.writeString(new File(root, "state.json").toPath(), JSON.pretty(state));
            // The new folder is ready before the old one goes.
            File staged = new File(target.getParentFile(), "." + desc.id + ".new");
            // Leftovers from an earlier interrupted install are cleared first, so copyDirectory
            // starts from an empty folder.
            FileUtils.deleteQuietly(staged);
            FileUtils.copyDirectory(root, staged);
            // The old folder is deleted only after the copy has succeeded; between this delete and
            // the move, no folder exists under the plugin's id. FileUtils.deleteDirectory returns
            // quietly when the folder is absent, as it is on a first install.
            FileUtils.deleteDirectory(target);
            // ATOMIC_MOVE makes the staged folder appear under the final name in one step; on a
            // file system that cannot do this it throws, and the staged copy is left where it is.
            Files.move(staged.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            logger.info("Plugin " + desc.id + " " + (isUpdate ? "updated" : "installed") + " from " + source);
        }
        InstallationResult ret = new InstallationResult();
        ret.success = true;
        ret.isUpdate = isUpdate;
        ret.pluginId = desc.id;
        ret.pluginVersion = desc.version;
        // Looked up through the registry after the lock has been released, to learn whether the
        // plugin declares a code env language.
        InstalledPluginDesc ipd = registryService.getInstalledDesc(desc.id);
        if (ipd != null && ipd.codeEnvLang != null) {
            ret.codeEnvLang = ipd.codeEnvLang.name();
            // A read transaction is opened because settings are read in the thread's transaction.
            try (Transaction t = transactionService.beginRead()) {
                // True when the instance-wide settings name no code env yet, as on a first
                // install; an update leaves the stored settings alone, so an env chosen earlier
                // still counts.
                ret.needsCodeEnv = StringUtils.isBlank(registryService.getSettings(desc.id).codeEnvName);
            }
        }
        return ret;
    }

    /** Installs the uploaded zip of the folder in the background, then removes the folder. */
    public FutureResponse<InstallationResult> startUploadAndInstall(AutoDelete tmpDir, AuthCtx authCtx, boolean isUpdate) throws InterruptedException {
        return futureService.runFuture(new SimpleFutureThread<InstallationResult>(authCtx, "plugin-install") {
            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("plugin-install", isUpdate ? "Update a plugin" : "Install a plugin");
            }

            @Override
            protected InstallationResult compute() throws Exception {
                // The future takes ownership of tmpDir, so the uploaded folder is released when
                // the background install ends, not when the request that started it returns.
                try (AutoDelete dir = tmpDir) {
                    // A null git state makes the source ZIP.
                    return installUploaded(authCtx, getPluginArchive(dir), isUpdate, null);
                }
            }
        }, 0L, new TypeToken<FutureResponse<InstallationResult>>() {});
    }

    /** Downloads the plugin's zip from the plugin store and installs it. */
    public InstallationResult downloadAndInstall(String pluginId, AuthCtx authCtx, boolean isUpdate) throws Exception {
        // The id is checked before it goes into the store URL, where it is also URL-encoded.
        RegularPluginsRegistryService.checkPluginId(pluginId);
        String storeUrl = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().pluginStoreUrl;
        // A missing store URL is thrown rather than returned as a failed result.
        if (StringUtils.isBlank(storeUrl)) throw new IllegalStateException("No plugin store is set up (general setting pluginStoreUrl)");
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("plugin-downloads")) {
            File archive = getPluginArchive(tmpDir);
            HttpRequest req = HttpRequest.newBuilder(URI.create(StringUtils.removeEnd(storeUrl, "/") + "/plugins/"
                    + URLEncoder.encode(pluginId, StandardCharsets.UTF_8) + "/download")).GET().build();
            // The body is streamed straight to plugin.zip in the temp folder whatever the status;
            // an error status is rejected before anything is unzipped.
            HttpResponse<java.nio.file.Path> resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofFile(archive.toPath()));
            // 404 becomes NotFoundException; any other status that is not 200, including
            // redirects, which HttpClient does not follow by default, becomes an
            // IllegalStateException.
            if (resp.statusCode() == 404) throw new NotFoundException("Plugin " + pluginId + " is not in the plugin store");
            if (resp.statusCode() != 200) throw new IllegalStateException("The plugin store answered HTTP " + resp.statusCode() + " for plugin " + pluginId);
            // The source is recorded as STORE, and the archive is unzipped before tmpDir is
            // released.
            return installUploaded(authCtx, archive, isUpdate, InstalledPluginState.InstallationSource.STORE, null);
        }
    }

    /** Clones the repository (at the branch, tag or commit given, else its default branch) and installs the plugin in the subpath, in the background. */
    public FutureResponse<InstallationResult> startCloneAndInstall(String repository, String checkout, String subpath, AuthCtx authCtx, boolean isUpdate) throws InterruptedException {
        // The check runs on the calling thread, so a missing repository fails at once instead of
        // inside the future.
        if (StringUtils.isBlank(repository)) throw new IllegalArgumentException("No git repository given");
        return futureService.runFuture(new SimpleFutureThread<InstallationResult>(authCtx, "plugin-install-git") {
            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("plugin-install-git", "Install a plugin from " + repository);
            }

            @Override
            protected InstallationResult compute() throws Exception {
                try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("plugin-clones")) {
                    File clone = new File(tmpDir, "repo");
                    DevPluginsService.cloneAt(repository, checkout, clone);
                    // getCanonicalFile resolves ".." and symbolic links, so the check below sees
                    // the real location; a subpath of "../x" points outside the clone and is
                    // rejected.
                    File root = StringUtils.isBlank(subpath) ? clone : new File(clone, subpath).getCanonicalFile();
                    // The chosen folder must lie inside the clone and must be a directory; both
                    // failures give the same message.
                    if (!root.toPath().startsWith(clone.getCanonicalFile().toPath()) || !root.isDirectory()) {
                        return failed(isUpdate, "No folder " + subpath + " in the repository");
                    }
                    InstalledPluginState.GitState gitState = new InstalledPluginState.GitState();
                    gitState.repository = repository;
                    gitState.checkout = checkout;
                    gitState.path = subpath;
                    // With a subpath, the repository's .git folder sits above root and is never
                    // copied; without one, installFolder deletes it from root.
                    return installFolder(authCtx, root, isUpdate, InstalledPluginState.InstallationSource.GIT, gitState);
                }
            }
        }, 0L, new TypeToken<FutureResponse<InstallationResult>>() {});
    }

    /** Moves the installed plugin to the dev plugins, as a git repository of its own. */
    public InfoMessage.InfoMessages movePluginToDev_NT(String pluginId) throws Exception {
        RegularPluginsRegistryService.checkPluginId(pluginId);
        synchronized (installLock) {
            File from = ApplicationConfigurator.getFile("plugins", "installed", pluginId);
            // Only a folder that contains plugin.json counts as installed.
            if (!new File(from, "plugin.json").isFile()) throw new NotFoundException("No installed plugin " + pluginId);
            if (devPluginsService.isPluginDev(pluginId)) throw new IllegalArgumentException("A dev plugin " + pluginId + " already exists");
            File to = ApplicationConfigurator.getFile("plugins", "dev", pluginId);
            Files.createDirectories(to.getParentFile().toPath());
            // The whole folder moves in one step while the lock is held; on a file system that
            // cannot move atomically this throws, and the plugin stays installed.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
            // state.json records how the installed plugin came in, so it is deleted and the dev
            // copy does not carry it.
            Files.deleteIfExists(new File(to, "state.json").toPath());
            // Runs last, on the folder exactly as the dev plugin will keep it.
            devPluginsService.initRepository(to, null, "Move plugin " + pluginId + " to dev");
        }
        return new InfoMessage.InfoMessages().addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, IPluginsRegistryService.PluginCodes.INFO_PLUGIN_DONE,
                "Plugin moved to dev", "Plugin " + pluginId + " is now a dev plugin"));
    }

    /** Removes the plugin (installed or dev) and its instance-wide settings. */
    public InfoMessage.InfoMessages remove(String pluginId, AuthCtx authCtx) throws Exception {
        // Resolved before the lock is taken; an unknown id fails with a 404 here, so nothing is
        // deleted and no settings are removed.
        File folder = registryService.getActualPluginFolder(pluginId);
        synchronized (installLock) {
            FileUtils.deleteDirectory(folder);
        }
        // The files go first; the instance-wide settings are then removed in a write transaction
        // run as the logged-in user and committed with a message naming the plugin.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            registryService.removeSettings(pluginId);
            t.commit("Remove plugin " + pluginId);
        }
        return new InfoMessage.InfoMessages().addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, IPluginsRegistryService.PluginCodes.INFO_PLUGIN_DONE,
                "Plugin removed", "Plugin " + pluginId + " was removed"));
    }
}
