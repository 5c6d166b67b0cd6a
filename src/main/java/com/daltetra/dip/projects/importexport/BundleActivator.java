/*
 * Activation runs in two phases. check() reads the project settings in a read transaction, walks
 * every JSON file of the bundle's config folder to apply the connection remappings and count their
 * references, and reports problems as messages. activate() reruns the check and stops on any fatal
 * message. It then, in one write transaction as the caller, writes each bundle file into the
 * project, rewrites params.json and variables.json to keep node-owned values, and deletes the
 * project files the bundle lacks. Walking mutates the remapping objects' counts, so each phase
 * builds a fresh map from the settings. The bundle service calls activate() under its project
 * lock.
 */
package com.daltetra.dip.projects.importexport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Makes an imported bundle the contents of its project: the project's config files become those of
 * the bundle, except what belongs to this node (owner, permissions, bundle settings, local
 * variables), with the connections remapped as the project's bundle settings say
 * ({@code bundleContainerSettings.remapping.connections}: a list of {@code {source, target}}).
 */
public class BundleActivator {
    private static final DKULogger logger = DKULogger.getLogger("dku.bundles.activate");

    /** The project settings that belong to the node, not to the bundle. */
    private static final List<String> NODE_LOCAL_PARAMS = List.of("owner", "permissions", "bundleContainerSettings");

    /**
     * One source-to-target rule parsed from the project settings. Its references count grows
     * during a walk, so the same object reports how often it applied.
     */
    public static class ConnectionRemapping {
        public String source;
        public String target;
        /** How many references of the bundle use it. */
        public int references;
    }

    /**
     * Filled by check(); any fatal message in it blocks activation.
     */
    public static class BundleActivationCheckResult {
        public String projectKey;
        public String bundleId;
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        /** The connections the bundle's objects use once remapped. */
        public Set<String> usedConnections = new LinkedHashSet<>();
        public List<ConnectionRemapping> connectionRemappings = new ArrayList<>();
    }

    /**
     * writtenFiles counts every bundle file copied into the project, and deletedFiles the project
     * files removed. A variables.json reduced to its local section is counted in neither.
     */
    public static class BundleActivationReport {
        public String projectKey;
        public String bundleId;
        public String previousBundleId;
        public int writtenFiles;
        public int deletedFiles;
        public List<ConnectionRemapping> connectionRemappings = new ArrayList<>();
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    /**
     * Filled by the autowire call in the constructor, since instances are made with new rather
     * than by Spring.
     */
    @Autowired private TransactionService transactionService;

    private final AuthCtx authCtx;
    private final String projectKey;
    private final String bundleId;
    private final File configDir;

    /** For the bundle whose extracted contents are in the folder. */
    public BundleActivator(AuthCtx authCtx, String projectKey, String bundleId, File contentDir) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.bundleId = bundleId;
        // Only the config part of the extracted content is read, under the same prefix that
        // readDesignProject uses inside the archive.
        this.configDir = new File(contentDir, CommonBundleUtils.CONFIG_PREFIX);
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Path of the project settings in the transaction's config tree, e.g.
     * projects/SALES/params.json.
     */
    private static String paramsPath(String projectKey) {
        return "projects/" + projectKey + "/params.json";
    }

    private JsonObject readProjectParams(Transaction t) {
        // Read as a raw JsonObject so that node-local values can be copied back into the bundle's
        // settings as they are.
        JsonObject params = t.readObjectUnsafe(paramsPath(projectKey), JsonObject.class);
        if (params == null) throw new NotFoundException("Project does not exist: " + projectKey);
        return params;
    }

    /** The project's connection remappings, source to target. */
    private static Map<String, ConnectionRemapping> remappings(JsonObject params) {
        Map<String, ConnectionRemapping> ret = new LinkedHashMap<>();
        // Each level is type-checked, so missing or wrongly typed settings mean no remapping
        // rather than an error.
        if (params.get("bundleContainerSettings") instanceof JsonObject bcs && bcs.get("remapping") instanceof JsonObject remapping
                && remapping.get("connections") != null && remapping.get("connections").isJsonArray()) {
            for (JsonElement e : remapping.getAsJsonArray("connections")) {
                ConnectionRemapping r = JSON.parse(e, ConnectionRemapping.class);
                // Entries without a source or a target are skipped. Of two entries with the same
                // source, the later one wins.
                if (r != null && r.source != null && r.target != null) ret.put(r.source, r);
            }
        }
        return ret;
    }

