/*
 * Holds the data shapes of code environments as plain public-field classes that are serialized to
 * and from JSON. AbstractEnvDesc and its language subclasses are what is stored per env or per
 * version. The DesignUI and AutomationUI classes carry the same settings to and from the screens,
 * and the automation ones split them between an env root and its versions. The NewEnvSpec classes
 * describe a creation request, and the Result classes describe what a job returned. The only logic
 * is EnvLang's folder mapping and the interpreter-based default of the core package set.
 */
package com.daltetra.dip.code;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.google.gson.JsonObject;

/**
 * The code environments: their stored descs, what the API shows and takes, and the results of the
 * jobs on them.
 */
public class CodeEnvModel {
    /**
     * This enum names the language in refs, UI objects and results. It is separate from
     * CodeEnvLanguages, which drives the Jupyter kernels.
     */
    public enum EnvLang {
        PYTHON, R;

        /** The folder of a plugin's env definition: {@code code-env/<folder name>}. */
        public String getFolderName() {
            // For example, a plugin's R env definition is under code-env/R and its Python one
            // under code-env/python.
            return this == PYTHON ? "python" : "R";
        }
    }

    public enum CodeEnvDeploymentMode {
        DESIGN_MANAGED, DESIGN_NON_MANAGED, PLUGIN_MANAGED, PLUGIN_NON_MANAGED,
        AUTOMATION_SINGLE, AUTOMATION_VERSIONED, AUTOMATION_NON_MANAGED_PATH, EXTERNAL_CONDA_NAMED, DSS_INTERNAL,
        BUSINESS_APP_MANAGED, BUSINESS_APP_NON_MANAGED
    }

    /** A grant on a code env: USE, UPDATE (implies USE), MANAGE_USERS (implies both). */
    public static class CodeEnvPermissionItem {
        public String user;
        public String group;
        /**
         * The three flags are stored independently; the implications in the type comment are not
         * enforced by this class.
         */
        public boolean use;
        public boolean update;
        public boolean manageUsers;
    }

    /** Who owns the env and who may use it; what {@code desc.json} at the root of every env holds. */
    public static class CodeEnvSecurityDef {
        public String owner;
        public boolean usableByAll;
        /**
         * The list starts empty, so a freshly built object has a list to add grants to.
         */
        public List<CodeEnvPermissionItem> permissions = new ArrayList<>();
    }

    /**
     * Settings shared by the Python and R descs. Because it extends the security def, one desc
     * file holds both the owner and grants and the build settings.
     */
    public static class AbstractEnvDesc extends CodeEnvSecurityDef {
        public CodeEnvDeploymentMode deploymentMode;
        public boolean conda;
        public String externalCondaEnvName;
        public boolean installCorePackages;
        public boolean installJupyterSupport;
        /**
         * A JsonObject lets settings of any shape pass through without a typed class.
         */
        public JsonObject envSettings = new JsonObject();
        /**
         * The all flag and the list are two separate fields, so a desc can carry both. The same
         * pattern repeats for the Spark Kubernetes configs.
         */
        public boolean allContainerConfs;
        public List<String> containerConfs = new ArrayList<>();
        public boolean allSparkKubernetesConfs;
        public List<String> sparkKubernetesConfs = new ArrayList<>();
        public String rebuildDependentCodeStudioTemplates;
        public String containerCacheBustingLocation;
        /**
         * The five dockerfile fields repeat in the design and automation UI classes, so a new
         * build step has to be added to each of them.
         */
        public String dockerfileAtStart;
        public String dockerfileBeforePackages;
        public String dockerfileAfterCondaPackages;
        public String dockerfileAfterPackages;
        public String dockerfileAtEnd;
        public long creationTime;
    }

    public static class PythonEnvDesc extends AbstractEnvDesc {
        /** The pandas line of the core packages. */
        public enum CorePythonPackagesSet { PANDAS13, PANDAS22 }

