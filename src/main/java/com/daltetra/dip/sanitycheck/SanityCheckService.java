/*
 * Runs one pass over the data directory and the configuration. run copies the exclusion list and
 * hands check to the future service, so the pass runs in the background. check gathers messages
 * into one InfoMessages through a Checker, which drops any message whose code is excluded, and
 * returns the summarized result. The steps run in a fixed order: the layout folders, the git
 * repository of config, the JSON files of config, then, inside one read transaction, project
 * folders without a project, per-project data folders without a project, and datasets on unknown
 * connections. The costly steps test the exclusion first, so excluded steps are skipped and not
 * just silenced.
 */
package com.daltetra.dip.sanitycheck;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.DSSBackendMain;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

/**
 * Checks the data directory and the configuration: the folders of the layout, the configuration
 * files, the folders of projects that do not exist, the connections of datasets. Checks whose code
 * is excluded are not run.
 */
@Service
public class SanityCheckService {
    static DKULogger logger = DKULogger.getLogger("dku.sanitycheck");

    /** The folders of the data directory that hold one subfolder per project. */
    static final List<String> PER_PROJECT_DATA_FOLDERS = List.of("uploads", "jobs", "scenarios", "saved_models", "analysis-data",
            "insights-data", "wiki-uploads", "sql_notebooks_history", "code-studios");

