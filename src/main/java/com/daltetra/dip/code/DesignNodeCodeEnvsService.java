/*
 * Manages the code envs of a design node, each stored as a directory holding a JSON desc, spec
 * files and the built environment. Create, delete, update, image and Jupyter operations check
 * their input, write the desc and spec synchronously, and then hand the slow work to startEnvJob
 * as a lambda that gets the result and a log. Jobs re-read the desc from disk, so they use what
 * was last saved. The UI methods copy desc fields to the top level of a UI object and merge them
 * back when saving. Preset and plugin entry points reuse the same creation and update paths.
 */
package com.daltetra.dip.code;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.code.CodeEnvModel.AbstractDesignUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AutomationNewEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.DesignNewPythonEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignNewREnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.DesignUIREnv;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvDeletionResult;
import com.daltetra.dip.code.CodeEnvModel.EnvImageRebuildResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.code.DesignNodeCodeEnvPackagePresets.CodeEnvPackagePreset;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.CodeEnvLevelPrivilegeType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * The code envs of a design node: one environment each, in {@code code-envs/<lang>/<name>/}. A Python
 * env is a virtual environment of the machine's interpreter, filled by pip with its mandatory and
 * requested packages. R and conda envs need R or conda on the machine.
 */
@Service
public class DesignNodeCodeEnvsService extends CodeEnvUtilsBase {
    @Autowired private IPermissionsService permissionsService;

    /** The result of making (or updating) an env from a preset. */
    public static class CodeEnvFromPresetResult extends EnvUpdateResult {
        /**
         * Id of the preset used, as stored in its own case.
         */
        public String presetId;
        /**
         * True when the env was newly made, false when an existing env was updated.
         */
        public boolean created;
    }

    public List<CodeEnvListItem> listCodeEnvsWithKernelSpecNames_NT() throws IOException {
        List<CodeEnvListItem> ret = new ArrayList<>();
        for (EnvLang lang : EnvLang.values()) {
            // Desc files are read one env at a time, so a single unreadable desc makes the whole
            // listing fail with its IOException.
            for (String name : listEnvNames(lang)) {
                AbstractEnvDesc desc = readDesc(lang, name);
                CodeEnvListItem item = new CodeEnvListItem();
                item.envLang = lang;
                item.envName = name;
                item.deploymentMode = desc.deploymentMode;
                item.owner = desc.owner;
                // Only Python descs have an interpreter; R entries leave it null.
                item.pythonInterpreter = desc instanceof PythonEnvDesc pd ? pd.pythonInterpreter : null;
                item.kernelSpecNames = listKernelSpecNames(lang, name);
                ret.add(item);
            }
        }
        return ret;
    }

    AbstractEnvDesc readDesc(EnvLang envLang, String envName) throws IOException {
        // The desc type comes from descClass, so a Python env reads as a PythonEnvDesc and an R
        // env as an REnvDesc.
        return readJSON(getEnvDir(envLang, envName), DESC_FILE, descClass(envLang));
    }

    /** The env's desc, or null when there is no such env. */
    public AbstractEnvDesc getEnvDesc(EnvLang envLang, String envName) throws IOException {
        // A null name returns null without touching the disk.
        return envName != null && envExists(envLang, envName) ? readDesc(envLang, envName) : null;
    }

    /** The env as the API shows it, with its installed packages; takes the USE right on it. */
    public AbstractDesignUIEnv<?> getDesignUIEnv(AuthCtx authCtx, EnvLang envLang, String envName) throws Exception {
        // The privilege check comes first, so a caller without USE learns nothing about the env.
        permissionsService.checkCodeEnvPrivileges(authCtx, envLang, envName, CodeEnvLevelPrivilegeType.USE);
        // Every language other than PYTHON is read as an R env.
        AbstractDesignUIEnv<?> env = envLang == EnvLang.PYTHON ? getPythonEnvForUI(envName, true) : getREnvForUI(envName, true);
        File dir = getEnvDir(envLang, envName);
        // Only Python envs get the mandatory package list from pip and the installed list from pip
        // freeze in the env directory; R envs keep the values their copied fields gave.
        if (env.desc instanceof PythonEnvDesc pd) {
            env.mandatoryPackageList = CodeEnvPackageSystems.PIP.getMandatoryPackageList(pd);
            env.actualPackageList = pipFreeze(dir);
        }
        return env;
    }

