/*
 * Manages the code envs of an automation node as folders on disk, each with a root descriptor and
 * one descriptor per version. The synchronous methods read or write those descriptors and the spec
 * files. The start* methods check and prepare on the calling thread, then hand the build, delete
 * or update work to startEnvJob as a future that writes a log file. UI reads copy the root's
 * fields into an env object and attach version objects according to the deployment mode; saving
 * splits them back into root and version files. Per-version work loops over versionsToWorkOn,
 * which returns either the one version asked for or all of them.
 */
package com.daltetra.dip.code;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.code.CodeEnvModel.AbstractAutomationUIEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.AutomationNewEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIREnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIREnvVersion;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvDeletionResult;
import com.daltetra.dip.code.CodeEnvModel.EnvImageRebuildResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.CodeEnvLevelPrivilegeType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * The code envs of an automation node. The root of an env ({@code code-envs/<lang>/<name>/desc.json})
 * holds its owner, grants and settings; each version is an environment of its own under
 * {@code versions/<id>/}. An AUTOMATION_SINGLE env has the one version "current"; the versions of an
 * AUTOMATION_VERSIONED env come with the bundles that use it.
 */
@Service
public class AutomationNodeCodeEnvsService extends CodeEnvUtilsBase {
    /**
     * The name of the single version of a non-versioned env, and the version that plugin updates
     * and the Jupyter toggles use by default.
     */
    public static final String CURRENT_VERSION = "current";

    @Autowired private IPermissionsService permissionsService;

    public AutomationEnvRootDef getEnvRootDef(EnvLang envLang, String envName) throws IOException {
        // Checked first, so an unknown env fails here and not while reading a missing desc file.
        checkEnvExists(envLang, envName);
        return readJSON(getEnvDir(envLang, envName), DESC_FILE, AutomationEnvRootDef.class);
    }

    static File getVersionDir(EnvLang envLang, String envName, String versionId) {
        // Version ids pass the same checkEnvName check as env names before they become a folder
        // name.
        checkEnvName(versionId);
        return new File(new File(getEnvDir(envLang, envName), "versions"), versionId);
    }

    List<String> listVersionIds(EnvLang envLang, String envName) {
        // Only subfolders that hold a desc file count as versions, so a folder without one is
        // skipped.
        File[] dirs = new File(getEnvDir(envLang, envName), "versions").listFiles(f -> new File(f, DESC_FILE).isFile());
        List<String> ret = new ArrayList<>();
        // listFiles returns null when the versions folder is missing (e.g. a versioned env with no
        // bundle yet), which gives an empty list.
        if (dirs != null) for (File d : dirs) ret.add(d.getName());
        // Sorted by natural String order, e.g. ['v9','v10'] becomes ['v10','v9']; exportEnvDefToFS
        // takes the last one when there is no 'current'.
        ret.sort(null);
        return ret;
    }

    AbstractEnvDesc readVersionDesc(EnvLang envLang, String envName, String versionId) throws IOException {
        // descClass picks the desc type from the language, so the result is read as the Python or
        // the R desc.
        return readJSON(getVersionDir(envLang, envName, versionId), DESC_FILE, descClass(envLang));
    }

    /**
     * Reads every env's root desc, so one unreadable env makes the whole listing throw. Items come
     * in EnvLang order, then in listEnvNames order.
     */
    public List<CodeEnvListItem> listCodeEnvsWithKernelSpecNames_NT() throws IOException {
        List<CodeEnvListItem> ret = new ArrayList<>();
        for (EnvLang lang : EnvLang.values()) {
            for (String name : listEnvNames(lang)) {
                AutomationEnvRootDef root = getEnvRootDef(lang, name);
                CodeEnvListItem item = new CodeEnvListItem();
                item.envLang = lang;
                item.envName = name;
                item.deploymentMode = root.deploymentMode;
                item.owner = root.owner;
                item.kernelSpecNames = listKernelSpecNames(lang, name);
                ret.add(item);
            }
        }
        return ret;
    }