        /**
         * The enum ordinal of this value is compared with PYTHON39 to pick the package set, so the
         * order of the StandardPythonInterpreter constants matters.
         */
        public StandardPythonInterpreter pythonInterpreter;
        public boolean useReferenceSpec;
        public CorePythonPackagesSet corePackagesSet;
        public String yarnPythonBin;
        public String dockerImageResources;
        public boolean updateResourcesApiNode;
        public List<String> predefinedContainerHooks = new ArrayList<>();
    }

    public static class REnvDesc extends AbstractEnvDesc {
        public String yarnRBin;
    }

    /** What the design node shows of an env, and takes back on update. */
    public static class AbstractDesignUIEnv<T extends AbstractEnvDesc> {
        public EnvLang envLang;
        public String envName;
        public String path;
        public T desc;
        /**
         * usableByAll, permissions and the container and dockerfile fields repeat fields of the
         * desc at the top level of the UI object.
         */
        public boolean usableByAll;
        public List<CodeEnvPermissionItem> permissions = new ArrayList<>();
        public String externalCondaEnvName;
        public String specPackageList;
        public String specCondaEnvironment;
        public String mandatoryPackageList;
        public String actualPackageList;
        public String kernelSpecName;
        public String rebuildDependentCodeStudioTemplates;
        public boolean allContainerConfs;
        public List<String> containerConfs = new ArrayList<>();
        public boolean allSparkKubernetesConfs;
        public List<String> sparkKubernetesConfs = new ArrayList<>();
        public String containerCacheBustingLocation;
        public String dockerfileAtStart;
        public String dockerfileBeforePackages;
        public String dockerfileAfterCondaPackages;
        public String dockerfileAfterPackages;
        public String dockerfileAtEnd;
    }

    /**
     * Adds the Python-only fields; the R variant adds none.
     */
    public static class DesignUIPythonEnv extends AbstractDesignUIEnv<PythonEnvDesc> {
        public String resourcesInitScript;
        public List<String> predefinedContainerHooks = new ArrayList<>();
    }

    public static class DesignUIREnv extends AbstractDesignUIEnv<REnvDesc> {
    }

    /** The root of an env on an automation node; its versions live under {@code versions/<id>/}. */
    public static class AutomationEnvRootDef extends CodeEnvSecurityDef {
        public EnvLang envLang;
        public String envName;
        public CodeEnvDeploymentMode deploymentMode;
        public JsonObject envSettings = new JsonObject();
        public boolean allContainerConfs;
        public List<String> containerConfs = new ArrayList<>();
        public boolean allSparkKubernetesConfs;
        public List<String> sparkKubernetesConfs = new ArrayList<>();
        public String rebuildDependentCodeStudioTemplates;
    }

    /**
     * One version of an automation env, with its own folder path, desc and package lists; the
     * shared settings stay on the root.
     */
    public static class AbstractAutomationUIEnvVersion<T extends AbstractEnvDesc> {
        public String versionId;
        public String path;
        public T desc;
        public String specPackageList;
        public String specCondaEnvironment;
        public String actualPackageList;
        public String containerCacheBustingLocation;
        public String dockerfileAtStart;
        public String dockerfileBeforePackages;
        public String dockerfileAfterCondaPackages;
        public String dockerfileAfterPackages;
        public String dockerfileAtEnd;
    }

    public static class AutomationUIPythonEnvVersion extends AbstractAutomationUIEnvVersion<PythonEnvDesc> {
        public String resourcesInitScript;
        public List<String> predefinedContainerHooks = new ArrayList<>();
    }

    public static class AutomationUIREnvVersion extends AbstractAutomationUIEnvVersion<REnvDesc> {
    }

    /**
     * T is the version shape, and currentVersion, noVersion and the versions list all use it.
     */
    public static class AutomationUIEnv<T extends AbstractAutomationUIEnvVersion<?>> {
        public EnvLang envLang;
        public String envName;
        public CodeEnvDeploymentMode deploymentMode;
        public String owner;
        public boolean usableByAll;
        public List<CodeEnvPermissionItem> permissions = new ArrayList<>();
        public JsonObject envSettings = new JsonObject();
        public boolean allContainerConfs;
        public List<String> containerConfs = new ArrayList<>();
        public boolean allSparkKubernetesConfs;
        public List<String> sparkKubernetesConfs = new ArrayList<>();
        public String rebuildDependentCodeStudioTemplates;
        public T currentVersion;
        public T noVersion;
        public List<T> versions = new ArrayList<>();
    }