    public DesignUIPythonEnv getPythonEnvForUI(String envName, boolean mustExist) throws IOException {
        DesignUIPythonEnv env = getUIEnv(EnvLang.PYTHON, envName, mustExist, DesignUIPythonEnv.class);
        // Only Python envs have a resources init script; it is read from the env path just set by
        // getUIEnv.
        if (env != null) env.resourcesInitScript = readSpecFile(new File(env.path), RESOURCES_INIT_FILE);
        return env;
    }

    public DesignUIREnv getREnvForUI(String envName, boolean mustExist) throws IOException {
        return getUIEnv(EnvLang.R, envName, mustExist, DesignUIREnv.class);
    }

    /** The desc with, at the top level, the copies of its fields that the UI env has. */
    @SuppressWarnings("unchecked")
    private <E extends AbstractDesignUIEnv<?>> E getUIEnv(EnvLang envLang, String envName, boolean mustExist, Class<E> clazz) throws IOException {
        if (!envExists(envLang, envName)) {
            // With mustExist false a missing env returns null instead of throwing
            // NotFoundException.
            if (mustExist) throw new NotFoundException("Code env does not exist: " + envLang + " " + envName);
            return null;
        }
        File dir = getEnvDir(envLang, envName);
        AbstractEnvDesc desc = readDesc(envLang, envName);
        // Copies the desc's fields into the UI class, and the desc object itself is also kept as
        // the nested desc.
        E env = copyFields(desc, clazz);
        ((AbstractDesignUIEnv<AbstractEnvDesc>) env).desc = desc;
        env.envLang = envLang;
        env.envName = envName;
        env.path = dir.getAbsolutePath();
        env.specPackageList = readSpecFile(dir, REQUIREMENTS_FILE);
        env.specCondaEnvironment = readSpecFile(dir, CONDA_SPEC_FILE);
        // Only the first kernel spec name is shown, or null when the env has none.
        env.kernelSpecName = listKernelSpecNames(envLang, envName).stream().findFirst().orElse(null);
        return env;
    }

    /** The fields that the UI env holds at its top level and the desc stores. */
    private static final List<String> UI_TOP_LEVEL_FIELDS = List.of("usableByAll", "permissions", "rebuildDependentCodeStudioTemplates",
            "allContainerConfs", "containerConfs", "allSparkKubernetesConfs", "sparkKubernetesConfs");

    /**
     * Stores the env: its desc with the top-level settings of the UI env; with writeSpec, its requested
     * packages, conda spec and resources script too. Packages are installed only by an update.
     */
    public void saveEnvForUI(AuthCtx authCtx, EnvLang envLang, String envName, AbstractDesignUIEnv<?> env, boolean writeSpec) throws IOException {
        // Saving never creates an env; it must already exist.
        checkEnvExists(envLang, envName);
        File dir = getEnvDir(envLang, envName);
        // The fields in UI_TOP_LEVEL_FIELDS come from the top level of the UI env, and all other
        // desc fields come from env.desc.
        writeJSON(dir, DESC_FILE, mergeFields(env, env.desc, UI_TOP_LEVEL_FIELDS));
        if (writeSpec) {
            // A null requirements list is stored as an empty file.
            writeSpecFile(dir, REQUIREMENTS_FILE, env.specPackageList == null ? "" : env.specPackageList);
            writeSpecFile(dir, CONDA_SPEC_FILE, env.specCondaEnvironment);
            if (env instanceof DesignUIPythonEnv pe) writeSpecFile(dir, RESOURCES_INIT_FILE, pe.resourcesInitScript);
        }
        logger.info("Saved code env " + envLang + " " + envName + " for " + authCtx);
    }