    /** The env with its versions; takes the USE right on it. */
    public AutomationUIEnv<?> getAutomationUIEnv(AuthCtx authCtx, EnvLang envLang, String envName) throws Exception {
        // The privilege check comes first, so no env file is read for a caller who lacks USE.
        permissionsService.checkCodeEnvPrivileges(authCtx, envLang, envName, CodeEnvLevelPrivilegeType.USE);
        AutomationUIEnv<?> env = envLang == EnvLang.PYTHON ? getPythonEnvForUI(envName, true) : getREnvForUI(envName, true);
        // Only Python versions get actualPackageList, from pipFreeze on each version's folder; R
        // versions leave it unset.
        if (envLang == EnvLang.PYTHON) for (AbstractAutomationUIEnvVersion<?> v : allVersions(env)) v.actualPackageList = pipFreeze(new File(v.path));
        return env;
    }

    private static List<AbstractAutomationUIEnvVersion<?>> allVersions(AutomationUIEnv<?> env) {
        // Copies the list so that adding the current version leaves env.versions unchanged. A
        // single env yields just its current version; a versioned env yields its list.
        List<AbstractAutomationUIEnvVersion<?>> all = new ArrayList<>(env.versions);
        if (env.currentVersion != null) all.add(env.currentVersion);
        return all;
    }

    public AutomationUIPythonEnv getPythonEnvForUI(String envName, boolean mustExist) throws IOException {
        AutomationUIPythonEnv env = getUIEnv(EnvLang.PYTHON, envName, mustExist, AutomationUIPythonEnv.class);
        if (env != null) {
            // Each Python version also carries its resources init script, read from its own
            // folder.
            for (String id : listVersionIds(EnvLang.PYTHON, envName)) {
                AutomationUIPythonEnvVersion v = getUIVersion(EnvLang.PYTHON, envName, id, AutomationUIPythonEnvVersion.class);
                v.resourcesInitScript = readSpecFile(new File(v.path), RESOURCES_INIT_FILE);
                addVersion(env, v);
            }
        }
        return env;
    }

    public AutomationUIREnv getREnvForUI(String envName, boolean mustExist) throws IOException {
        AutomationUIREnv env = getUIEnv(EnvLang.R, envName, mustExist, AutomationUIREnv.class);
        if (env != null) {
            // Same as the Python path, but without a resources init script.
            for (String id : listVersionIds(EnvLang.R, envName)) addVersion(env, getUIVersion(EnvLang.R, envName, id, AutomationUIREnvVersion.class));
        }
        return env;
    }