    /** Remaps the "connection" references in the JSON, and collects the connections it then uses. */
    private static void remapConnections(JsonElement e, Map<String, ConnectionRemapping> remappings, Set<String> used) {
        // Any object key named connection with a string value counts as a connection reference, at
        // any depth of the tree.
        if (e instanceof JsonObject obj) {
            for (Map.Entry<String, JsonElement> kv : obj.entrySet()) {
                JsonElement v = kv.getValue();
                if (kv.getKey().equals("connection") && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                    ConnectionRemapping r = remappings.get(v.getAsString());
                    if (r != null) {
                        // setValue on the entry edits the tree in place, and the caller writes
                        // that same tree.
                        kv.setValue(new JsonPrimitive(r.target));
                        r.references++;
                    }
                    // Records the value after remapping. With rule A -> B, a reference to A adds B
                    // to used and counts once for A's rule, while an unmapped C adds C.
                    used.add(kv.getValue().getAsString());
                } else {
                    // A connection key whose value is not a string is walked into like any other
                    // value.
                    remapConnections(v, remappings, used);
                }
            }
        } else if (e != null && e.isJsonArray()) {
            // Primitives and JSON null are leaves and are left alone.
            for (JsonElement item : e.getAsJsonArray()) remapConnections(item, remappings, used);
        }
    }

    private String readBundleFile(String rel) throws IOException {
        // Read as UTF-8, relative to the config folder; rel always comes from listFiles of that
        // same folder.
        return Files.readString(new File(configDir, rel).toPath(), StandardCharsets.UTF_8);
    }

    /** What activating the bundle would do, and what prevents it (fatal messages). */
    public BundleActivationCheckResult check() throws IOException {
        BundleActivationCheckResult ret = new BundleActivationCheckResult();
        ret.projectKey = projectKey;
        ret.bundleId = bundleId;
        Map<String, ConnectionRemapping> remappings;
        // The transaction spans only the settings read; the bundle files are read from disk after
        // it closes.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            JsonObject params = readProjectParams(t);
            remappings = remappings(params);
            SerializedProject project = JSON.parse(params, SerializedProject.class);
            // Reactivating the current bundle is only a warning, so it is allowed.
            if (project.activeBundleState != null && bundleId.equals(project.activeBundleState.bundleId)) {
                ret.messages.addMessage(InfoMessage.of(InfoMessage.Severity.WARNING, null, "Bundle already active", "Bundle " + bundleId + " is the active bundle of " + projectKey));
            }
        }
        List<String> files = CommonBundleUtils.listFiles(configDir);
        // Fatal because activate() rewrites params.json to keep the node's settings and to record
        // the active bundle.
        if (!files.contains("params.json")) {
            ret.messages.addMessage(InfoMessage.fatal("Invalid bundle", "The bundle holds no project settings (params.json)"));
        }
        for (String rel : files) {
            // Only JSON files are parsed for connection references; other files are skipped here.
            if (!rel.endsWith(".json")) continue;
            try {
                remapConnections(JsonParser.parseString(readBundleFile(rel)), remappings, ret.usedConnections);
            } catch (JsonParseException e) {
                // A file that does not parse is fatal, so activate() stops before it parses the
                // same files without a catch.
                ret.messages.addMessage(InfoMessage.fatal("Invalid bundle file", rel + ": " + e.getMessage()));
            }
        }
        for (ConnectionRemapping r : remappings.values()) {
            // Rules that no bundle file uses are left out of the result.
            if (r.references == 0) continue;
            ret.connectionRemappings.add(r);
            ret.messages.addMessage(InfoMessage.of(InfoMessage.Severity.INFO, null, "Connection remapped",
                    r.source + " -> " + r.target + " (" + r.references + " references)"));
        }
        return ret;
    }