    // ---------------------------------------------------------------------

    public FutureResponse<EnvCreationResult> startCreatePythonEnv(AuthCtx authCtx, DesignNewPythonEnvSpec spec) throws IOException, InterruptedException {
        // The desc and spec are on disk before the job starts, so the env exists even if the build
        // in the job fails.
        File dir = writeNewPythonEnv(authCtx, spec);
        return startEnvJob(authCtx, "create", EnvLang.PYTHON, spec.envName, new EnvCreationResult(), true, (result, log) -> {
            result.path = dir.getAbsolutePath();
            // The desc is re-read inside the job, and true forces a fresh environment for a new
            // env.
            buildPythonEnv(dir, (PythonEnvDesc) readDesc(EnvLang.PYTHON, spec.envName), true, log, result);
        });
    }

    /** Checks the spec and stores the env's desc and spec: the env exists from then on. */
    private File writeNewPythonEnv(AuthCtx authCtx, DesignNewPythonEnvSpec spec) throws IOException {
        // Only validates and returns the directory; nothing has been written yet.
        File dir = prepareCreation(EnvLang.PYTHON, spec);
        PythonEnvDesc desc = new PythonEnvDesc();
        fillNewDesc(authCtx, desc, spec);
        // With no interpreter in the spec, the machine's default is used; failing both, creation
        // stops before any file is written.
        desc.pythonInterpreter = spec.pythonInterpreter != null ? spec.pythonInterpreter : availablePythonInterpretersService.getDefaultInterpreterOrNull();
        if (desc.pythonInterpreter == null) {
            throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INTERPRETER_NOT_INSTALLED, "No Python interpreter is installed on this machine");
        }
        // Resolving the binary here means a failure surfaces before the desc is written.
        availablePythonInterpretersService.getBinary(desc.pythonInterpreter);
        // The caller's spec is updated with the chosen interpreter so that its core package set is
        // worked out for that interpreter.
        spec.pythonInterpreter = desc.pythonInterpreter;
        spec.initializeCorePackageSetBasedOnInterpreter();
        desc.corePackagesSet = spec.corePackagesSet;
        writeJSON(dir, DESC_FILE, desc);
        writeSpecFile(dir, REQUIREMENTS_FILE, spec.specPackageList == null ? "" : spec.specPackageList);
        return dir;
    }

    public FutureResponse<EnvCreationResult> startCreateREnv(AuthCtx authCtx, DesignNewREnvSpec spec) throws IOException, InterruptedException {
        // R must be installed before anything is written.
        checkRInstalled();
        File dir = prepareCreation(EnvLang.R, spec);
        REnvDesc desc = new REnvDesc();
        fillNewDesc(authCtx, desc, spec);
        writeJSON(dir, DESC_FILE, desc);
        writeSpecFile(dir, REQUIREMENTS_FILE, spec.specPackageList == null ? "" : spec.specPackageList);
        return startEnvJob(authCtx, "create", EnvLang.R, spec.envName, new EnvCreationResult(), true, (result, log) -> {
            result.path = dir.getAbsolutePath();
            // The desc captured here is the one just written, not one read again from disk.
            buildREnv(dir, desc, log);
            syncKernelSpec(EnvLang.R, spec.envName, dir, desc, log);
        });
    }

    private File prepareCreation(EnvLang envLang, CodeEnvModel.AbstractNewEnvSpec spec) throws CodedIOException {
        checkEnvName(spec.envName);
        // An existing env of that language and name is refused, so creation never overwrites one.
        if (envExists(envLang, spec.envName)) {
            throw ErrorContext.iaef("Code env already exists: %s %s", envLang, spec.envName);
        }
        if (spec.conda) checkCondaInstalled();
        // A null mode means DESIGN_MANAGED; only design-managed, plugin-managed and internal envs
        // can be made here.
        CodeEnvDeploymentMode mode = spec.deploymentMode == null ? CodeEnvDeploymentMode.DESIGN_MANAGED : spec.deploymentMode;
        if (mode != CodeEnvDeploymentMode.DESIGN_MANAGED && mode != CodeEnvDeploymentMode.PLUGIN_MANAGED && mode != CodeEnvDeploymentMode.DSS_INTERNAL) {
            throw ErrorContext.iaef("Code envs of mode %s cannot be created on a design node", mode);
        }
        // Written back so that fillNewDesc copies the resolved mode into the desc.
        spec.deploymentMode = mode;
        return getEnvDir(envLang, spec.envName);
    }

    private static void fillNewDesc(AuthCtx authCtx, AbstractEnvDesc desc, CodeEnvModel.AbstractNewEnvSpec spec) {
        desc.deploymentMode = spec.deploymentMode;
        desc.conda = spec.conda;
        desc.installCorePackages = spec.installCorePackages;
        desc.installJupyterSupport = spec.installJupyterSupport;
        // Without an explicit owner, the creating user or identifier owns the env.
        desc.owner = spec.owner != null ? spec.owner : authCtx.getAssociatedDSSUserOrIdentifier();
        desc.usableByAll = spec.usableByAll;
        // Permissions are overwritten only when the spec gives some, so a new desc otherwise keeps
        // its own default.
        if (spec.permissions != null) desc.permissions = spec.permissions;
        // Creation time in milliseconds since the epoch.
        desc.creationTime = System.currentTimeMillis();
    }

    // ---------------------------------------------------------------------

    public FutureResponse<EnvDeletionResult> startEnvDelete(AuthCtx authCtx, EnvLang envLang, String envName) throws IOException, InterruptedException {
        // Existence is checked and the directory fixed when the call is made, before the job runs.
        checkEnvExists(envLang, envName);
        File dir = getEnvDir(envLang, envName);
        return startEnvJob(authCtx, "delete", envLang, envName, new EnvDeletionResult(), false, (result, log) -> {
            // The kernel spec is removed before the directory is deleted.
            removeKernelSpec(envLang, envName, null);
            FileUtils.deleteDirectory(dir);
            logger.info("Deleted code env " + envLang + " " + envName + " by " + authCtx);
        });
    }

    /**
     * Installs the env's packages as its spec says; forceRebuildEnv first remakes the environment. With
     * rebuildImages, an env that runs in containers also gets its image rebuilt, and a failure there is
     * a warning. The reason, when given, goes to the log.
     */
    public FutureResponse<EnvUpdateResult> startUpdateEnvAccordingToSpec(AuthCtx authCtx, EnvLang envLang, String envName, CodeEnvUpdateSettings settings,
                                                                      @Nullable String reason, boolean rebuildImages) throws IOException, InterruptedException {
        checkEnvExists(envLang, envName);
        File dir = getEnvDir(envLang, envName);
        return startEnvJob(authCtx, "update", envLang, envName, new EnvUpdateResult(), true, (result, log) -> {
            // The reason is logged first, so the log shows why the update ran.
            if (reason != null) appendLog(log, "Reason: " + reason);
            // Read inside the job, so settings saved after the call still apply.
            AbstractEnvDesc desc = readDesc(envLang, envName);
            if (desc instanceof PythonEnvDesc pd) {
                buildPythonEnv(dir, pd, settings.forceRebuildEnv, log, result);
            } else {
                // Any desc that is not Python is handled as an R env; R envs get their kernel spec
                // synced here after the build.
                buildREnv(dir, (REnvDesc) desc, log);
                syncKernelSpec(envLang, envName, dir, desc, log);
            }
            // Images are rebuilt only on request, and only for envs that run in all containers or
            // in listed ones.
            if (rebuildImages && (desc.allContainerConfs || !desc.containerConfs.isEmpty())) {
                try {
                    buildImage(getContainerRuntimeOrFail(envName), envLang, envName, dir, desc, log);
                } catch (IOException e) {
                    // An IOException from finding the runtime or building the image becomes a
                    // warning, and the package update still counts as done.
                    result.messages.withWarning(CodeEnvCodes.ERR_CODEENV_CONTAINER_IMAGE_FAILED, e.getMessage());
                }
            }
        });
    }

    /** Fails at once when no container runtime is configured. */
    public FutureResponse<EnvImageRebuildResult> startRebuildImage(AuthCtx authCtx, EnvLang envLang, String envName) throws IOException, InterruptedException {
        checkEnvExists(envLang, envName);
        // Resolved outside the job, so a missing runtime fails the call itself rather than the
        // job.
        File docker = getContainerRuntimeOrFail(envName);
        File dir = getEnvDir(envLang, envName);
        return startEnvJob(authCtx, "build-image", envLang, envName, new EnvImageRebuildResult(), true,
                (result, log) -> result.images.add(buildImage(docker, envLang, envName, dir, readDesc(envLang, envName), log)));
    }

    public FutureResponse<EnvUpdateResult> startInstallJupyterSupport(AuthCtx authCtx, EnvLang envLang, String envName) throws IOException, InterruptedException {
        return startSetJupyterSupport(authCtx, envLang, envName, true);
    }

    public FutureResponse<EnvUpdateResult> startRemoveJupyterSupport(AuthCtx authCtx, EnvLang envLang, String envName) throws IOException, InterruptedException {
        return startSetJupyterSupport(authCtx, envLang, envName, false);
    }

    /** Sets the desc's flag and adds or removes the kernel spec; the kernel's packages come with the next update. */
    private FutureResponse<EnvUpdateResult> startSetJupyterSupport(AuthCtx authCtx, EnvLang envLang, String envName, boolean active) throws IOException, InterruptedException {
        checkEnvExists(envLang, envName);
        File dir = getEnvDir(envLang, envName);
        return startEnvJob(authCtx, active ? "install-jupyter" : "remove-jupyter", envLang, envName, new EnvUpdateResult(), true, (result, log) -> {
            AbstractEnvDesc desc = readDesc(envLang, envName);
            // The flag is saved before the kernel spec is synced, so the sync sees the new value.
            desc.installJupyterSupport = active;
            writeJSON(dir, DESC_FILE, desc);
            syncKernelSpec(envLang, envName, dir, desc, log);
            if (desc instanceof PythonEnvDesc) {
                // For Python envs, the packages now installed are reported so that missing Jupyter
                // packages can be warned about.
                result.installedPackages = pipFreeze(dir);
                warnIfNoJupyterPackages(desc, result.installedPackages, result);
            }
        });
    }

    // ---------------------------------------------------------------------

    /**
     * Makes the Python env {@code <prefix or "preset">_<preset id>} with the preset's packages; when it
     * exists and allowUpdate is set, its requested packages become the preset's and it is updated.
     */
    public FutureResponse<CodeEnvFromPresetResult> handlePythonCodeEnvFromPreset(AuthCtx authCtx, DesignNewPythonEnvSpec spec, String presetId, boolean allowUpdate,
                                                                             @Nullable StandardPythonInterpreter interpreter, @Nullable String prefix) throws IOException, InterruptedException {
        // The interpreter only chooses which presets exist; an existing env keeps the interpreter
        // in its own desc.
        StandardPythonInterpreter interp = interpreter != null ? interpreter : availablePythonInterpretersService.getDefaultInterpreterOrNull();
        if (interp == null) {
            throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INTERPRETER_NOT_INSTALLED, "No Python interpreter is installed on this machine");
        }
        CodeEnvPackagePreset preset = DesignNodeCodeEnvPackagePresets.getForPython(interp, presetId);
        // For example, a null prefix and preset MACHINE_LEARNING give preset_machine_learning.
        String envName = (prefix == null || prefix.isBlank() ? "preset" : prefix) + "_" + preset.getId().toLowerCase();
        boolean exists = envExists(EnvLang.PYTHON, envName);
        // An existing env is touched only when allowUpdate is set.
        if (exists && !allowUpdate) throw ErrorContext.iaef("Code env already exists: %s", envName);
        File dir = getEnvDir(EnvLang.PYTHON, envName);
        if (exists) {
            // For an existing env only the requested packages are replaced; its desc stays as it
            // was.
            writeSpecFile(dir, REQUIREMENTS_FILE, preset.getRequirementsString());
        } else {
            // Fills the caller's spec, which is changed in place, before it goes through the
            // normal creation checks.
            spec.envName = envName;
            spec.pythonInterpreter = interp;
            spec.installCorePackages = true;
            spec.specPackageList = preset.getRequirementsString();
            writeNewPythonEnv(authCtx, spec);
        }
        CodeEnvFromPresetResult res = new CodeEnvFromPresetResult();
        res.presetId = preset.getId();
        res.created = !exists;
        // New envs are built from scratch, while existing ones are updated in place without
        // forcing a rebuild.
        return startEnvJob(authCtx, exists ? "update" : "create", EnvLang.PYTHON, envName, res, true,
                (result, log) -> buildPythonEnv(dir, (PythonEnvDesc) readDesc(EnvLang.PYTHON, envName), !exists, log, result));
    }

    /**
     * Creates the env of a plugin from the folder {@link #preparePluginImport} made. The plugin API asks
     * for no update of an existing env, no version and no image build (allowUpdate, versionId, rebuildImages).
     */
    public FutureResponse<EnvCreationResult> startImportEnv(AuthCtx authCtx, String owner, CodeEnvDeploymentMode deploymentMode, String envName, EnvLang envLang,
                                                            File descDir, File specDir, CodeEnvUpdateSettings updateSettings, String pluginId,
                                                            boolean allowUpdate, @Nullable String versionId, boolean rebuildImages) throws IOException, InterruptedException {
        // Turns the plugin folder into a creation spec, which is a DesignNewPythonEnvSpec and so
        // can go straight to startCreatePythonEnv.
        AutomationNewEnvSpec spec = readPluginImport(envLang, envName, owner, deploymentMode, descDir, specDir);
        logger.info("Creating code env " + envName + " of plugin " + pluginId);
        // R envs go through a JSON round trip into DesignNewREnvSpec, so fields with matching
        // names carry over.
        return spec.envLang == EnvLang.PYTHON ? startCreatePythonEnv(authCtx, spec) : startCreateREnv(authCtx, JSON.parse(JSON.json(spec), DesignNewREnvSpec.class));
    }

    /** Takes the plugin's current requirements into its env, then updates the env to them. */
    public FutureResponse<EnvUpdateResult> startUpdatePluginEnv(AuthCtx authCtx, EnvLang envLang, String envName, File pluginEnvFolder,
                                                                CodeEnvUpdateSettings updateSettings, String pluginId) throws IOException, InterruptedException {
        checkEnvExists(envLang, envName);
        // The plugin's spec is copied in before the update starts, so the update job installs the
        // plugin's current requirements.
        copyPluginSpec(pluginEnvFolder, getEnvDir(envLang, envName));
        // Image rebuild is not asked for, and the plugin id ends up in the log as the reason.
        return startUpdateEnvAccordingToSpec(authCtx, envLang, envName, updateSettings, "Update from plugin " + pluginId, false);
    }

    /** Writes the definition of the env (desc.json, spec/) to the tree, for a package that runs it elsewhere. */
    public void exportEnvDefToFS(EnvLang envLang, String envName, ReadWriteFS fs) throws IOException {
        // Only an existing env can be exported.
        checkEnvExists(envLang, envName);
        exportDefToFS(getEnvDir(envLang, envName), fs);
    }
}
