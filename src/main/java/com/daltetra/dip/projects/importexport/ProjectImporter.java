/*
 * Imports an unpacked project export as a new project. run checks that the folder is an export,
 * reads the manifest and picks the target key. In one write transaction it checks the folder right
 * and that the key is free, copies the git history, writes the configuration files through
 * writeConfigFiles, and creates the project from params.json. Data stores are copied only after
 * that transaction commits, outside it. rekey rewrites projectKey values in a copy of a JSON tree,
 * and both the config files and params.json pass through it.
 */
package com.daltetra.dip.projects.importexport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Makes a project from an unpacked export (see {@link ProjectExporter}), under the key the settings
 * give or else the exported one. References to the exported key in the configuration's
 * {@code projectKey} fields follow the new key.
 */
public class ProjectImporter {
    /**
     * The caller: the write transaction is opened as this user, and the folder privilege is
     * checked against it.
     */
    private final AuthCtx authCtx;
    /**
     * Root of the unpacked export; it holds the manifest, the CONFIG_PREFIX folder and one
     * DATA_PREFIX folder per data store.
     */
    private final File importDir;
    /**
     * Must not be null, as run reads its fields directly.
     */
    private final ProjectImportSettings settings;

    /**
     * A blank targetProjectKey keeps the exported key; targetProjectFolderId goes through
     * getProjectFolderIdOrRoot before the privilege check.
     */
    public static class ProjectImportSettings {
        public String targetProjectKey;
        public String targetProjectFolderId;
        /** Imports with no check of the caller's right on the project folder. */
        public boolean skipFolderPermissionCheck;
    }

    /**
     * sourceProjectKey is the manifest's key and usedProjectKey the key the project got; messages
     * gathers the INFO notes and ends with one SUCCESS.
     */
    public static class ProjectImportResult {
        public String sourceProjectKey;
        public String usedProjectKey;
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    public ProjectImporter(AuthCtx authCtx, File importDir, ProjectImportSettings settings) {
        this.authCtx = authCtx;
        this.importDir = importDir;
        this.settings = settings;
    }