    /** Checks, then writes the bundle's files into the project in one commit as the caller. */
    public BundleActivationReport activate() throws IOException {
        // Fatal messages stop activation before any write, with an IllegalArgumentException
        // listing them joined by "; ".
        BundleActivationCheckResult check = check();
        if (check.messages.anyFatal()) {
            throw new IllegalArgumentException("Bundle " + bundleId + " cannot be activated: " + check.messages.report("; "));
        }
        BundleActivationReport report = new BundleActivationReport();
        report.projectKey = projectKey;
        report.bundleId = bundleId;
        report.messages = check.messages;
        // Listed once and used twice: as the files to write, and to find the project files the
        // bundle lacks.
        List<String> bundleFiles = CommonBundleUtils.listFiles(configDir);
        // The progress state labels the running future. Resources close in reverse order, so the
        // transaction closes before the progress state is popped.
        try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Activating bundle " + bundleId);
             RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            JsonObject current = readProjectParams(t);
            SerializedProject currentProject = JSON.parse(current, SerializedProject.class);
            // Read before params.json is overwritten, so the report can name the bundle this one
            // replaces.
            report.previousBundleId = currentProject.activeBundleState == null ? null : currentProject.activeBundleState.bundleId;
            // Rebuilt from the settings read in this transaction, so the counts raised below are
            // not the check's; the report keeps the check's counts.
            Map<String, ConnectionRemapping> remappings = remappings(current);
            String projectPrefix = "projects/" + projectKey + "/";
            for (String rel : bundleFiles) {
                String content = readBundleFile(rel);
                // Non-JSON files are copied as text without remapping.
                if (!rel.endsWith(".json")) {
                    t.writeString(projectPrefix + rel, content);
                    report.writtenFiles++;
                    continue;
                }
                JsonElement json = JsonParser.parseString(content);
                // Only the in-place remapping matters here; the set of used connections is
                // discarded.
                remapConnections(json, remappings, new LinkedHashSet<>());
                if (rel.equals("params.json")) {
                    JsonObject params = json.getAsJsonObject();
                    // projectKey is forced to the target project, since the bundle may come from a
                    // project with another key.
                    params.addProperty("projectKey", projectKey);
                    // For each node-local key (owner, permissions, bundleContainerSettings) the
                    // bundle's value is dropped and the current project's is copied back. The
                    // owner stays the node's, and a key the project lacks ends up absent.
                    for (String key : NODE_LOCAL_PARAMS) {
                        params.remove(key);
                        if (current.has(key)) params.add(key, current.get(key));
                    }
                    SerializedProject.ActiveBundleState state = new SerializedProject.ActiveBundleState();
                    state.bundleId = bundleId;
                    state.activatedOn = System.currentTimeMillis();
                    state.activatedBy = authCtx == null ? null : authCtx.getAssociatedDSSUserOrIdentifier();
                    // Replaces activeBundleState with this activation's, so after the commit
                    // listImported and deleteBundle see this bundle as active.
                    params.add("activeBundleState", JSON.gson().toJsonTree(state));
                } else if (rel.equals("variables.json") && json.isJsonObject()) {
                    // The bundle's variables are kept, except the local section, which comes from
                    // the project's current file.
                    keepLocalVariables(t, projectPrefix, json.getAsJsonObject());
                }
                t.writeObject(projectPrefix + rel, json);
                report.writtenFiles++;
            }
            // Project files that exist on disk but not in the bundle are removed, except under
            // .git. The listing reads the config folder directly, not through the transaction.
            for (String rel : CommonBundleUtils.listFiles(ApplicationConfigurator.getFile("config", "projects", projectKey))) {
                if (rel.startsWith(".git/") || bundleFiles.contains(rel)) continue;
                // Counted neither as written nor as deleted. If the project had no local section,
                // the file becomes an empty object.
                if (rel.equals("variables.json")) {
                    // The bundle has no variables: the project keeps only its local ones.
                    JsonObject onlyLocal = new JsonObject();
                    keepLocalVariables(t, projectPrefix, onlyLocal);
                    t.writeObject(projectPrefix + rel, onlyLocal);
                    continue;
                }
                // Deletions go through the same transaction as the writes.
                t.delete(projectPrefix + rel);
                report.deletedFiles++;
            }
            // One commit for all writes and deletions, made as the caller.
            t.commitV("Activated bundle %s", bundleId);
        }
        // The remappings come from the check, with the reference counts it found.
        for (ConnectionRemapping r : check.connectionRemappings) report.connectionRemappings.add(r);
        logger.info("Activated bundle " + bundleId + " in project " + projectKey + ": " + report.writtenFiles + " files written, " + report.deletedFiles + " deleted");
        return report;
    }

    /** The local variables are the node's: they stay as they are. */
    private static void keepLocalVariables(RWTransaction t, String projectPrefix, JsonObject variables) {
        // Called before variables.json is written in this transaction, so this reads the project's
        // own file, not the bundle's.
        JsonObject current = t.readObjectUnsafe(projectPrefix + "variables.json", JsonObject.class);
        // The bundle's local section is always removed, even when the project has none to put
        // back.
        variables.remove("local");
        if (current != null && current.has("local")) variables.add("local", current.get("local"));
    }
}