    private static <T extends AbstractAutomationUIEnvVersion<?>> void addVersion(AutomationUIEnv<T> env, T v) {
        // A versioned env lists every version. Any other mode keeps only the one named 'current',
        // so other version folders of a single env are not shown.
        if (env.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {
            env.versions.add(v);
        } else if (CURRENT_VERSION.equals(v.versionId)) {
            env.currentVersion = v;
        }
    }

    private <E extends AutomationUIEnv<?>> E getUIEnv(EnvLang envLang, String envName, boolean mustExist, Class<E> clazz) throws IOException {
        if (!envExists(envLang, envName)) {
            if (mustExist) throw new NotFoundException("Code env does not exist: " + envLang + " " + envName);
            return null;
        }
        // copyFields fills the UI class from the root desc; the versions are added by the caller
        // afterwards.
        return copyFields(getEnvRootDef(envLang, envName), clazz);
    }

    /** The version's desc with, at the top level, the copies of its fields that the UI version has. */
    @SuppressWarnings("unchecked")
    private <V extends AbstractAutomationUIEnvVersion<?>> V getUIVersion(EnvLang envLang, String envName, String id, Class<V> clazz) throws IOException {
        File dir = getVersionDir(envLang, envName, id);
        AbstractEnvDesc desc = readVersionDesc(envLang, envName, id);
        // copyFields lifts the desc's fields to the top level, and the full desc is kept next to
        // them so saveEnvForUI can write it back.
        V v = copyFields(desc, clazz);
        ((AbstractAutomationUIEnvVersion<AbstractEnvDesc>) v).desc = desc;
        // versionId and path come from the folder, not from the desc.
        v.versionId = id;
        v.path = dir.getAbsolutePath();
        v.specPackageList = readSpecFile(dir, REQUIREMENTS_FILE);
        v.specCondaEnvironment = readSpecFile(dir, CONDA_SPEC_FILE);
        return v;
    }

    /** The fields that a UI version holds at its top level and its desc stores. */
    private static final List<String> VERSION_TOP_LEVEL_FIELDS = List.of("containerCacheBustingLocation", "dockerfileAtStart", "dockerfileBeforePackages",
            "dockerfileAfterCondaPackages", "dockerfileAfterPackages", "dockerfileAtEnd", "predefinedContainerHooks");

    /** Stores the root settings and each version's desc; with writeSpec, the versions' spec files too. */
    public void saveEnvForUI(AuthCtx authCtx, EnvLang envLang, String envName, AutomationUIEnv<?> env, boolean writeSpec) throws IOException {
        // The stored root is read for its deployment mode, which a save never changes; this also
        // fails for an unknown env.
        AutomationEnvRootDef root = getEnvRootDef(envLang, envName);
        AutomationEnvRootDef newRoot = copyFields(env, AutomationEnvRootDef.class);
        // Language, name and mode are forced from the stored env, so the UI object cannot rename
        // it or change its mode.
        newRoot.envLang = envLang;
        newRoot.envName = envName;
        newRoot.deploymentMode = root.deploymentMode;
        writeJSON(getEnvDir(envLang, envName), DESC_FILE, newRoot);
        // Only the versions the UI object holds are written; versions it leaves out keep their
        // files.
        for (AbstractAutomationUIEnvVersion<?> v : allVersions(env)) {
            File dir = getVersionDir(envLang, envName, v.versionId);
            // The file written is what mergeFields makes of the version's top-level values for
            // VERSION_TOP_LEVEL_FIELDS and its desc.
            writeJSON(dir, DESC_FILE, mergeFields(v, v.desc, VERSION_TOP_LEVEL_FIELDS));
            if (writeSpec) {
                // A null package list is written as an empty requirements file, while the conda
                // spec and the init script are passed to writeSpecFile as they are, nulls
                // included.
                writeSpecFile(dir, REQUIREMENTS_FILE, v.specPackageList == null ? "" : v.specPackageList);
                writeSpecFile(dir, CONDA_SPEC_FILE, v.specCondaEnvironment);
                if (v instanceof AutomationUIPythonEnvVersion pv) writeSpecFile(dir, RESOURCES_INIT_FILE, pv.resourcesInitScript);
            }
        }
        logger.info("Saved code env " + envLang + " " + envName + " for " + authCtx);
    }

    // ---------------------------------------------------------------------

    /** Makes the root and, unless the env is versioned, its current version. */
    public FutureResponse<EnvCreationResult> startCreateEnv(AuthCtx authCtx, AutomationNewEnvSpec spec) throws IOException, InterruptedException {
        // The name and uniqueness checks run before anything is written, so a clash leaves the
        // existing env untouched.
        checkEnvName(spec.envName);
        if (envExists(spec.envLang, spec.envName)) throw ErrorContext.iaef("Code env already exists: %s %s", spec.envLang, spec.envName);
        // A missing mode defaults to AUTOMATION_SINGLE; e.g. a spec with no mode gets a 'current'
        // version that is built at once.
        CodeEnvDeploymentMode mode = spec.deploymentMode == null ? CodeEnvDeploymentMode.AUTOMATION_SINGLE : spec.deploymentMode;
        // Any mode outside these four fails before the R or conda tools are checked.
        if (mode != CodeEnvDeploymentMode.AUTOMATION_SINGLE && mode != CodeEnvDeploymentMode.AUTOMATION_VERSIONED
                && mode != CodeEnvDeploymentMode.PLUGIN_MANAGED && mode != CodeEnvDeploymentMode.DSS_INTERNAL) {
            throw ErrorContext.iaef("Code envs of mode %s cannot be created on an automation node", mode);
        }
        if (spec.envLang == EnvLang.R) checkRInstalled();
        if (spec.conda) checkCondaInstalled();
        AbstractEnvDesc desc;
        if (spec.envLang == EnvLang.PYTHON) {
            PythonEnvDesc pd = new PythonEnvDesc();
            // Falls back to the default interpreter; if there is none either, creation stops with
            // ERR_CODEENV_INTERPRETER_NOT_INSTALLED before any file is written.
            pd.pythonInterpreter = spec.pythonInterpreter != null ? spec.pythonInterpreter : availablePythonInterpretersService.getDefaultInterpreterOrNull();
            if (pd.pythonInterpreter == null) {
                throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INTERPRETER_NOT_INSTALLED, "No Python interpreter is installed on this machine");
            }
            availablePythonInterpretersService.getBinary(pd.pythonInterpreter);
            // The chosen interpreter is written back into the spec so the core package set is
            // picked for it.
            spec.pythonInterpreter = pd.pythonInterpreter;
            spec.initializeCorePackageSetBasedOnInterpreter();
            pd.corePackagesSet = spec.corePackagesSet;
            desc = pd;
        } else {
            desc = new REnvDesc();
        }
        desc.deploymentMode = mode;
        desc.conda = spec.conda;
        desc.installCorePackages = spec.installCorePackages;
        desc.installJupyterSupport = spec.installJupyterSupport;
        desc.creationTime = System.currentTimeMillis();
        AutomationEnvRootDef root = new AutomationEnvRootDef();
        root.envLang = spec.envLang;
        root.envName = spec.envName;
        root.deploymentMode = mode;
        // Uses the spec's owner when given, else the caller.
        root.owner = spec.owner != null ? spec.owner : authCtx.getAssociatedDSSUserOrIdentifier();
        root.usableByAll = spec.usableByAll;
        // With a null permission list, the root keeps its own default.
        if (spec.permissions != null) root.permissions = spec.permissions;
        // The root is written before the job starts, so the env exists on disk even if the build
        // later fails.
        writeJSON(getEnvDir(spec.envLang, spec.envName), DESC_FILE, root);
        // Versioned envs get no version here, since their versions come with bundles, so their job
        // builds nothing.
        boolean withVersion = mode != CodeEnvDeploymentMode.AUTOMATION_VERSIONED;
        File dir = withVersion ? getVersionDir(spec.envLang, spec.envName, CURRENT_VERSION) : null;
        if (withVersion) {
            writeJSON(dir, DESC_FILE, desc);
            writeSpecFile(dir, REQUIREMENTS_FILE, spec.specPackageList == null ? "" : spec.specPackageList);
        }
        // The build runs in the future, using dir and desc captured on this thread; rebuild is
        // true because the version is new.
        return startEnvJob(authCtx, "create", spec.envLang, spec.envName, new EnvCreationResult(), true, (result, log) -> {
            if (!withVersion) return;
            result.path = dir.getAbsolutePath();
            buildVersion(spec.envLang, spec.envName, dir, desc, true, log, result);
        });
    }

