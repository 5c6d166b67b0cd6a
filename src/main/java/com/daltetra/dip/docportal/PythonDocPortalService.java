/*
 * Builds, caches and serves documentation of the instance-wide and per-project Python libraries.
 * `generateIfNeeded` runs an inline Python script in a child process and writes JSON to a
 * temporary file, which is then moved into the cache. Generation is skipped when the cache is at
 * least as new as the newest file of the library. `read` regenerates on demand and parses the
 * cache into `Documentation`, and the public listing methods build on it. On startup, the
 * "lucene-init-index" event triggers a background pass over every library. After each generation a
 * `DocPortalDocumentationGeneratedEvent` is published so the doc portal index can pick it up.
 */
package com.daltetra.dip.docportal;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Documentation of the Python libraries: the instance's ({@code config/lib/python}) and each
 * project's ({@code config/projects/<KEY>/lib/python}). The local python3 imports the library's
 * modules and describes them with its own introspection ({@code inspect}); the result is kept under
 * {@code caches/docportal/} and made again when a library file is newer. Each generation is
 * published, for the doc portal index.
 */
@Service
public class PythonDocPortalService {
    private static final DKULogger logger = DKULogger.getLogger("dku.docportal");

    @Autowired private ProjectsService projectsService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private PubSubService pubSubService;

    /**
     * GLOBAL is the instance library and ignores the project key. PROJECT needs a valid project
     * key.
     */
    public enum PackageScope { GLOBAL, PROJECT }

    public static class Param {
        public String name;
        public String type;
        public String defaultValue;
    }

    public static class Function {
        public String name;
        public String docstring;
        public List<Param> params;
    }

    public static class Class {
        public String name;
        public String docstring;
        /** The parameters of its constructor. */
        public List<Param> params;
        public List<Function> functions;
    }

    public static class Module {
        public String name;
        public String docstring;
        public List<Class> classes;
        public List<Function> functions;
    }

    /** A top-level package of the library, or its root (import path "."), which holds the top-level modules. */
    public static class Package {
        public String name;
        public String importPath;
        public String documentationError;
        public List<Module> modules;
    }

    public static class ProjectKeyWithName {
        public String projectKey;
        public String projectName;

        public ProjectKeyWithName(String projectKey, String projectName) {
            this.projectKey = projectKey;
            this.projectName = projectName;
        }
    }

    /**
     * One library to index. The project key is null for GLOBAL.
     */
    public record DocPortalPackagesToIndex(String projectKey, PackageScope packageScope) {}

    public static class DocPortalDocumentationGeneratedEvent extends BackendEvent {
        /**
         * True only after the startup pass over every library, which rebuilds the index from
         * scratch. On-demand regenerations publish false with their single library.
         */
        public final boolean clearAllPreviousDocuments;
        public final List<DocPortalPackagesToIndex> packagesToIndex;

        public DocPortalDocumentationGeneratedEvent(boolean clearAllPreviousDocuments, List<DocPortalPackagesToIndex> packagesToIndex) {
            super("docportal-documentation-generated");
            this.clearAllPreviousDocuments = clearAllPreviousDocuments;
            this.packagesToIndex = packagesToIndex;
        }
    }

    public static class DocPortalDocumentationProjectDeletedEvent extends BackendEvent {
        public final String projectKey;

        public DocPortalDocumentationProjectDeletedEvent(String projectKey) {
            super("docportal-documentation-project-deleted");
            this.projectKey = projectKey;
        }
    }

    /** What the generation writes: the root package and the top-level packages by name. */
    static class Documentation {
        Package root;
        /**
         * Keeps the order of the JSON, which the script writes from the sorted directory listing,
         * so `listPackages` comes out in name order.
         */
        Map<String, Package> packages = new LinkedHashMap<>();
    }

    /** Whether the project change came from git (the whole project may have changed, its library too). */
    public static boolean isEventGitRelated(BackendEvent e) {
        return e instanceof TaggableObjectChangedEvent && e.getName().startsWith("project-git-");
    }