    public ProjectImportResult run() throws Exception {
        File manifestFile = new File(importDir, ProjectExporter.MANIFEST);
        File configDir = new File(importDir, ProjectExporter.CONFIG_PREFIX);
        // Tested before the manifest is parsed, so a folder that is not an export gets this
        // message rather than a parse error.
        if (!isProjectExport(importDir)) {
            throw new IllegalArgumentException("The archive is not a project export");
        }
        ProjectExporter.ExportManifest manifest = JSON.parseFile(manifestFile, ProjectExporter.ExportManifest.class);
        ProjectImportResult result = new ProjectImportResult();
        result.sourceProjectKey = manifest.projectKey;
        // Example: manifest key SALES and no target gives SALES; target SALES_COPY gives
        // SALES_COPY, and projectKey fields equal to SALES are then rewritten to SALES_COPY.
        String key = StringUtils.isNotBlank(settings.targetProjectKey) ? settings.targetProjectKey : manifest.projectKey;
        if (!ProjectsService.isValidProjectKey(key)) throw new IllegalArgumentException("Invalid project key: " + key);
        result.usedProjectKey = key;

        // The project's folder on disk; if it already exists, that alone blocks the import, even
        // when no project is registered under the key.
        File projectDir = ApplicationConfigurator.getFile("config", "projects", key);
        ProjectsService projectsService = SpringUtils.getBean(ProjectsService.class);
        // Everything up to the commit writes through t, except the git history, which FileUtils
        // copies straight into projectDir.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(authCtx)) {
            String folderId = SpringUtils.getBean(ProjectFoldersService.class).getProjectFolderIdOrRoot(settings.targetProjectFolderId);
            if (!settings.skipFolderPermissionCheck) SpringUtils.getBean(IPermissionsService.class).checkProjectFolderPrivilege(authCtx, folderId, Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);
            // Checked inside the transaction and after the privilege check, so a caller without
            // the right learns nothing of existing keys.
            if (projectsService.getOrNullUnsafe(key) != null || projectDir.exists()) {
                throw new IllegalArgumentException("Project " + key + " already exists");
            }
            File exportedGit = new File(configDir, ".git");
            // Needs both the manifest flag and a .git folder in the config part; otherwise the
            // project gets no copied history.
            if (manifest.withGitRepository && exportedGit.isDirectory()) {
                FileUtils.copyDirectory(exportedGit, new File(projectDir, ".git"));
                result.messages.addMessage(InfoMessage.of(InfoMessage.Severity.INFO, null, "Imported the git history of the project", null));
            }
            writeConfigFiles(t, importDir, key);
            // params.json is parsed to a raw tree first so rekey can reach nested projectKey
            // fields, then bound to SerializedProject; the top-level key is set again next,
            // whatever it held.
            SerializedProject p = JSON.parse(rekey(JSON.parse(Files.readString(new File(configDir, "params.json").toPath(), StandardCharsets.UTF_8),
                    JsonElement.class), manifest.projectKey, key), SerializedProject.class);
            p.projectKey = key;
            projectsService.create(p, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN, folderId);
            // Queued to go out after the transaction rather than at once.
            SpringUtils.getBean(PubSubService.class).publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.PROJECT,
                    key, key, authCtx, TaggableObjectChangedEvent.ActionType.PROJECT_EDIT));
            t.commit("Imported project " + key + " from an export of " + manifest.projectKey);
        }
        // Runs after the commit. A null list means no data; stores not in ProjectExporter.STORES
        // are ignored, and a listed store with no folder is skipped without a message.
        for (String store : manifest.dataStores == null ? List.<String>of() : manifest.dataStores) {
            if (!ProjectExporter.STORES.contains(store)) continue;
            File src = new File(importDir, ProjectExporter.DATA_PREFIX + store);
            if (!src.isDirectory()) continue;
            // Each store lands in the data-directory folder <store>/<key>.
            FileUtils.copyDirectory(src, ApplicationConfigurator.getFile(store, key));
            result.messages.addMessage(InfoMessage.of(InfoMessage.Severity.INFO, null, "Imported data: " + store, null));
        }
        result.messages.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Imported project " + key, null));
        return result;
    }

    /** Whether the folder holds an unpacked project export. */
    public static boolean isProjectExport(File dir) {
        // Both must be regular files; a folder missing either one is not an export.
        return new File(dir, ProjectExporter.MANIFEST).isFile() && new File(dir, ProjectExporter.CONFIG_PREFIX + "params.json").isFile();
    }

    /**
     * Writes the configuration files of the unpacked export but {@code params.json} as those of the
     * project of that key, its JSON files following the new key; answers their paths in the project's folder.
     */
    public static List<String> writeConfigFiles(RWTransaction t, File importDir, String key) throws IOException {
        // Re-reads the manifest to get the old key, so callers pass only the folder and the new
        // key.
        ProjectExporter.ExportManifest manifest = JSON.parseFile(new File(importDir, ProjectExporter.MANIFEST), ProjectExporter.ExportManifest.class);
        File configDir = new File(importDir, ProjectExporter.CONFIG_PREFIX);
        List<Path> files;
        // Closing the stream with try-with-resources releases the directory handles; regular files
        // at every depth are gathered before any write.
        try (Stream<Path> s = Files.walk(configDir.toPath())) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        List<String> written = new ArrayList<>();
        for (Path f : files) {
            // Separators are made '/', so recipes\a.json on Windows becomes recipes/a.json, and
            // the skip test and the store path are the same on every platform.
            String rel = configDir.toPath().relativize(f).toString().replace(File.separatorChar, '/');
            // The git history is copied by run and params.json becomes the project itself, so
            // neither is written here.
            if (rel.startsWith(".git/") || rel.equals("params.json")) continue;
            String content = Files.readString(f, StandardCharsets.UTF_8);
            // Only .json files are parsed and rekeyed; other files are copied as text, so a
            // projectKey inside them keeps the old key.
            if (rel.endsWith(".json")) {
                // Example: key NEW and rel recipes/a.json are written to
                // projects/NEW/recipes/a.json.
                t.writeObject("projects/" + key + "/" + rel, rekey(JSON.parse(content, JsonElement.class), manifest.projectKey, key));
            } else {
                t.writeString("projects/" + key + "/" + rel, content);
            }
            // The returned paths are relative to the config folder, not prefixed with
            // projects/<key>/.
            written.add(rel);
        }
        return written;
    }

    /** A copy where every {@code projectKey} field equal to the old key holds the new one. */
    static JsonElement rekey(JsonElement e, String oldKey, String newKey) {
        // The deep copy leaves the caller's tree unchanged.
        JsonElement copy = e.deepCopy();
        rekeyInPlace(copy, oldKey, newKey);
        return copy;
    }

    /**
     * Recurses through arrays and objects; primitives and JSON nulls end the walk. A projectKey is
     * replaced only when it is a primitive whose string equals oldKey, and a replaced value is not
     * walked further. Example: {"projectKey":"A","x":[{"projectKey":"A"},{"projectKey":"B"}]} with
     * A to C turns both A values to C and leaves B.
     */
    private static void rekeyInPlace(JsonElement e, String oldKey, String newKey) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(c -> rekeyInPlace(c, oldKey, newKey));
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> en : o.entrySet()) {
                JsonElement v = en.getValue();
                if (en.getKey().equals("projectKey") && v.isJsonPrimitive() && oldKey.equals(v.getAsString())) {
                    // Setting the value through the entry changes the object in place; no key is
                    // added or removed, so the iteration goes on.
                    en.setValue(new com.google.gson.JsonPrimitive(newKey));
                } else {
                    rekeyInPlace(v, oldKey, newKey);
                }
            }
        }
    }
}
