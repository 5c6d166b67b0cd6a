/*
 * Checks and scopes are JSON objects in the config transaction bound to the current thread; run
 * reports are plain files on disk. The check and scope methods need a transaction opened by the
 * caller, a write one for those that save or delete. getGeneralParametersUnsafe and
 * getScopeForProject join the thread's transaction or open a read one. A run resolves its scope
 * and checks on the caller's thread, then hands a future the work of reading the project, running
 * each spec and saving the report. All scopes share one file, so every scope edit reads, changes
 * and rewrites the whole list.
 */
package com.daltetra.dip.projectstandards;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReport.CheckResult;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReport.Status;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

/**
 * Project standards: the instance-wide parameters, stored in
 * {@code config/project-standards/general-parameters.json}; the checks
 * ({@code config/project-standards/checks/<id>.json}); the scopes, in order, and the default scope
 * ({@code config/project-standards/scopes.json}); and the last run report of each project
 * ({@code project-standards/reports/<KEY>.json} in the data directory). Checks and scopes are read and
 * written in the thread's transaction, with no permission check.
 */
@Service
public class ProjectStandardsService {
    static DKULogger logger = DKULogger.getLogger("dku.projectstandards");

    static final String GENERAL_PARAMETERS_FILE = "project-standards/general-parameters.json";
    static final String CHECKS_DIR = "project-standards/checks";
    static final String SCOPES_FILE = "project-standards/scopes.json";
    /**
     * Reserved for the default scope; no other scope may take this name.
     */
    public static final String DEFAULT_SCOPE_NAME = "Default";
    /**
     * Check ids become file names, so only letters, digits, '_' and '-' are allowed, which also
     * keeps '/' and '.' out of the path.
     */
    private static final Pattern CHECK_ID = Pattern.compile("[A-Za-z0-9_-]+");
    /**
     * Handed to runFuture along with the future.
     */
    private static final long WAIT_MS = 2000;

    @Autowired private TransactionService transactionService;
    @Autowired private FutureService futureService;
    @Autowired private ProjectsService projectsService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private RecipesDAO recipesDAO;

    public static class GeneralParameters {
        /** Whether bundles may be made without evaluating the project standards checks. */
        public boolean canSkipProjectStandardsChecks;
    }

    /**
     * Stored form of scopes.json: the ordered scopes, whose order decides matching, and the
     * default scope kept apart from them.
     */
    static class Scopes {
        List<ProjectStandardsScope> scopes = new ArrayList<>();
        ProjectStandardsScope defaultScope;
    }