    /**
     * The Python side of the generation. It takes the library folder and the output path as
     * arguments and puts the library first on `sys.path`. It sends `sys.stdout` to stderr so
     * anything printed while importing ends in the log and not in the JSON. Only public members
     * defined in the module itself are kept. Class methods are kept only when their `__qualname__`
     * lies within the class. `self` and `cls` are dropped from the parameters. A failing import
     * stops its package and is recorded in `documentationError`, while the modules documented
     * before it are kept.
     */
    private static final String INTROSPECTION = String.join("\n",
            "import importlib, inspect, json, os, pkgutil, sys",
            "lib, out = sys.argv[1], sys.argv[2]",
            "sys.path.insert(0, lib)",
            "stdout, sys.stdout = sys.stdout, sys.stderr",
            "def ann(a):",
            "    return None if a is inspect.Parameter.empty else (a.__name__ if isinstance(a, type) else str(a))",
            "def params(o):",
            "    try:",
            "        sig = inspect.signature(o)",
            "    except (TypeError, ValueError):",
            "        return []",
            "    return [{'name': p.name, 'type': ann(p.annotation), 'defaultValue': None if p.default is p.empty else repr(p.default)}",
            "            for p in sig.parameters.values() if p.name not in ('self', 'cls')]",
            "def func(n, f):",
            "    return {'name': n, 'docstring': inspect.getdoc(f), 'params': params(f)}",
            "def module(name):",
            "    m = importlib.import_module(name)",
            "    classes, functions = [], []",
            "    for n, o in inspect.getmembers(m):",
            "        if n.startswith('_') or getattr(o, '__module__', None) != m.__name__:",
            "            continue",
            "        if inspect.isclass(o):",
            "            fs = [func(fn, f) for fn, f in inspect.getmembers(o, inspect.isfunction)",
            "                  if not fn.startswith('_') and f.__qualname__.startswith(o.__qualname__ + '.')]",
            "            classes.append({'name': n, 'docstring': inspect.getdoc(o), 'params': params(o), 'functions': fs})",
            "        elif inspect.isfunction(o):",
            "            functions.append(func(n, o))",
            "    return {'name': name, 'docstring': inspect.getdoc(m), 'classes': classes, 'functions': functions}",
            "def package(name, path, modules):",
            "    p = {'name': name, 'importPath': path, 'modules': []}",
            "    try:",
            "        for mn in modules:",
            "            p['modules'].append(module(mn))",
            "    except BaseException as e:",
            "        p['documentationError'] = '%s: %s' % (type(e).__name__, e)",
            "    return p",
            "entries = sorted(os.listdir(lib))",
            "root = package(None, '.', [f[:-3] for f in entries if f.endswith('.py') and f != '__init__.py'])",
            "packages = {}",
            "for d in entries:",
            "    if os.path.isfile(os.path.join(lib, d, '__init__.py')):",
            "        sub = [i.name for i in pkgutil.walk_packages([os.path.join(lib, d)], d + '.', onerror=lambda n: None)]",
            "        packages[d] = package(d, d, [d] + sub)",
            "with open(out, 'w') as f:",
            "    json.dump({'root': root, 'packages': packages}, f)");

    /**
     * Runs on a separate daemon thread so the publisher of the event is not blocked by the Python
     * processes, and so the thread does not keep the JVM alive at shutdown.
     */
    @PostConstruct
    public void subscribeEvents() {
        // Documentation of every library is made (and indexed from scratch) once the indexes start
        pubSubService.subscribe("lucene-init-index", e -> {
            Thread t = new Thread(this::generateAll_NT, "docportal-generation");
            t.setDaemon(true);
            t.start();
        });
    }

