/*
 * Manages code envs on disk and runs the work on them. Static helpers resolve and validate env
 * folders, read and write desc.json and spec/ files, and list envs by the presence of desc.json;
 * instance methods list and open logs and start background jobs through the FutureService. Jobs on
 * one env run one after another under a per-env lock and write a timestamped log. Inside a job,
 * buildPythonEnv chains venv creation, pip install of mandatory plus requested packages, freeze
 * and the Jupyter kernel spec, while buildREnv and buildImage use Rscript and the configured
 * container runtime. Plugin import helpers pass an env definition through a temporary folder.
 */
package com.daltetra.dip.code;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AutomationNewEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvSecurityDef;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvLogItem;
import com.daltetra.dip.code.CodeEnvModel.EnvOperationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;

/**
 * What the design and automation nodes share about code envs: where they live
 * ({@code code-envs/<lang>/<name>/} under the data directory, with {@code desc.json}, {@code spec/}
 * and {@code logs/}), Python virtual environments made with the machine's interpreter and filled by
 * pip, Jupyter kernel specs, logs, and the background jobs that do the work.
 */
public abstract class CodeEnvUtilsBase {
    static DKULogger logger = DKULogger.getLogger("dku.code.envs");

    public static final String DESC_FILE = "desc.json";
    public static final String REQUIREMENTS_FILE = "requirements.txt";
    public static final String CONDA_SPEC_FILE = "environment.spec";
    public static final String RESOURCES_INIT_FILE = "resources_init.py";

