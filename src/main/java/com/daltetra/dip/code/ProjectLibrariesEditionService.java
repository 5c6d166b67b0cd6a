/*
 * Merges a project's git-backed external libraries into an already-built tree of its library
 * folder. Each folder a reference points to carries that reference, and paths not yet on disk
 * appear as new empty folder nodes. The references and the caller's admin right are read together
 * in one short read transaction. The tree is then changed in place outside that transaction, and
 * the same list that was passed in is returned.
 */
package com.daltetra.dip.code;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.plugins.dev.FolderEditorService.FolderContent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.GitReferencesService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * The project's library as its editors show it: the files of {@code lib/}, with the folders that
 * mirror a git repository marked by their reference, and those not pulled yet listed as empty folders.
 */
@Service
public class ProjectLibrariesEditionService {
    @Autowired private GitReferencesService gitReferencesService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;

    /** Completes the listing of the library; the login of a reference is shown to the project's admins only. */
    public List<FolderContent> autocompleteProjectLibrariesContent_NT(AuthCtx authCtx, String projectKey, List<FolderContent> contents) {
        Map<String, GitModel.GitReference> refs;
        boolean projectAdmin;
        try (Transaction t = transactionService.beginRead()) {
            refs = gitReferencesService.getProjectExternalLibraries(projectKey).gitReferences;
            projectAdmin = permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        for (Map.Entry<String, GitModel.GitReference> e : refs.entrySet()) {
            // The login is cleared on the reference object itself before that object is attached
            // to a node below.
            if (!projectAdmin) e.getValue().remoteLogin = null;
            List<FolderContent> level = contents;
            FolderContent node = null;
            String path = null;
            // Walks the key one path segment at a time. For example, "ext/repo" visits "ext" and
            // then "ext/repo", creating each missing folder node with the path built so far.
            for (String name : e.getKey().split("/")) {
                path = path == null ? name : path + "/" + name;
                node = find(level, name);
                if (node == null) {
                    node = new FolderContent();
                    node.name = name;
                    node.path = path;
                    node.folder = true;
                    node.children = new ArrayList<>();
                    level.add(node);
                }
                // The walk stops at a node whose children are null, such as a file. The reference
                // then goes to the last node reached, and only if that node is a folder.
                if (node.children == null) break;
                level = node.children;
            }
            // node stays null only when the key splits into no segments at all, e.g. "/".
            if (node != null && node.folder) node.gitReference = e.getValue();
        }
        return contents;
    }

    /**
     * Linear search of the siblings by exact, case-sensitive name; returns the first match, or
     * null.
     */
    private static FolderContent find(List<FolderContent> level, String name) {
        for (FolderContent c : level) {
            if (c.name.equals(name)) return c;
        }
        return null;
    }
}