    /**
     * The list is declared outside the try so that whatever it holds is still published when
     * listing or sleeping fails. It may then be empty or only partly filtered.
     */
    private void generateAll_NT() {
        List<DocPortalPackagesToIndex> toIndex = new ArrayList<>();
        try {
            // As the indexers do: the doc portal's own starts on the same event, and must be there first
            TimeUnit.MILLISECONDS.sleep(AbstractSearchService.INITIAL_DELAY);
            List<String> projectKeys;
            try (Transaction t = transactionService.beginRead()) {
                projectKeys = projectsService.listKeys();
            }
            toIndex.add(new DocPortalPackagesToIndex(null, PackageScope.GLOBAL));
            for (String projectKey : projectKeys) {
                toIndex.add(new DocPortalPackagesToIndex(projectKey, PackageScope.PROJECT));
            }
            // The index is made again from scratch: every library with documentation is in it
            for (DocPortalPackagesToIndex p : toIndex) {
                // A failing library is logged and skipped, so one broken project does not stop the
                // others.
                try {
                    generateIfNeeded(p.projectKey(), p.packageScope());
                } catch (IOException | RuntimeException e) {
                    logger.error("Failed to generate the Python documentation of " + p, e);
                }
            }
            // Only libraries that now have a documentation file are indexed, whether it is freshly
            // made or was already cached. Projects without a library, or whose generation failed
            // with no earlier file, drop out.
            toIndex.removeIf(p -> !new File(getOutputPath(p.projectKey(), p.packageScope().toString()), "documentation.json").isFile());
        } catch (Exception e) {
            logger.error("Failed to generate the Python documentation", e);
        }
        // Always published with clear-all true, so the index is rebuilt from exactly this list.
        pubSubService.publish(new DocPortalDocumentationGeneratedEvent(true, toIndex));
    }

    /**
     * Case-insensitive, so "global" and "Project" both map to a scope. Any other name makes
     * `valueOf` throw `IllegalArgumentException`.
     */
    private static PackageScope parseScope(String scope) {
        return PackageScope.valueOf(scope.toUpperCase());
    }

    private static File getLibraryPath(String projectKey, PackageScope scope) {
        return scope == PackageScope.GLOBAL ? new File(DKUApp.getBaseFolderF(), "config/lib/python")
                : new File(DKUApp.getBaseFolderF(), "config/projects/" + projectKey + "/lib/python");
    }

    /**
     * The cache folder for a library. It takes the scope as a string because it is public, and it
     * is parsed the same way as in the listing methods.
     */
    public File getOutputPath(String projectKey, String scope) {
        return parseScope(scope) == PackageScope.GLOBAL ? new File(DKUApp.getBaseFolderF(), "caches/docportal/global")
                : new File(DKUApp.getBaseFolderF(), "caches/docportal/projects/" + projectKey);
    }

