/*
 * Keeps project folders as a tree in one JSON file, read through the thread's transaction. Each
 * folder lists its project keys and points to its parent by id, and a null parent means the top.
 * Lookups, privilege checks and path building read the file on every call. Adding a project
 * rewrites the file in the caller's write transaction, while the clean-up opens a transaction of
 * its own. ROOT is never stored, so a project absent from every folder is in it.
 */
package com.daltetra.dip.server.services;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectFolderLevelPrivilegeType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

/**
 * The folders that projects are sorted in, stored in {@code config/project-folders.json}; read and
 * written in the thread's transaction. The root folder ({@code ROOT}) is implicit: a project in no
 * folder is in it, and anyone may add projects to it.
 */
@Service
public class ProjectFoldersService {
    @Autowired private TransactionService transactionService;

    public static final String ROOT = "ROOT";
    static final String FILE = "project-folders.json";

    static class FoldersFile {
        List<ProjectFolder> folders = new ArrayList<>();
    }

    public static class ProjectFolder {
        public String id;
        public String name;
        public String parentId;
        public String owner;
        public List<FolderPermission> permissions = new ArrayList<>();
        public List<String> projectKeys = new ArrayList<>();
    }

    public static class FolderPermission {
        public String user;
        public String group;
        public List<ProjectFolderLevelPrivilegeType> privileges = new ArrayList<>();
    }

    private FoldersFile read() {
        FoldersFile f = TransactionContext.retrieve().readObjectUnsafe(FILE, FoldersFile.class);
        // A missing file reads as no folders, so every project is then in ROOT.
        return f == null ? new FoldersFile() : f;
    }

    private ProjectFolder find(FoldersFile f, String id) {
        return f.folders.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
    }

    /** The folder's id, ROOT when none is given; 404 for a folder that does not exist. */
    public String getProjectFolderIdOrRoot(String folderId) {
        // A blank or null id and ROOT itself all map to ROOT without reading the file.
        if (StringUtils.isBlank(folderId) || ROOT.equals(folderId)) return ROOT;
        if (find(read(), folderId) == null) throw new NotFoundException("Project folder does not exist: " + folderId);
        return folderId;
    }

    public boolean hasFolderPrivilegeUnsafe(AuthCtx authCtx, String folderId, ProjectFolderLevelPrivilegeType type) {
        // Also throws not found for an unknown folder id; ROOT grants every privilege to anyone.
        if (ROOT.equals(getProjectFolderIdOrRoot(folderId))) return true;
        ProjectFolder folder = find(read(), folderId);
        String user = authCtx == null ? null : authCtx.getAssociatedDSSUser();
        // The folder's owner holds every privilege on it.
        if (user != null && user.equals(folder.owner)) return true;
        for (FolderPermission p : folder.permissions) {
            // An entry granting ADMIN counts for every privilege type.
            boolean grants = p.privileges.contains(type) || p.privileges.contains(ProjectFolderLevelPrivilegeType.ADMIN);
            if (!grants) continue;
            if (user != null && user.equals(p.user)) return true;
            // An entry matches by user or by group; a null authCtx matches neither.
            if (p.group != null && authCtx != null && authCtx.getGroups().contains(p.group)) return true;
        }
        return false;
    }

    /** Puts the project in the folder (nothing to write for the root), in the thread's write transaction. */
    public void addProjectToFolder(String folderId, String projectKey) {
        String id = getProjectFolderIdOrRoot(folderId);
        FoldersFile f = read();
        // anyMatch stops at the first folder whose list held the key, and changed is then true.
        boolean changed = f.folders.stream().anyMatch(x -> x.projectKeys.remove(projectKey));
        if (!ROOT.equals(id)) {
            // The key is added after the removal, so moving a project into the folder it is
            // already in still writes the file.
            find(f, id).projectKeys.add(projectKey);
            changed = true;
        }
        if (changed) TransactionContext.retrieveWrite().writeObject(FILE, f);
    }

    public void removeProjectFromFolders(String projectKey) {
        addProjectToFolder(ROOT, projectKey);
    }

    /** The path of the folder the project is in, such as {@code /Sales/Europe}; {@code /} for the root. */
    public String getProjectLocation(String projectKey) {
        FoldersFile f = read();
        ProjectFolder folder = f.folders.stream().filter(x -> x.projectKeys.contains(projectKey)).findFirst().orElse(null);
        StringBuilder path = new StringBuilder();
        // Walks up the parents, prepending each name: a project in Europe whose parent is Sales
        // gives /Sales/Europe. The walk stops at 100 levels, so a parent cycle cannot loop
        // forever.
        for (int depth = 0; folder != null && depth < 100; depth++) {
            path.insert(0, "/" + folder.name);
            // A parent id that matches no folder ends the walk, as if the top had been reached.
            folder = folder.parentId == null ? null : find(f, folder.parentId);
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    /**
     * Drops from the folders the projects that no longer exist, and moves to the root the folders
     * whose parent is gone, in a write transaction of its own; only counts them on a dry run.
     * Returns how many were fixed.
     */
    public int cleanUpProjectFolders_NT(boolean dryRun) {
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            FoldersFile f = read();
            int fixed = 0;
            for (ProjectFolder folder : f.folders) {
                int before = folder.projectKeys.size();
                // A project exists while its params.json exists in the transaction.
                folder.projectKeys.removeIf(k -> !t.exists("projects/" + k + "/params.json"));
                fixed += before - folder.projectKeys.size();
                // Folders whose parent is gone move to the top rather than being deleted, so they
                // keep their projects.
                if (folder.parentId != null && find(f, folder.parentId) == null) {
                    folder.parentId = null;
                    fixed++;
                }
            }
            // A dry run counts the same fixes but neither writes nor commits.
            if (fixed > 0 && !dryRun) {
                t.writeObject(FILE, f);
                t.commit("Clean up project folders");
            }
            return fixed;
        }
    }
}
