/*
 * Writes a full project export zip to the target file, copying files straight from disk rather
 * than from git. export first chooses the data stores the options ask for, keeping those whose
 * folder exists for the project. In a read transaction it then checks that the project exists and,
 * when restrictions apply, that the caller may export data. Only after those checks does it open
 * the target and write the manifest, the config folder and each store's folder in turn.
 */
package com.daltetra.dip.projects.importexport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

/**
 * Writes a project export: a zip with {@code export-manifest.json}, the project's configuration
 * under {@code project/} (with its git repository under {@code project/.git/} if asked), and the
 * data the options ask for under {@code data/<store>/}, each store being the folder of that name
 * in the data directory, holding one folder per project.
 */
public class ProjectExporter {
    static final String MANIFEST = "export-manifest.json";
    static final String CONFIG_PREFIX = "project/";
    static final String DATA_PREFIX = "data/";
    /** Stores holding datasets' or folders' data, whose export data export restrictions govern. */
    static final List<String> DATA_STORES = List.of("uploads", "managed_datasets", "managed_folders", "knowledge_banks");
    /** Every store an export may hold, as storesAsked() names them; an import copies no other. */
    static final List<String> STORES = List.of("uploads", "managed_datasets", "managed_folders", "knowledge_banks",
            "saved_models", "analysis_data", "project_resources", "prompt_studios");

    private final AuthCtx authCtx;
    private final ProjectExportOptions options;
    private final String projectKey;
    private final File target;

    /** What an export says of itself. */
    static class ExportManifest {
        /**
         * The manifest is written with JSON.pretty as the first entry of the zip.
         */
        String projectKey;
        long exportedOn;
        String exportedBy;
        boolean withGitRepository;
        /**
         * Lists only the stores that were both asked for and present on disk, in the order of
         * storesAsked.
         */
        List<String> dataStores;
        ProjectExportOptions options;
    }

    public ProjectExporter(AuthCtx authCtx, ProjectExportOptions options, String projectKey, File target) {
        this.authCtx = authCtx;
        this.options = options;
        this.projectKey = projectKey;
        this.target = target;
    }

    /** The data stores the options ask for, in the order they are written. */
    Map<String, Boolean> storesAsked() {
        // A LinkedHashMap keeps insertion order, so stores are always written uploads first and
        // prompt_studios last.
        Map<String, Boolean> ret = new LinkedHashMap<>();
        ret.put("uploads", options.exportUploads);
        // Any one of the three dataset options brings in the whole managed_datasets store of the
        // project.
        ret.put("managed_datasets", options.exportManagedFS || options.exportAllDatasets || options.exportAllInputDatasets);
        ret.put("managed_folders", options.exportManagedFolders || options.exportAllInputManagedFolders);
        ret.put("knowledge_banks", options.exportKnowledgeBanks);
        ret.put("saved_models", options.exportSavedModels);
        ret.put("analysis_data", options.exportAnalysisModels);
        ret.put("project_resources", options.exportProjectResources);
        ret.put("prompt_studios", options.exportPromptStudioHistories);
        return ret;
    }

    /**
     * Writes the export. With restrictions applied, data of datasets and folders goes only to callers
     * with the project's EXPORT_DATASETS_DATA right.
     */
    public void export(boolean applyDataExportRestrictions) throws IOException, DKUSecurityException {
        File projectDir = ApplicationConfigurator.getFile("config", "projects", projectKey);
        // For example, with uploads asked for but no uploads folder for the project, uploads is
        // dropped from both the manifest and the archive.
        List<String> stores = storesAsked().entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey)
                .filter(s -> ApplicationConfigurator.getFile(s, projectKey).isDirectory()).collect(Collectors.toList());
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            // A project counts as existing when its params.json exists in the transaction.
            if (!t.exists("projects/" + projectKey + "/params.json")) throw new NotFoundException("Project does not exist: " + projectKey);
            // For example, an export of only saved_models and analysis_data needs no extra
            // privilege, but one that adds managed_folders needs EXPORT_DATASETS_DATA; none of
            // this applies when applyDataExportRestrictions is false.
            if (applyDataExportRestrictions && stores.stream().anyMatch(DATA_STORES::contains)
                    && !SpringUtils.getBean(IPermissionsService.class).hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA)) {
                throw new DKUSecurityException("You may not export the data of the datasets and folders of project " + projectKey);
            }
        }
        ExportManifest manifest = new ExportManifest();
        manifest.projectKey = projectKey;
        manifest.exportedOn = System.currentTimeMillis();
        manifest.exportedBy = authCtx == null ? null : authCtx.getAssociatedDSSUserOrIdentifier();
        manifest.withGitRepository = options.exportGitRepository;
        manifest.dataStores = stores;
        manifest.options = options;
        // The target is opened only after the checks, so a refused export never creates or
        // truncates the file.
        try (OutputStream os = new FileOutputStream(target); ZipOutputStream zos = new ZipOutputStream(os)) {
            zos.putNextEntry(new ZipEntry(MANIFEST));
            zos.write(JSON.pretty(manifest).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            zos.closeEntry();
            // The git repository is skipped unless the options ask for it.
            addFolder(zos, projectDir.toPath(), CONFIG_PREFIX, !options.exportGitRepository);
            for (int i = 0; i < stores.size(); i++) {
                // The progress value is the number of stores already written.
                FutureProgress.updateState(i);
                addFolder(zos, ApplicationConfigurator.getFile(stores.get(i), projectKey).toPath(), DATA_PREFIX + stores.get(i) + "/", false);
            }
        }
    }

    private static void addFolder(ZipOutputStream zos, Path root, String prefix, boolean skipGit) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(root)) {
            // Sorting keeps the order of entries the same across runs for the same files.
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path f : files) {
            String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
            // The path is relative to root, so only a top-level .git is skipped: ".git/config" is
            // left out while "sub/.git/x" is kept.
            if (skipGit && (rel.equals(".git") || rel.startsWith(".git/"))) continue;
            zos.putNextEntry(new ZipEntry(prefix + rel));
            Files.copy(f, zos);
            zos.closeEntry();
        }
    }
}