    /** The parameters, with no permission check, read in the thread's transaction or one of their own. */
    public GeneralParameters getGeneralParametersUnsafe() {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            // t is not used by name; holding it open is what gives TransactionContext.retrieve a
            // transaction. A missing file gives defaults, so canSkipProjectStandardsChecks stays
            // false until it is set.
            GeneralParameters gp = TransactionContext.retrieve().readObjectUnsafe(GENERAL_PARAMETERS_FILE, GeneralParameters.class);
            return gp == null ? new GeneralParameters() : gp;
        }
    }

    // ---------------------------------------------------------------- checks

    public List<ProjectStandardsCheckSpecInfo> listSpecsInfo() {
        // In registration order, since SPECS keeps insertion order.
        return ProjectStandardsCheckSpecs.SPECS.values().stream().map(s -> s.info).toList();
    }

    private static ProjectStandardsCheckSpecs.Spec getSpec(String elementType) {
        ProjectStandardsCheckSpecs.Spec spec = ProjectStandardsCheckSpecs.SPECS.get(elementType);
        // An unknown type throws, so a check with such a type cannot be saved and is recorded as
        // ERROR when it runs.
        if (spec == null) throw new IllegalArgumentException("Unknown check spec: " + elementType);
        return spec;
    }

    /** Makes one check of each spec, with its default parameters and a free id. */
    public List<ProjectStandardsCheck> importChecksFromCheckSpecs(List<String> checkSpecElementTypes) {
        List<ProjectStandardsCheck> created = new ArrayList<>();
        // Each type is validated as it comes; a bad type throws after the earlier checks have been
        // saved in the transaction.
        for (String type : checkSpecElementTypes) {
            ProjectStandardsCheckSpecs.Spec spec = getSpec(type);
            ProjectStandardsCheck check = new ProjectStandardsCheck();
            check.id = type;
            // Tries type, then type_2, type_3 and so on until no file exists: with dataset-tags
            // taken, the new id is dataset-tags_2.
            for (int i = 2; TransactionContext.retrieve().exists(checkPath(check.id)); i++) check.id = type + "_" + i;
            check.name = spec.info.label;
            check.description = spec.info.description;
            check.checkElementType = type;
            // params stays the empty object, so the spec applies its own defaults at run time.
            saveCheck(check);
            created.add(check);
        }
        return created;
    }

    private static String checkPath(String id) {
        // A null or malformed id throws IllegalArgumentException and never reaches the store.
        if (id == null || !CHECK_ID.matcher(id).matches()) throw new IllegalArgumentException("Invalid check id: " + id);
        return CHECKS_DIR + "/" + id + ".json";
    }

    public ProjectStandardsCheck getCheckUnsafe(String checkId) {
        ProjectStandardsCheck check = TransactionContext.retrieve().readObjectUnsafe(checkPath(checkId), ProjectStandardsCheck.class);
        // A missing file gives NotFoundException, distinct from the error for a malformed id.
        if (check == null) throw new NotFoundException("No project standards check with id " + checkId);
        return check;
    }

    public List<ProjectStandardsCheck> getChecksUnsafe() {
        // Reads each listed check separately, so listing costs one read per check.
        return TransactionContext.retrieve().listJsonNames(CHECKS_DIR).stream().map(this::getCheckUnsafe).toList();
    }

    /** Creates or replaces the check. */
    public void saveCheck(ProjectStandardsCheck check) {
        // The type is checked first, so a check of unknown type writes nothing.
        ProjectStandardsCheckSpecs.Spec spec = getSpec(check.checkElementType);
        // A null name takes the spec's label and null params become empty, so runs never receive
        // null params.
        if (check.name == null) check.name = spec.info.label;
        if (check.params == null) check.params = new com.google.gson.JsonObject();
        TransactionContext.retrieveWrite().writeObject(checkPath(check.id), check);
    }

    /** Removes the check, and its id from the scopes. */
    public void deleteCheck(String checkId) {
        // Throws NotFoundException when the check does not exist, before anything is deleted or
        // rewritten.
        getCheckUnsafe(checkId);
        TransactionContext.retrieveWrite().delete(checkPath(checkId));
        // The id is removed from every scope, the default included, and scopes.json is rewritten
        // even when no scope held it; remove takes out only the first occurrence in each list.
        Scopes scopes = readScopes();
        scopes.scopes.forEach(s -> s.checks.remove(checkId));
        scopes.defaultScope.checks.remove(checkId);
        TransactionContext.retrieveWrite().writeObject(SCOPES_FILE, scopes);
    }

    // ---------------------------------------------------------------- scopes

    private static Scopes readScopes() {
        // A missing file gives an empty scope list. A missing default scope is built on the fly
        // with the reserved name and is stored only when some edit writes the file back.
        Scopes scopes = TransactionContext.retrieve().readObjectUnsafe(SCOPES_FILE, Scopes.class);
        if (scopes == null) scopes = new Scopes();
        if (scopes.defaultScope == null) {
            scopes.defaultScope = new ProjectStandardsScope();
            scopes.defaultScope.name = DEFAULT_SCOPE_NAME;
            scopes.defaultScope.description = "The checks of the projects in no other scope";
        }
        return scopes;
    }

    /**
     * Linear search by exact name; the default scope is not in this list, so its name returns -1.
     */
    private static int indexOf(Scopes scopes, String name) {
        for (int i = 0; i < scopes.scopes.size(); i++) {
            if (scopes.scopes.get(i).name.equals(name)) return i;
        }
        return -1;
    }

    /**
     * Replaces null lists with empty ones and checks that every check id exists, throwing before
     * anything is written.
     */
    private void checkScope(ProjectStandardsScope scope) {
        if (scope.checks == null) scope.checks = new ArrayList<>();
        if (scope.projects == null) scope.projects = new ArrayList<>();
        if (scope.tags == null) scope.tags = new ArrayList<>();
        for (String id : scope.checks) getCheckUnsafe(id);
    }

    public ProjectStandardsScope getScopeUnsafe(String scopeName) {
        Scopes scopes = readScopes();
        // The default scope is matched first.
        if (scopes.defaultScope.name.equals(scopeName)) return scopes.defaultScope;
        int i = indexOf(scopes, scopeName);
        if (i < 0) throw new NotFoundException("No project standards scope named " + scopeName);
        return scopes.scopes.get(i);
    }

    public List<ProjectStandardsScope> getScopesUnsafe() {
        // Holds the ordered scopes only; the default scope is not in it.
        return readScopes().scopes;
    }

    public ProjectStandardsScope getDefaultScopeUnsafe() {
        return readScopes().defaultScope;
    }

    /** Adds the scope last. */
    public void createScope(ProjectStandardsScope scope) {
        // Blank names and names already in use, the default's included, are refused; the new scope
        // goes last, so it is matched after every existing one.
        Scopes scopes = readScopes();
        if (scope.name == null || scope.name.isBlank()) throw new IllegalArgumentException("A scope needs a name");
        if (indexOf(scopes, scope.name) >= 0 || scopes.defaultScope.name.equals(scope.name)) {
            throw new IllegalArgumentException("A project standards scope named " + scope.name + " already exists");
        }
        checkScope(scope);
        scopes.scopes.add(scope);
        TransactionContext.retrieveWrite().writeObject(SCOPES_FILE, scopes);
    }

    /** Replaces the scope (or the default scope, which holds no project or tag: it takes the others). */
    public ProjectStandardsScope saveScope(ProjectStandardsScope scope) {
        Scopes scopes = readScopes();
        checkScope(scope);
        // Saving under the default name replaces the default scope and empties its projects and
        // tags, as the default takes only the projects no other scope matches.
        if (scopes.defaultScope.name.equals(scope.name)) {
            scope.projects.clear();
            scope.tags.clear();
            scopes.defaultScope = scope;
        } else {
            // Scopes are found by name, so a save cannot rename one; an unknown name gives
            // NotFoundException.
            int i = indexOf(scopes, scope.name);
            if (i < 0) throw new NotFoundException("No project standards scope named " + scope.name);
            scopes.scopes.set(i, scope);
        }
        TransactionContext.retrieveWrite().writeObject(SCOPES_FILE, scopes);
        return scope;
    }

    public void deleteScope(String scopeName) {
        Scopes scopes = readScopes();
        // The default scope is not in the ordered list and cannot be removed.
        if (scopes.defaultScope.name.equals(scopeName)) throw new IllegalArgumentException("The default scope cannot be deleted");
        int i = indexOf(scopes, scopeName);
        if (i < 0) throw new NotFoundException("No project standards scope named " + scopeName);
        scopes.scopes.remove(i);
        TransactionContext.retrieveWrite().writeObject(SCOPES_FILE, scopes);
    }

    /** Moves the scope to the index in the order in which projects are matched. */
    public void reorderScope(String scopeName, int index) {
        Scopes scopes = readScopes();
        int i = indexOf(scopes, scopeName);
        if (i < 0) throw new NotFoundException("No project standards scope named " + scopeName);
        // index is a position in the list of non-default scopes, from 0 to size-1.
        if (index < 0 || index >= scopes.scopes.size()) {
            throw new IllegalArgumentException("Index " + index + " out of the " + scopes.scopes.size() + " scopes");
        }
        // Removing first and then inserting at index puts the scope exactly there. Example:
        // [A,B,C] with A moved to 2: the remove gives [B,C], and the insert at 2 gives [B,C,A].
        scopes.scopes.add(index, scopes.scopes.remove(i));
        TransactionContext.retrieveWrite().writeObject(SCOPES_FILE, scopes);
    }

    /** The first scope that names the project or one of its tags; else the default scope. */
    public ProjectStandardsScope getScopeForProject(String projectKey) {
        // Joins the thread's transaction or opens a read one for the lookup.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            Scopes scopes = readScopes();
            // The first match in list order wins, by key or by any shared tag; a project with null
            // tags is matched by key only. Example: scopes [S1 with tag pii, S2 with project P],
            // and P tagged pii, gives S1.
            for (ProjectStandardsScope scope : scopes.scopes) {
                if (scope.projects.contains(projectKey) || project.tags != null && project.tags.stream().anyMatch(scope.tags::contains)) return scope;
            }
            return scopes.defaultScope;
        }
    }

    // ---------------------------------------------------------------- runs

    /** Runs the given checks (those of the project's scope if null) on the project, in the background. */
    public FutureResponse<ProjectStandardsRunReport> run_NT(AuthCtx authCtx, String projectKey, List<String> checkIds) throws InterruptedException {
        String scopeName;
        List<ProjectStandardsCheck> checks = new ArrayList<>();
        // Scope and checks are resolved here, on the caller's thread, so the future gets a fixed
        // list; an unknown check id throws before any future starts.
        try (Transaction t = transactionService.beginRead()) {
            ProjectStandardsScope scope = getScopeForProject(projectKey);
            scopeName = scope.name;
            // Explicit ids replace the scope's list, but the report still names the project's
            // scope.
            for (String id : checkIds != null ? checkIds : scope.checks) checks.add(getCheckUnsafe(id));
        }
        return futureService.runFuture(new SimpleFutureThread<ProjectStandardsRunReport>(authCtx) {
            @Override
            public FuturePayload getPayload() {
                FuturePayload payload = FuturePayload.newSimple("project_standards_run", "Project standards checks of " + projectKey);
                payload.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, projectKey, projectKey, "PROJECT"));
                return payload;
            }

            @Override
            protected ProjectStandardsRunReport compute() throws IOException {
                // Runs on the future's thread; the report is saved before it is returned, so
                // getLastReport sees it once the future completes.
                ProjectStandardsRunReport report = runChecks(projectKey, scopeName, checks);
                report.runBy = authCtx.getAssociatedDSSUserOrIdentifier();
                saveReport(report);
                return report;
            }
        }, WAIT_MS, new TypeToken<FutureResponse<ProjectStandardsRunReport>>() {});
    }

    /**
     * Reads the project, its datasets and its recipes once in a read transaction, then runs every
     * check on that snapshot after the transaction closes. A check that throws a runtime exception
     * is logged and recorded as ERROR. The report keeps the highest status by enum order: results
     * SUCCESS, FAILED and NOT_APPLICABLE give FAILED, and an empty list of checks leaves SUCCESS.
     */
    private ProjectStandardsRunReport runChecks(String projectKey, String scopeName, List<ProjectStandardsCheck> checks) {
        ProjectStandardsRunReport report = new ProjectStandardsRunReport();
        report.projectKey = projectKey;
        report.scopeName = scopeName;
        report.startTime = System.currentTimeMillis();
        ProjectStandardsCheckSpecs.ProjectConfig config = new ProjectStandardsCheckSpecs.ProjectConfig();
        try (Transaction t = transactionService.beginRead()) {
            config.project = projectsService.getMandatoryUnsafe(projectKey);
            config.datasets = new ArrayList<>(datasetsDAO.listUnsafe(projectKey));
            config.recipes = recipesDAO.listUnsafe(projectKey);
        }
        for (ProjectStandardsCheck check : checks) {
            CheckResult result = new CheckResult();
            result.checkId = check.id;
            result.checkName = check.name;
            result.checkElementType = check.checkElementType;
            try {
                getSpec(check.checkElementType).run(config, check.params, result);
            } catch (RuntimeException e) {
                logger.warn("Project standards check " + check.id + " failed on project " + projectKey, e);
                result.status = Status.ERROR;
                // Drops items the spec added before it threw, so an ERROR result lists no failed
                // items.
                result.failedItems.clear();
                result.message = e.toString();
            }
            // Enum order is severity order, so this keeps the worst status seen so far.
            if (result.status.compareTo(report.status) > 0) report.status = result.status;
            report.results.add(result);
        }
        report.endTime = System.currentTimeMillis();
        return report;
    }

    private static File reportFile(String projectKey) {
        // One file per project in the data directory, so each run replaces the last report.
        return ApplicationConfigurator.getFile("project-standards", "reports", projectKey + ".json");
    }

    private static void saveReport(ProjectStandardsRunReport report) throws IOException {
        File f = reportFile(report.projectKey);
        // Creates the reports folder on the first save.
        Files.createDirectories(f.getParentFile().toPath());
        // The temp file sits in the same folder, so the move is a rename within one file system
        // and ATOMIC_MOVE swaps in the whole report at once; readers see either the old report or
        // the new one.
        File tmp = File.createTempFile("." + report.projectKey + "_", ".tmp", f.getParentFile());
        Files.writeString(tmp.toPath(), JSON.pretty(report), StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The report of the project's last run. */
    public ProjectStandardsRunReport getLastReport(String projectKey) throws IOException {
        File f = reportFile(projectKey);
        // No file means no run has saved a report for this key; the report is read straight from
        // disk, outside any transaction.
        if (!f.isFile()) throw new NotFoundException("Project standards checks never ran on project " + projectKey);
        return JSON.parseFile(f, ProjectStandardsRunReport.class);
    }
}