    private void buildVersion(EnvLang envLang, String envName, File dir, AbstractEnvDesc desc, boolean rebuild, File log, CodeEnvModel.EnvOperationResult result) throws Exception {
        // R ignores the rebuild flag and syncs its kernel spec after building; the Python path
        // passes rebuild on to buildPythonEnv.
        if (desc instanceof PythonEnvDesc pd) {
            buildPythonEnv(dir, pd, rebuild, log, result);
        } else {
            buildREnv(dir, (REnvDesc) desc, log);
            syncKernelSpec(envLang, envName, dir, desc, log);
        }
    }

    public FutureResponse<EnvDeletionResult> startEnvDelete(AuthCtx authCtx, EnvLang envLang, String envName) throws IOException, InterruptedException {
        checkEnvExists(envLang, envName);
        // Existence is checked now; removing the kernel spec and then the whole env folder, root
        // and every version, happens in the job.
        File dir = getEnvDir(envLang, envName);
        return startEnvJob(authCtx, "delete", envLang, envName, new EnvDeletionResult(), false, (result, log) -> {
            removeKernelSpec(envLang, envName, null);
            FileUtils.deleteDirectory(dir);
        });
    }

    /** The versions to work on: the one asked for, else every version of the env. */
    private List<String> versionsToWorkOn(EnvLang envLang, String envName, @Nullable String versionId) {
        List<String> ids = listVersionIds(envLang, envName);
        // Null or blank means every version. E.g. with ids ['current'], versionId '' gives
        // ['current'] and 'v2' throws NotFoundException.
        if (versionId == null || versionId.isBlank()) return ids;
        if (!ids.contains(versionId)) throw new NotFoundException("Code env " + envName + " has no version " + versionId);
        return List.of(versionId);
    }

