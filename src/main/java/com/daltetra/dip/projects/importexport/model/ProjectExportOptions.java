/*
 * Plain flags with no logic; only exportUploads and exportSavedModels start true, so a default
 * export carries uploads and saved models and nothing else beyond the configuration.
 */
package com.daltetra.dip.projects.importexport.model;

/**
 * What a project export carries besides the project's configuration.
 */
public class ProjectExportOptions {
    public boolean exportUploads = true;
    public boolean exportManagedFS;
    public boolean exportAnalysisModels;
    public boolean exportSavedModels = true;
    public boolean exportProjectResources;
    /**
     * Two separate flags: one for input datasets only and one for all datasets.
     */
    public boolean exportAllInputDatasets;
    public boolean exportAllDatasets;
    public boolean exportAllInputManagedFolders;
    public boolean exportManagedFolders;
    public boolean exportKnowledgeBanks;
    public boolean exportPromptStudioHistories;
    /** The project's git history goes along. */
    public boolean exportGitRepository;
}