    /**
     * Names are 1 to 100 characters with no slash and cannot start with a dot, so a validated name
     * always maps to one folder directly under the language's root; "ml-2.0" passes, while ".."
     * and "a/b" fail.
     */
    private static final Pattern ENV_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]{0,99}");
    /**
     * Log names use the same character set and must end in ".log"; getLogFile also refuses a
     * leading dot.
     */
    private static final Pattern LOG_NAME = Pattern.compile("[A-Za-z0-9_.-]+\\.log");
    /**
     * Holds one lock object per "LANG.name" key, created on first use; this class never removes
     * entries, so each lock lasts for the life of the process.
     */
    private static final Map<String, Object> envLocks = new ConcurrentHashMap<>();

    @Autowired protected FutureService futureService;
    @Autowired protected AvailablePythonInterpretersService availablePythonInterpretersService;

    /** Letters, digits, dots, dashes and underscores, starting with a letter or digit. */
    public static void checkEnvName(String envName) {
        if (envName == null || !ENV_NAME.matcher(envName).matches()) {
            throw new IllegalArgumentException("Invalid code env name: " + envName);
        }
    }

    public static File getEnvsRoot(EnvLang envLang) {
        // For example PYTHON resolves to code-envs/python.
        return ApplicationConfigurator.getFile("code-envs", envLang.name().toLowerCase());
    }

    public static File getEnvDir(EnvLang envLang, String envName) {
        // Validating here makes every path builder below throw on a name that is not a single
        // plain folder name.
        checkEnvName(envName);
        return new File(getEnvsRoot(envLang), envName);
    }

    public static boolean envExists(EnvLang envLang, String envName) {
        // A folder without a regular desc.json file does not count as an env.
        return new File(getEnvDir(envLang, envName), DESC_FILE).isFile();
    }

    public static void checkEnvExists(EnvLang envLang, String envName) {
        if (!envExists(envLang, envName)) {
            throw new NotFoundException("Code env does not exist: " + envLang + " " + envName);
        }
    }

    /** Owner and grants of the env; null when it does not exist. */
    public static CodeEnvSecurityDef getSecurityDefOrNull(EnvLang envLang, String envName) throws IOException {
        if (!envExists(envLang, envName)) return null;
        // Parses the env's own desc.json as a CodeEnvSecurityDef, so owner and grants are stored
        // in the same file as the env desc.
        return readJSON(getEnvDir(envLang, envName), DESC_FILE, CodeEnvSecurityDef.class);
    }

    /** The names of the envs of every language. */
    public static Set<String> getEnvNamesSet() {
        // The TreeSet both sorts and merges, so a name used by both a Python and an R env appears
        // once.
        Set<String> ret = new TreeSet<>();
        for (EnvLang lang : EnvLang.values()) ret.addAll(listEnvNames(lang));
        return ret;
    }

    protected static List<String> listEnvNames(EnvLang envLang) {
        // Only folders with a desc.json and a valid name count, matching envExists; listFiles
        // gives null when the root does not exist yet, which yields an empty list.
        File[] dirs = getEnvsRoot(envLang).listFiles(f -> new File(f, DESC_FILE).isFile() && ENV_NAME.matcher(f.getName()).matches());
        List<String> ret = new ArrayList<>();
        if (dirs != null) Arrays.stream(dirs).map(File::getName).sorted().forEach(ret::add);
        return ret;
    }

    protected static Class<? extends AbstractEnvDesc> descClass(EnvLang envLang) {
        // Every language other than PYTHON maps to REnvDesc.
        return envLang == EnvLang.PYTHON ? PythonEnvDesc.class : REnvDesc.class;
    }

    protected static <T> T readJSON(File dir, String name, Class<T> clazz) throws IOException {
        return JSON.parseFile(new File(dir, name), clazz);
    }

    protected static void writeJSON(File dir, String name, Object o) throws IOException {
        File f = new File(dir, name);
        DKUFileUtils.mkdirsParent(f);
        Files.writeString(f.toPath(), JSON.pretty(o));
    }

    /** A new object of the class, with the values of the fields of the same name in the source. */
    protected static <T> T copyFields(Object from, Class<T> clazz) {
        // Copies by round-tripping through JSON, so field names decide what is carried over.
        return JSON.parse(JSON.toJsonObject(from), clazz);
    }

    /** The target with the values of the named fields of the source. */
    @SuppressWarnings("unchecked")
    protected static <T> T mergeFields(Object from, T into, List<String> fields) {
        JsonObject src = JSON.toJsonObject(from), dst = JSON.toJsonObject(into);
        for (String f : fields) {
            // A field absent from the source is removed from the target's JSON rather than kept;
            // for example, merging ["owner"] from an object with no owner also drops the target's
            // owner value.
            if (src.has(f)) dst.add(f, src.get(f)); else dst.remove(f);
        }
        // Builds a new object of the target's runtime class from the merged JSON.
        return (T) JSON.parse(dst, into.getClass());
    }

    /** The content of a file of the env's {@code spec/} folder; null when absent. */
    protected static String readSpecFile(File dir, String name) throws IOException {
        File f = new File(new File(dir, "spec"), name);
        return f.isFile() ? Files.readString(f.toPath()) : null;
    }

    protected static void writeSpecFile(File dir, String name, String content) throws IOException {
        File f = new File(new File(dir, "spec"), name);
        // Null content deletes the file, which is how a spec file is removed; an empty string
        // writes an empty file.
        if (content == null) {
            Files.deleteIfExists(f.toPath());
        } else {
            DKUFileUtils.mkdirsParent(f);
            Files.writeString(f.toPath(), content);
        }
    }

    // ---------------------------------------------------------------------
    // Logs

    public List<EnvLogItem> listLogs(EnvLang envLang, String envName) {
        checkEnvExists(envLang, envName);
        // listFiles gives null when the logs folder does not exist yet, and that gives an empty
        // list.
        File[] files = new File(getEnvDir(envLang, envName), "logs").listFiles(File::isFile);
        List<EnvLogItem> ret = new ArrayList<>();
        if (files == null) return ret;
        // Sorting by name also orders one action's logs by time, since job log names embed a
        // yyyyMMdd-HHmmss-SSS timestamp.
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File f : files) {
            EnvLogItem item = new EnvLogItem();
            item.name = f.getName();
            item.totalSize = f.length();
            item.lastModified = f.lastModified();
            ret.add(item);
        }
        return ret;
    }

    /** The log file; null when the env has no such log. */
    public File getLogFile(EnvLang envLang, String envName, String logName) {
        checkEnvExists(envLang, envName);
        // The pattern allows no slash and a leading dot is refused, so the name always denotes a
        // file directly inside the env's logs folder.
        if (!LOG_NAME.matcher(logName).matches() || logName.startsWith(".")) {
            throw new IllegalArgumentException("Invalid log name: " + logName);
        }
        File f = new File(new File(getEnvDir(envLang, envName), "logs"), logName);
        // A valid name that is not a file gives null, whereas an invalid one throws.
        return f.isFile() ? f : null;
    }

    protected static void appendLog(File log, String line) throws IOException {
        // A null log makes this a no-op, so jobs started without a log run the same code.
        if (log == null) return;
        DKUFileUtils.mkdirsParent(log);
        // CREATE with APPEND creates the file on the first line and appends afterwards, so one log
        // collects the whole job.
        Files.writeString(log.toPath(), line + "\n", StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    // ---------------------------------------------------------------------
    // Jobs

    /** The work of a job on an env, logging to {@code log} (null for a job that keeps no log). */
    protected interface EnvJob<T extends EnvOperationResult> {
        void run(T result, File log) throws Exception;
    }

    /**
     * Starts the job in the background; one job at a time runs on an env. A failure does not fail the
     * future: it ends as a fatal message of the result, and in the log.
     */
    protected <T extends EnvOperationResult> FutureResponse<T> startEnvJob(AuthCtx authCtx, String action, EnvLang envLang, String envName,
                                                                          T result, boolean withLog, EnvJob<T> job) throws InterruptedException {
        // getEnvDir runs on the calling thread, so an invalid name throws before any job is
        // queued.
        File envDir = getEnvDir(envLang, envName);
        // These are set before the job runs, so the result names the env even when the job fails.
        result.envLang = envLang;
        result.envName = envName;
        return futureService.runFuture(new SimpleFutureThread<T>(authCtx) {
            @Override
            protected T compute() throws Exception {
                File log = null;
                if (withLog) {
                    // The name is the action followed by a millisecond timestamp, which LOG_NAME
                    // accepts as long as the action uses only its characters. It is chosen before
                    // the lock is taken, so it records when the job was requested.
                    result.logName = action + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".log";
                    log = new File(new File(envDir, "logs"), result.logName);
                }
                // The lock is taken inside the background thread, so a second job on the same env
                // waits there and not in the caller; jobs on other envs or languages run in
                // parallel.
                synchronized (envLocks.computeIfAbsent(envLang + "." + envName, k -> new Object())) {
                    try {
                        appendLog(log, "[" + new Date() + "] " + action + " " + envLang + " " + envName + " by " + authCtx);
                        job.run(result, log);
                        appendLog(log, "[" + new Date() + "] done");
                    } catch (Exception e) {
                        logger.warn("Code env job " + action + " failed on " + envName, e);
                        appendLog(log, "[" + new Date() + "] failed: " + e.getMessage());
                        // A CodedIOException keeps its own code and any other exception gets the
                        // action's generic code from failureCode; in both cases the future
                        // completes normally with the result.
                        result.messages.withFatal(e instanceof CodedIOException ce ? ce.getCode() : failureCode(action), action + " failed: " + e.getMessage());
                    }
                }
                return result;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload payload = FuturePayload.newSimple(action, action + " code env " + envName);
                payload.targets.add(new FuturePayload.FuturePayloadTarget(null, envName, envName, "CODE_ENV"));
                return payload;
            }
        }, 0, null);
    }

    private static CodeEnvCodes failureCode(String action) {
        // Any action other than create, delete and build-image counts as an update.
        switch (action) {
        case "create": return CodeEnvCodes.ERR_CODEENV_CREATION_FAILED;
        case "delete": return CodeEnvCodes.ERR_CODEENV_DELETION_FAILED;
        case "build-image": return CodeEnvCodes.ERR_CODEENV_CONTAINER_IMAGE_FAILED;
        default: return CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED;
        }
    }

    /** Runs the command in the folder, its output appended to the log; fails on a non-zero exit. */
    public static void runProcess(List<String> command, File dir, File log) throws IOException, InterruptedException {
        appendLog(log, "$ " + String.join(" ", command));
        // stderr is merged into stdout so the log shows both in order. Without a log the output is
        // discarded, so the child never blocks on an unread pipe.
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        if (dir != null) pb.directory(dir);
        if (log != null) {
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        } else {
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        Process p = pb.start();
        // waitFor blocks the job thread until the command ends, with no timeout.
        int rc = p.waitFor();
        if (rc != 0) {
            throw new IOException("Command " + String.join(" ", command) + " exited with code " + rc);
        }
    }

    /** Whether a program of that name is on the PATH. */
    public static File findOnPath(String binary) {
        // Returns the first executable regular file of that name in PATH order, or null when PATH
        // is unset or holds no match.
        String path = System.getenv("PATH");
        if (path == null) return null;
        for (String dir : path.split(File.pathSeparator)) {
            File f = new File(dir, binary);
            if (f.isFile() && f.canExecute()) return f;
        }
        return null;
    }

    protected static void checkRInstalled() throws CodedIOException {
        // Both binaries are needed: Rscript runs package installs, and R starts the kernel that
        // writeKernelSpec sets up.
        if (findOnPath("R") == null || findOnPath("Rscript") == null) {
            throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INTERPRETER_NOT_INSTALLED, "R is not installed on this machine: no R or Rscript on the PATH");
        }
    }

    protected static void checkCondaInstalled() throws CodedIOException {
        if (findOnPath("conda") == null) {
            throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INTERPRETER_NOT_INSTALLED, "Conda is not installed on this machine: no conda on the PATH");
        }
    }

    // ---------------------------------------------------------------------
    // Python virtual environments

    public static File getVenvPython(File dir) {
        return new File(new File(dir, "bin"), "python");
    }

    /** Makes the virtual environment in the folder, first removing a previous one (and only it). */
    protected static void createVenv(File python, File dir, File log) throws IOException, InterruptedException {
        // Deleting only the venv's own entries leaves desc.json, spec/, logs/ and R.lib in the
        // same folder untouched.
        for (String part : new String[] {"bin", "lib", "lib64", "include", "share", "pyvenv.cfg"}) {
            FileUtils.deleteQuietly(new File(dir, part));
        }
        // The env folder itself is the venv target, so bin/python lands at the path getVenvPython
        // expects.
        runProcess(List.of(python.getAbsolutePath(), "-m", "venv", dir.getAbsolutePath()), dir, log);
    }

    /**
     * Installs the mandatory packages of the desc and the requested ones. Nothing requested installs
     * nothing, with {@code --no-index} so that no package index is reached. Answers pip's freeze.
     */
    protected static String installPythonPackages(File dir, PythonEnvDesc desc, String requested, File log) throws IOException, InterruptedException {
        File python = getVenvPython(dir);
        // Packages install only into an existing venv; the caller must create it first, as
        // buildPythonEnv does.
        if (!python.canExecute()) throw new IOException("The env has no virtual environment at " + dir);
        // Mandatory packages come first, then the requested text as is; for example the PANDAS22
        // core set plus a requested "scikit-learn" gives six lines.
        String requirements = CodeEnvPackageSystems.PIP.getMandatoryPackageList(desc) + (requested == null ? "" : requested);
        // The combined list is kept in spec/requirements-full.txt, apart from the user's
        // requirements.txt, which this method never rewrites.
        File reqFile = new File(new File(dir, "spec"), "requirements-full.txt");
        DKUFileUtils.mkdirsParent(reqFile);
        Files.writeString(reqFile.toPath(), requirements);
        List<String> command = new ArrayList<>(List.of(python.getAbsolutePath(), "-m", "pip", "install", "--disable-pip-version-check"));
        // Comment and blank lines count as empty, so a list holding only "# none" also gets
        // --no-index.
        if (isBlankRequirements(requirements)) command.add("--no-index");
        command.addAll(List.of("-r", reqFile.getAbsolutePath()));
        runProcess(command, dir, log);
        // The freeze is taken after the install, so it lists what the venv holds, including
        // dependencies pip pulled in.
        return pipFreeze(dir);
    }

    private static boolean isBlankRequirements(String requirements) {
        return requirements.lines().map(String::trim).allMatch(l -> l.isEmpty() || l.startsWith("#"));
    }

    /** The packages installed in the env's virtual environment; null when it has none. */
    protected static String pipFreeze(File dir) throws IOException, InterruptedException {
        File python = getVenvPython(dir);
        if (!python.canExecute()) return null;
        // stdout is read fully before waitFor, so a large freeze cannot fill the pipe and stall
        // pip.
        Process p = new ProcessBuilder(python.getAbsolutePath(), "-m", "pip", "freeze", "--disable-pip-version-check")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A failing pip gives null, as a missing venv does.
        return p.waitFor() == 0 ? out : null;
    }

    /** (Re)makes the virtual environment when asked or missing, installs the packages, and puts the kernel spec in line. */
    protected void buildPythonEnv(File dir, PythonEnvDesc desc, boolean rebuild, File log, EnvOperationResult result) throws Exception {
        // The venv is remade on request or when bin/python is missing or not executable; otherwise
        // packages go into the existing one.
        if (rebuild || !getVenvPython(dir).canExecute()) {
            createVenv(availablePythonInterpretersService.getBinary(desc.pythonInterpreter), dir, log);
        }
        String freeze = installPythonPackages(dir, desc, readSpecFile(dir, REQUIREMENTS_FILE), log);
        // Only update results carry the freeze, while other result types still get the kernel spec
        // and the warning.
        if (result instanceof EnvUpdateResult ur) ur.installedPackages = freeze;
        // Every build writes or removes the kernel spec to match installJupyterSupport.
        syncKernelSpec(EnvLang.PYTHON, result.envName, dir, desc, log);
        warnIfNoJupyterPackages(desc, freeze, result);
    }

    /** Installs the requested R packages into the env's library. */
    protected static void buildREnv(File dir, REnvDesc desc, File log) throws Exception {
        checkRInstalled();
        // Packages go into the env's own R.lib folder, which the R kernel spec points R_LIBS at.
        File lib = new File(dir, "R.lib");
        lib.mkdirs();
        String requested = readSpecFile(dir, REQUIREMENTS_FILE);
        List<String> pkgs = new ArrayList<>();
        // The requirements file holds one package name per line, with blank lines and # comments
        // skipped.
        if (requested != null) requested.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).forEach(pkgs::add);
        if (desc.installJupyterSupport) pkgs.add("IRkernel");
        if (!pkgs.isEmpty()) {
            // Each name is single-quoted after its own single quotes are removed; for example
            // ["dplyr","IRkernel"] gives c('dplyr','IRkernel').
            String vector = "c(" + String.join(",", pkgs.stream().map(p -> "'" + p.replace("'", "") + "'").toList()) + ")";
            // When nothing is requested and Jupyter support is off, no R process runs at all.
            runProcess(List.of("Rscript", "-e", "install.packages(" + vector + ", lib='" + lib.getAbsolutePath() + "')"), dir, log);
        }
    }

    protected static void syncKernelSpec(EnvLang envLang, String envName, File dir, AbstractEnvDesc desc, File log) throws IOException {
        if (desc.installJupyterSupport) {
            writeKernelSpec(envLang, envName, dir, log);
        } else {
            removeKernelSpec(envLang, envName, log);
        }
    }

    // ---------------------------------------------------------------------
    // Jupyter kernel specs

    /** The kernel specs that the notebooks' Jupyter server finds. */
    public static File getKernelSpecsDir() {
        return ApplicationConfigurator.getFile("jupyter-run", "jupyter", "kernels");
    }

    public static String getKernelSpecName(EnvLang envLang, String envName) {
        // The env name is lowercased, so PYTHON "ML" and "ml" both give py-env-ml.
        return (envLang == EnvLang.PYTHON ? "py-env-" : "r-env-") + envName.toLowerCase();
    }

    /** The kernel specs of the env that are in place: none or one. */
    public static List<String> listKernelSpecNames(EnvLang envLang, String envName) {
        String name = getKernelSpecName(envLang, envName);
        // Only the one name derived from the env is checked, so the list never has more than one
        // entry.
        return new File(new File(getKernelSpecsDir(), name), "kernel.json").isFile() ? List.of(name) : List.of();
    }

    /** Writes the kernel spec that runs the env's interpreter. */
    protected static void writeKernelSpec(EnvLang envLang, String envName, File envDir, File log) throws IOException {
        boolean py = envLang == EnvLang.PYTHON;
        // The Python kernel runs the env's venv interpreter directly. The R kernel runs R from the
        // PATH with R_LIBS set to the env's R.lib, so IRkernel and the packages that buildREnv
        // installed are found. Jupyter fills in {connection_file} when it starts the kernel.
        JsonObject spec = JSON.toJsonObject(Map.of(
                "argv", py ? List.of(getVenvPython(envDir).getAbsolutePath(), "-m", "ipykernel_launcher", "-f", "{connection_file}")
                        : List.of("R", "--slave", "-e", "IRkernel::main()", "--args", "{connection_file}"),
                "display_name", (py ? "Python" : "R") + " (env " + envName + ")",
                "language", py ? "python" : "R",
                "env", py ? Map.of("DKU_CODE_ENV_NAME", envName, "DKU_CODE_ENV_LANG", envLang.name())
                        : Map.of("DKU_CODE_ENV_NAME", envName, "DKU_CODE_ENV_LANG", envLang.name(),
                                "R_LIBS", new File(envDir, "R.lib").getAbsolutePath())));
        // This folder name is what notebooks record as kernelspec.name, which CodeEnvUsagesService
        // matches to find notebook usages.
        File dir = new File(getKernelSpecsDir(), getKernelSpecName(envLang, envName));
        writeJSON(dir, "kernel.json", spec);
        appendLog(log, "Wrote the Jupyter kernel spec " + dir);
    }

    protected static void removeKernelSpec(EnvLang envLang, String envName, File log) throws IOException {
        File dir = new File(getKernelSpecsDir(), getKernelSpecName(envLang, envName));
        // Removing a spec that is not there does nothing and logs nothing.
        if (dir.exists()) {
            FileUtils.deleteDirectory(dir);
            appendLog(log, "Removed the Jupyter kernel spec " + dir);
        }
    }

    /** Adds a warning when the packages a kernel needs are not in the env yet. */
    protected static void warnIfNoJupyterPackages(AbstractEnvDesc desc, String freeze, EnvOperationResult result) {
        // The match on "ipykernel==" ignores case, and a null freeze also warns.
        if (desc.installJupyterSupport && (freeze == null || !freeze.toLowerCase().contains("ipykernel=="))) {
            result.messages.withWarning(CodeEnvCodes.WARN_CODEENV_JUPYTER_PACKAGES_MISSING,
                    "The kernel spec is in place; ipykernel is installed by the next update of the env's packages");
        }
    }

    /**
     * Container images of an env are built with the container runtime that the instance configures
     * ({@code dku.container.dockerBinary} in {@code dip.properties}); none is configured by default.
     */
    protected static File getContainerRuntimeOrFail(String envName) throws CodedIOException {
        // The property has no default, so an instance that does not set it cannot build images.
        String bin = ApplicationConfigurator.getParams().getStringParam("dku.container.dockerBinary", null);
        if (bin == null) {
            throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_CONTAINER_IMAGE_FAILED,
                    "No container runtime is configured on this instance: cannot build the images of code env " + envName);
        }
        // An absolute path is used as is, and a bare name is looked up on the PATH.
        File f = new File(bin).isAbsolute() ? new File(bin) : findOnPath(bin);
        if (f == null || !f.canExecute()) {
            throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_CONTAINER_IMAGE_FAILED, "The container runtime " + bin + " cannot be run");
        }
        return f;
    }

    /** Builds the env's image: a Python base image, the Dockerfile fragments of the desc, the requested packages. */
    protected static String buildImage(File docker, EnvLang envLang, String envName, File envDir, AbstractEnvDesc desc, File log) throws IOException, InterruptedException {
        // A non-Python env needs R on this machine, though the Dockerfile below uses the same
        // Python base for every language.
        if (envLang != EnvLang.PYTHON) checkRInstalled();
        File ctx = new File(envDir, "image-build");
        // The build context is recreated each time, so files from an earlier build never reach the
        // image.
        FileUtils.deleteQuietly(ctx);
        String requested = readSpecFile(envDir, REQUIREMENTS_FILE);
        String mandatory = desc instanceof PythonEnvDesc pd ? CodeEnvPackageSystems.PIP.getMandatoryPackageList(pd) : "";
        // Like installPythonPackages, the image gets mandatory plus requested packages, written to
        // image-build/spec/requirements.txt for the COPY step.
        writeSpecFile(ctx, REQUIREMENTS_FILE, mandatory + (requested == null ? "" : requested));
        // The base image follows the interpreter's version and falls back to "3"; for example a
        // version of "3.11" gives FROM python:3.11-slim.
        String version = desc instanceof PythonEnvDesc pd && pd.pythonInterpreter != null ? pd.pythonInterpreter.getVersion() : "3";
        StringBuilder df = new StringBuilder();
        // The desc's Dockerfile fragments wrap the fixed steps in order: at-start before FROM,
        // then before-packages, after-packages and at-end.
        df.append(nz(desc.dockerfileAtStart)).append("FROM python:").append(version).append("-slim\n");
        df.append(nz(desc.dockerfileBeforePackages)).append("COPY spec/requirements.txt /opt/code-env/requirements.txt\n");
        df.append("RUN python -m venv /opt/code-env && /opt/code-env/bin/pip install -r /opt/code-env/requirements.txt\n");
        df.append(nz(desc.dockerfileAfterPackages)).append(nz(desc.dockerfileAtEnd));
        Files.writeString(new File(ctx, "Dockerfile").toPath(), df.toString());
        // The tag is built from the lowercased language and name; for example PYTHON "ML" gives
        // dip-code-env-python-ml:latest.
        String tag = "dip-code-env-" + envLang.name().toLowerCase() + "-" + envName.toLowerCase() + ":latest";
        runProcess(List.of(docker.getAbsolutePath(), "build", "-t", tag, ctx.getAbsolutePath()), ctx, log);
        return tag;
    }

    private static String nz(String s) {
        // Null or empty gives "", and any other fragment is made to end in a newline so the next
        // instruction starts on its own line.
        return s == null || s.isEmpty() ? "" : s.endsWith("\n") ? s : s + "\n";
    }

    /**
     * Prepares a plugin's env definition ({@code <envFolder>/spec/requirements.txt}, else
     * {@code <envFolder>/requirements.txt}) for creation: a temporary folder with the env's desc (a
     * Python env without interpreter gets the newest available one) and its requirements.
     */
    public static File preparePluginImport(File envFolder, EnvLang envLang, AbstractEnvDesc envDesc, List<StandardPythonInterpreter> interpreters) throws IOException {
        if (envDesc instanceof PythonEnvDesc pd && pd.pythonInterpreter == null) {
            if (interpreters.isEmpty()) throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INTERPRETER_NOT_INSTALLED, "No Python interpreter is installed on this machine");
            // The last interpreter is taken as the newest, so the list must be in ascending order.
            pd.pythonInterpreter = interpreters.get(interpreters.size() - 1);
        }
        File spec = new File(envFolder, "spec/" + REQUIREMENTS_FILE);
        // spec/requirements.txt wins over a top-level requirements.txt when both exist.
        if (!spec.isFile()) spec = new File(envFolder, REQUIREMENTS_FILE);
        File dir = DSSTempUtils.getTempFolder("plugin-code-envs");
        writeJSON(dir, DESC_FILE, envDesc);
        // With neither file present an empty requirements file is still written, since
        // readPluginImport reads it unconditionally.
        writeSpecFile(dir, REQUIREMENTS_FILE, spec.isFile() ? Files.readString(spec.toPath()) : "");
        return dir;
    }

    /** The new env's spec from a folder {@link #preparePluginImport} made, which is then removed. */
    static AutomationNewEnvSpec readPluginImport(EnvLang envLang, String envName, String owner, CodeEnvDeploymentMode mode, File descDir, File specDir) throws IOException {
        // This is the same language-to-class mapping as descClass.
        Class<? extends AbstractEnvDesc> descClass = envLang == EnvLang.PYTHON ? PythonEnvDesc.class : REnvDesc.class;
        AbstractEnvDesc desc = JSON.parseFile(new File(descDir, DESC_FILE), descClass);
        AutomationNewEnvSpec spec = new AutomationNewEnvSpec();
        spec.envLang = envLang;
        spec.envName = envName;
        spec.owner = owner;
        spec.deploymentMode = mode;
        spec.conda = desc.conda;
        spec.installCorePackages = desc.installCorePackages;
        spec.installJupyterSupport = desc.installJupyterSupport;
        if (desc instanceof PythonEnvDesc pd) {
            spec.pythonInterpreter = pd.pythonInterpreter;
            spec.corePackagesSet = pd.corePackagesSet;
        }
        // Reads spec/requirements.txt in specDir, the layout preparePluginImport writes; a missing
        // file throws before either folder is removed.
        spec.specPackageList = Files.readString(new File(specDir, "spec/" + REQUIREMENTS_FILE).toPath());
        // Both folders are deleted only after everything has been read, so the same folder may be
        // passed as descDir and specDir.
        FileUtils.deleteQuietly(descDir);
        FileUtils.deleteQuietly(specDir);
        return spec;
    }

    /** Replaces the env's requirements (in the folder) with those of the plugin's env definition. */
    static void copyPluginSpec(File pluginEnvFolder, File envDir) throws IOException {
        File spec = new File(pluginEnvFolder, "spec/" + REQUIREMENTS_FILE);
        if (!spec.isFile()) spec = new File(pluginEnvFolder, REQUIREMENTS_FILE);
        // With neither file present, the env's requirements are left as they were.
        if (spec.isFile()) writeSpecFile(envDir, REQUIREMENTS_FILE, Files.readString(spec.toPath()));
    }

    /** Writes the definition of the env in the folder (its desc.json and spec/ files) to the tree. */
    protected static void exportDefToFS(File envDir, ReadWriteFS fs) throws IOException {
        File desc = new File(envDir, DESC_FILE);
        // Only desc.json and spec/ are exported; logs, the venv and R.lib stay behind.
        if (desc.isFile()) FSUtils.newRecursiveCopy().from(desc).to(fs, RelFile.fromPath(DESC_FILE)).run();
        File spec = new File(envDir, "spec");
        if (spec.isDirectory()) FSUtils.newRecursiveCopy().from(spec).to(fs, RelFile.fromPath("spec")).run();
    }
}