    public static class AutomationUIPythonEnv extends AutomationUIEnv<AutomationUIPythonEnvVersion> {
    }

    public static class AutomationUIREnv extends AutomationUIEnv<AutomationUIREnvVersion> {
    }

    /** What a new env is made from; the language and name come from the path. */
    public static class AbstractNewEnvSpec {
        public String envName;
        public CodeEnvDeploymentMode deploymentMode;
        public boolean conda;
        public boolean installCorePackages;
        public boolean installJupyterSupport;
        public String specPackageList;
        public String owner;
        public boolean usableByAll;
        public List<CodeEnvPermissionItem> permissions = new ArrayList<>();
    }

    public static class DesignNewPythonEnvSpec extends AbstractNewEnvSpec {
        public StandardPythonInterpreter pythonInterpreter;
        public PythonEnvDesc.CorePythonPackagesSet corePackagesSet;

        /** Picks the core package set that fits the interpreter when none was asked for. */
        public void initializeCorePackageSetBasedOnInterpreter() {
            if (corePackagesSet == null) {
                // Interpreters ordered before PYTHON39 get PANDAS13. PYTHON39, later interpreters
                // and a null interpreter get PANDAS22. A set that was already given is never
                // overwritten.
                corePackagesSet = pythonInterpreter != null && pythonInterpreter.ordinal() < StandardPythonInterpreter.PYTHON39.ordinal()
                        ? PythonEnvDesc.CorePythonPackagesSet.PANDAS13 : PythonEnvDesc.CorePythonPackagesSet.PANDAS22;
            }
        }
    }

    public static class DesignNewREnvSpec extends AbstractNewEnvSpec {
    }

    /**
     * One request shape serves both languages, with envLang telling which one; the Python fields
     * are inherited either way.
     */
    public static class AutomationNewEnvSpec extends DesignNewPythonEnvSpec {
        public EnvLang envLang;
    }

    public static class CodeEnvListItem {
        public EnvLang envLang;
        public String envName;
        public CodeEnvDeploymentMode deploymentMode;
        public String owner;
        public StandardPythonInterpreter pythonInterpreter;
        public List<String> kernelSpecNames = new ArrayList<>();
    }

    public static class CodeEnvUpdateSettings {
        public boolean forceRebuildEnv;
        public String versionToUpdate;
    }

    /** What a job on an env did: its messages and the log it wrote. */
    public static class EnvOperationResult {
        public EnvLang envLang;
        public String envName;
        public String logName;
        public InfoMessages messages = new InfoMessages();
    }

    public static class EnvCreationResult extends EnvOperationResult {
        public String path;
    }

    public static class EnvDeletionResult extends EnvOperationResult {
    }

    public static class EnvUpdateResult extends EnvOperationResult {
        public String installedPackages;
    }

    public static class EnvImageRebuildResult extends EnvOperationResult {
        public List<String> images = new ArrayList<>();
    }

    /**
     * getNamedBundleLink builds this from a bundle link. envVersion is the folder id under
     * versions/ of the env.
     */
    public static class EnvVersionRef {
        public EnvLang envLang;
        public String envName;
        public String envVersion;
    }

    public static class UsedCodeEnvRef {
        public EnvLang envLang;
        public String envName;

        /**
         * With no no-arg constructor, this class is built in code with both fields set.
         */
        public UsedCodeEnvRef(EnvLang envLang, String envName) {
            this.envLang = envLang;
            this.envName = envName;
        }
    }

    /** A config object that names a code env. */
    public static class CodeEnvUsage {
        /**
         * Points from one object of a project to the env it names, by language and name but with
         * no version.
         */
        public EnvLang envLang;
        public String envName;
        public String projectKey;
        public String objectType;
        public String objectId;
    }

    public static class EnvLogItem {
        public String name;
        public long totalSize;
        public long lastModified;
    }
}
