/*
 * Plain holder for the choices of a duplication, with no logic; by default it runs in MINIMAL mode
 * with exportSavedModels true and every other flag false.
 */
package com.daltetra.dip.projects.importexport.model;

/**
 * What a project duplication copies and where the copy goes.
 */
public class ProjectDuplicateOptions {
    /** Copy the project's uploaded files (the {@code uploads/<KEY>} folder of the data directory). */
    public boolean exportUploads;
    /** Keep the git history of the project; otherwise the copy starts a repository of its own. */
    public boolean exportGitRepository;
    /**
     * Key, name and project folder of the copy; nothing here checks them.
     */
    public String targetProjectKey;
    public String targetProjectName;
    public String targetProjectFolderId;
    /** Create the branch {@link #targetBranchName} in the copy and switch the copy to it. */
    public boolean createBranch;
    public String targetBranchName;
    /** MINIMAL: the configuration only; SHARING: also the sharing rules; FULL: also the data. */
    public enum DuplicationMode { MINIMAL, SHARING, FULL }

    public DuplicationMode duplicationMode = DuplicationMode.MINIMAL;
    /**
     * Unlike exportSavedModels, this one starts false.
     */
    public boolean exportAnalysisModels;
    public boolean exportSavedModels = true;
}