    /**
     * Newest modification time of the folder itself or anything beneath it, since `Files.walk`
     * includes the start path. It is 0 when the folder is missing, which callers treat as having
     * no library.
     */
    private static long lastModified(File folder) throws IOException {
        if (!folder.isDirectory()) return 0;
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    /**
     * Makes the documentation when the library changed since the last one (or was removed); true
     * if it did.
     */
    private synchronized boolean generateIfNeeded(String projectKey, PackageScope scope) throws IOException, InterruptedException {
        // The key becomes part of file paths, so it is checked before any path is built.
        if (scope == PackageScope.PROJECT && !ProjectsService.isValidProjectKey(projectKey)) {
            throw new IllegalArgumentException("Invalid project key: " + projectKey);
        }
        File lib = getLibraryPath(projectKey, scope);
        File out = new File(getOutputPath(projectKey, scope.toString()), "documentation.json");
        long libTime = lastModified(lib);
        // With no library, any old documentation is removed. The method reports true only when a
        // file was actually deleted, so `read` republishes then.
        if (libTime == 0) {
            return Files.deleteIfExists(out.toPath());
        }
        // The cache is up to date when it is no older than the newest library file.
        if (out.isFile() && out.lastModified() >= libTime) {
            return false;
        }
        out.getParentFile().mkdirs();
        // The script writes to a side file that is moved over the cache only on success. Readers
        // therefore never see a partial JSON, and a failed run leaves the previous documentation
        // in place.
        File tmp = new File(out.getPath() + ".tmp");
        // The interpreter comes from the "dku.docportal.python" parameter, default "python3". The
        // script is passed inline with `-c`, followed by its two arguments.
        ProcessBuilder pb = new ProcessBuilder(DKUApp.getParams().getStringParam("dku.docportal.python", "python3"), "-c", INTROSPECTION,
                lib.getAbsolutePath(), tmp.getAbsolutePath());
        pb.redirectErrorStream(true);
        // Both output streams go to `generation.log` next to the cache, and it is overwritten on
        // each run.
        pb.redirectOutput(new File(out.getParentFile(), "generation.log"));
        logger.infoV("Generating Python documentation of %s", lib);
        Process p = pb.start();
        // The timeout comes from "dku.docportal.timeout", default 120 seconds. A process still
        // running then is killed.
        if (!p.waitFor(DKUApp.getParams().getIntParam("dku.docportal.timeout", 120), TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("Timed out generating the documentation of " + lib);
        }
        // A zero exit code is not enough, because the output file must exist too. The log contents
        // are put in the error message.
        if (p.exitValue() != 0 || !tmp.isFile()) {
            throw new IOException("Failed to generate the documentation of " + lib + ": "
                    + Files.readString(new File(out.getParentFile(), "generation.log").toPath(), StandardCharsets.UTF_8));
        }
        Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /** The library's documentation, made again first if it changed (and then published for indexing). */
    private Documentation read(String projectKey, PackageScope scope) throws IOException {
        // A regeneration that happens while reading publishes an incremental event (clear-all
        // false) for just this library.
        try {
            if (generateIfNeeded(projectKey, scope)) {
                pubSubService.publish(new DocPortalDocumentationGeneratedEvent(false,
                        List.of(new DocPortalPackagesToIndex(projectKey, scope))));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        File out = new File(getOutputPath(projectKey, scope.toString()), "documentation.json");
        if (!out.isFile()) {
            // Without documentation this has a null root and no packages. `listPackages` is then
            // empty and `getProjectPythonDoc` returns null.
            return new Documentation();
        }
        // Relies on the script's JSON keys matching the field names of `Documentation` and its
        // nested classes.
        return JSON.parse(Files.readString(out.toPath(), StandardCharsets.UTF_8), Documentation.class);
    }

    /** The top-level packages of the library. */
    public List<String> listPackages(String projectKey, String scope) throws IOException {
        return new ArrayList<>(read(projectKey, parseScope(scope)).packages.keySet());
    }

    /** The package's documentation (the root package when no name is given); null if there is none. */
    public Package getProjectPythonDoc(String projectKey, String packageName, String scope) throws IOException {
        Documentation doc = read(projectKey, parseScope(scope));
        return packageName == null ? doc.root : doc.packages.get(packageName);
    }

    /** The projects with a Python library that the user may read. */
    public List<ProjectKeyWithName> listProjectsWithLibs(AuthCtx authCtx) throws IOException {
        List<ProjectKeyWithName> ret = new ArrayList<>();
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            for (String projectKey : projectsService.listKeys()) {
                // A project counts as having a library when its library folder exists. An empty
                // folder still has its own modification time, so it counts too.
                if (lastModified(getLibraryPath(projectKey, PackageScope.PROJECT)) == 0) continue;
                if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) continue;
                SerializedProject sp = projectsService.getOrNullUnsafe(projectKey);
                // Falls back to the key when the project cannot be loaded.
                ret.add(new ProjectKeyWithName(projectKey, sp == null ? projectKey : sp.name));
            }
        }
        return ret;
    }

    /** The projects whose libraries may be browsed from the project: those of {@link #listProjectsWithLibs}, the project first. */
    public List<ProjectKeyWithName> listProjectsUsableByProject(DSSAuthCtx authCtx, String projectKey) throws IOException {
        List<ProjectKeyWithName> ret = listProjectsWithLibs(authCtx);
        // Sorts by "is not this project", and false orders before true, so the project comes
        // first. The sort is stable, so with keys [A, P, B] and project P the result is [P, A, B].
        ret.sort((a, b) -> Boolean.compare(!a.projectKey.equals(projectKey), !b.projectKey.equals(projectKey)));
        return ret;
    }
}