    public FutureResponse<EnvUpdateResult> startUpdateEnvAccordingToSpec(AuthCtx authCtx, EnvLang envLang, String envName, CodeEnvUpdateSettings settings,
                                                                      @Nullable String reason, boolean rebuildImages) throws IOException, InterruptedException {
        AutomationEnvRootDef root = getEnvRootDef(envLang, envName);
        // The version list is fixed when the call is made, so versions added while the job runs
        // are not updated.
        List<String> ids = versionsToWorkOn(envLang, envName, settings.versionToUpdate);
        return startEnvJob(authCtx, "update", envLang, envName, new EnvUpdateResult(), true, (result, log) -> {
            if (reason != null) appendLog(log, "Reason: " + reason);
            for (String id : ids) {
                File dir = getVersionDir(envLang, envName, id);
                AbstractEnvDesc desc = readVersionDesc(envLang, envName, id);
                appendLog(log, "Version " + id);
                // Versions are built one after another. A build exception stops the remaining
                // ones, whereas an image failure below only adds a warning.
                buildVersion(envLang, envName, dir, desc, settings.forceRebuildEnv, log, result);
                // Images are built only when asked and when the root targets containers, either
                // all container configs or at least one listed.
                if (rebuildImages && (root.allContainerConfs || !root.containerConfs.isEmpty())) {
                    try {
                        buildImage(getContainerRuntimeOrFail(envName), envLang, envName, dir, desc, log);
                    } catch (IOException e) {
                        // An image failure becomes a warning on the result, and the loop moves on
                        // to the next version.
                        result.messages.withWarning(CodeEnvCodes.ERR_CODEENV_CONTAINER_IMAGE_FAILED, e.getMessage());
                    }
                }
            }
        });
    }

    /** Fails at once when no container runtime is configured. */
    public FutureResponse<EnvImageRebuildResult> startRebuildImage(AuthCtx authCtx, EnvLang envLang, String envName, @Nullable String envVersion) throws IOException, InterruptedException {
        checkEnvExists(envLang, envName);
        // The container runtime is resolved before the job starts, so a missing runtime fails the
        // call itself instead of the future.
        File docker = getContainerRuntimeOrFail(envName);
        List<String> ids = versionsToWorkOn(envLang, envName, envVersion);
        return startEnvJob(authCtx, "build-image", envLang, envName, new EnvImageRebuildResult(), true, (result, log) -> {
            for (String id : ids) {
                // One image is added per version, in version order.
                result.images.add(buildImage(docker, envLang, envName, getVersionDir(envLang, envName, id), readVersionDesc(envLang, envName, id), log));
            }
        });
    }

    public FutureResponse<EnvUpdateResult> startInstallJupyterSupport(AuthCtx authCtx, EnvLang envLang, String envName, @Nullable String versionId) throws IOException, InterruptedException {
        return startSetJupyterSupport(authCtx, envLang, envName, versionId, true);
    }

    public FutureResponse<EnvUpdateResult> startRemoveJupyterSupport(AuthCtx authCtx, EnvLang envLang, String envName, @Nullable String versionId) throws IOException, InterruptedException {
        return startSetJupyterSupport(authCtx, envLang, envName, versionId, false);
    }

