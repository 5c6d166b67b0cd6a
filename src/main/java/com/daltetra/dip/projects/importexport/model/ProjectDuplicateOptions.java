package com.daltetra.dip.projects.importexport.model;

/**
 * How to duplicate a project: the new project's key, name and folder, and what is copied with it.
 */
public class ProjectDuplicateOptions {
    /** MINIMAL: the configuration only; SHARING: also the sharing rules; FULL: also the data. */
    public enum DuplicationMode { MINIMAL, SHARING, FULL }

    public String targetProjectKey;
    public String targetProjectName;
    public String targetProjectFolderId;
    public DuplicationMode duplicationMode = DuplicationMode.MINIMAL;
    public boolean exportAnalysisModels;
    public boolean exportSavedModels = true;
    public boolean exportGitRepository;
}