    @Autowired private FutureService futureService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ConnectionsDAO connectionsDAO;

    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(SanityCheckCodes.values());
    }

    /** Starts the check in the background; the future's result holds its messages. */
    public FutureResponse<InfoMessages> run(AuthCtx authCtx, Set<String> exclusionList) throws InterruptedException {
        // The set is copied before the future starts, so later changes to the caller's set do not
        // reach the running check; null means nothing is excluded.
        Set<String> excluded = exclusionList == null ? Set.of() : new HashSet<>(exclusionList);
        return futureService.runFuture(new SimpleFutureThread<InfoMessages>(authCtx) {
            @Override
            protected InfoMessages compute() throws Exception {
                return check(excluded);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("sanityCheck", "Sanity check");
            }
        }, 0, new TypeToken<FutureResponse<InfoMessages>>() {});
    }

    InfoMessages check(Set<String> excluded) throws IOException {
        InfoMessages ret = new InfoMessages();
        Checker c = new Checker(ret, excluded);
        for (String dir : DSSBackendMain.DATA_DIR_LAYOUT) {
            File f = ApplicationConfigurator.getFile(dir);
            // A missing folder is reported only as missing, never also as not writable; these
            // tests always run, and the Checker drops excluded messages afterwards.
            if (!f.isDirectory()) {
                c.fatal(SanityCheckCodes.ERR_DATADIR_MISSING_FOLDER, "%s does not exist", f);
            } else if (!Files.isWritable(f.toPath())) {
                c.fatal(SanityCheckCodes.ERR_DATADIR_FOLDER_NOT_WRITABLE, "%s is not writable", f);
            }
        }
        File config = ApplicationConfigurator.getFile("config");
        // Tested only when config exists, so a missing config folder gives no git message here.
        if (config.isDirectory() && !new File(config, ".git").isDirectory()) {
            c.fatal(SanityCheckCodes.ERR_CONFIG_NOT_A_GIT_REPOSITORY, "%s holds no git repository", config);
        }
        // The exclusion is tested first because walking and parsing every file is the costly step;
        // an excluded code skips the walk entirely.
        if (c.runs(SanityCheckCodes.ERR_CONFIG_UNREADABLE_FILE) && config.isDirectory()) {
            checkConfigFiles(config.toPath(), c);
        }
        try (Transaction t = transactionService.beginRead()) {
            // The keys from the projects service decide what counts as an existing project in
            // every step below; a set gives fast lookups.
            Set<String> projectKeys = new HashSet<>(projectsService.listKeys());
            // A folder under projects whose name is not a project key, such as a folder left
            // without params.json, is reported as fatal.
            for (String name : t.listNames("projects")) {
                if (!projectKeys.contains(name)) {
                    c.fatal(SanityCheckCodes.ERR_PROJECT_FOLDER_WITHOUT_PROJECT, "config/projects/%s has no params.json", name);
                }
            }
            for (String dir : PER_PROJECT_DATA_FOLDERS) {
                // File.list returns null when the folder is absent or is not a directory, so such
                // a folder is passed over here.
                String[] names = ApplicationConfigurator.getFile(dir).list();
                if (names == null) continue;
                for (String name : names) {
                    // Hidden names such as .DS_Store are not project folders and are skipped.
                    if (!name.startsWith(".") && !projectKeys.contains(name)) {
                        c.warning(SanityCheckCodes.WARN_ORPHAN_PROJECT_DATA_FOLDER, "%s/%s belongs to no project", dir, name);
                    }
                }
            }
            if (c.runs(SanityCheckCodes.ERR_DATASET_UNKNOWN_CONNECTION)) {
                // Built once for all projects; the map's keys are compared with each dataset's
                // connection name.
                Set<String> connections = connectionsDAO.listUnsafe().keySet();
                for (String projectKey : projectKeys) {
                    for (SerializedDataset d : datasetsDAO.listUnsafe(projectKey)) {
                        // Datasets with no params, or whose connection param is absent or not a
                        // plain value (e.g. an object), are skipped.
                        JsonElement conn = d.params == null ? null : d.params.get("connection");
                        if (conn == null || !conn.isJsonPrimitive()) continue;
                        String name = conn.getAsString();
                        // A name is reported only when it is neither a defined connection nor
                        // accepted by parseVirtualConnection, i.e. that call returns null.
                        if (!connections.contains(name) && ConnectionsDAO.parseVirtualConnection(name) == null) {
                            c.fatal(SanityCheckCodes.ERR_DATASET_UNKNOWN_CONNECTION, "Dataset %s.%s uses connection %s", projectKey, d.name, name);
                        }
                    }
                }
            }
        }
        // The count is taken before summarize and includes only messages that passed the
        // exclusion.
        logger.infoV("Sanity check done: %d messages", ret.messages.size());
        return ret.summarize();
    }

    private static void checkConfigFiles(Path config, Checker c) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(config)) {
            // Keeps regular .json files outside hidden paths, so .git/x.json and
            // projects/P/.x/a.json are skipped, and sorts them so messages follow path order.
            files = s.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".json"))
                    .filter(p -> !hasHiddenPart(config.relativize(p)))
                    .sorted().collect(Collectors.toList());
        }
        for (Path p : files) {
            try {
                // Parsed only to prove the file is valid JSON; the tree is thrown away.
                JSON.parse(Files.readString(p, StandardCharsets.UTF_8), JsonElement.class);
            } catch (IOException | RuntimeException e) {
                // A read or parse error becomes one fatal message per file and the walk goes on,
                // e.g. "config/projects/P/params.json: " followed by the error's message.
                c.fatal(SanityCheckCodes.ERR_CONFIG_UNREADABLE_FILE, "config/%s: %s", config.relativize(p), e.getMessage());
            }
        }
    }

    private static boolean hasHiddenPart(Path rel) {
        // Iterating a Path yields its name elements, so a hidden directory anywhere along the path
        // counts, not only a hidden file name.
        for (Path part : rel) {
            if (part.toString().startsWith(".")) return true;
        }
        return false;
    }

    /** Adds the messages whose code is not excluded. */
    private static class Checker {
        final InfoMessages messages;
        final Set<String> excluded;

        Checker(InfoMessages messages, Set<String> excluded) {
            this.messages = messages;
            this.excluded = excluded;
        }

        boolean runs(SanityCheckCodes code) {
            // Matches against the enum name, which is what getCode returns.
            return !excluded.contains(code.getCode());
        }

        void fatal(SanityCheckCodes code, String fmt, Object... args) {
            if (runs(code)) messages.withFatalV(code, fmt, args);
        }

        void warning(SanityCheckCodes code, String fmt, Object... args) {
            if (runs(code)) messages.withWarningV(code, fmt, args);
        }
    }
}