    /** The kernel spec runs the current version (or the one given). */
    private FutureResponse<EnvUpdateResult> startSetJupyterSupport(AuthCtx authCtx, EnvLang envLang, String envName, @Nullable String versionId, boolean active) throws IOException, InterruptedException {
        checkEnvExists(envLang, envName);
        // Defaults to 'current', so a versioned env without that version fails in versionsToWorkOn
        // with NotFoundException.
        String id = versionId == null ? CURRENT_VERSION : versionId;
        // Called only for its check that the version exists; the returned list is not used.
        versionsToWorkOn(envLang, envName, id);
        File dir = getVersionDir(envLang, envName, id);
        return startEnvJob(authCtx, active ? "install-jupyter" : "remove-jupyter", envLang, envName, new EnvUpdateResult(), true, (result, log) -> {
            AbstractEnvDesc desc = readVersionDesc(envLang, envName, id);
            desc.installJupyterSupport = active;
            // The flag is saved before the kernel spec is synced, so a failed sync leaves the desc
            // already changed.
            writeJSON(dir, DESC_FILE, desc);
            syncKernelSpec(envLang, envName, dir, desc, log);
            if (desc instanceof PythonEnvDesc) {
                // Python only: the installed packages are reported, and warnIfNoJupyterPackages
                // adds a warning based on them.
                result.installedPackages = pipFreeze(dir);
                warnIfNoJupyterPackages(desc, result.installedPackages, result);
            }
        });
    }

    /**
     * Creates the env of a plugin from the folder {@link #preparePluginImport} made. The plugin API asks
     * for no update of an existing env, no version and no image build (allowUpdate, versionId, rebuildImages).
     */
    public FutureResponse<EnvCreationResult> startImportEnv(AuthCtx authCtx, String owner, CodeEnvDeploymentMode deploymentMode, String envName, EnvLang envLang,
                                                            File descDir, File specDir, CodeEnvUpdateSettings updateSettings, String pluginId,
                                                            boolean allowUpdate, @Nullable String versionId, boolean rebuildImages) throws IOException, InterruptedException {
        // Once readPluginImport has made a creation spec, this is an ordinary creation, so an env
        // that already exists fails as a duplicate.
        AutomationNewEnvSpec spec = readPluginImport(envLang, envName, owner, deploymentMode, descDir, specDir);
        logger.info("Creating code env " + envName + " of plugin " + pluginId);
        return startCreateEnv(authCtx, spec);
    }

    /** Takes the plugin's current requirements into its env, then updates the env to them. */
    public FutureResponse<EnvUpdateResult> startUpdatePluginEnv(AuthCtx authCtx, EnvLang envLang, String envName, File pluginEnvFolder,
                                                                CodeEnvUpdateSettings updateSettings, String pluginId) throws IOException, InterruptedException {
        checkEnvExists(envLang, envName);
        // The plugin spec is copied into the current version on the calling thread, before the
        // job, so a failed update still leaves the new spec in place.
        copyPluginSpec(pluginEnvFolder, getVersionDir(envLang, envName, CURRENT_VERSION));
        // Plugin updates never rebuild images.
        return startUpdateEnvAccordingToSpec(authCtx, envLang, envName, updateSettings, "Update from plugin " + pluginId, false);
    }

    /**
     * Writes the definition of the version of the env the projects run (its "current" version, else its
     * newest) to the tree, for a package that runs it elsewhere.
     */
    public void exportEnvDefToFS(String projectKey, EnvLang envLang, String envName, ReadWriteFS fs) throws IOException {
        checkEnvExists(envLang, envName);
        List<String> versions = listVersionIds(envLang, envName);
        // An env with no version folder cannot be exported, e.g. a versioned env before its first
        // bundle.
        if (versions.isEmpty()) throw new IOException("Code env " + envName + " has no version");
        // 'current' wins when present; otherwise the last id in sorted order is used, e.g.
        // ['a1','b2'] gives 'b2'.
        String version = versions.contains(CURRENT_VERSION) ? CURRENT_VERSION : versions.get(versions.size() - 1);
        exportDefToFS(getVersionDir(envLang, envName, version), fs);
    }
}
