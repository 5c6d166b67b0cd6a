package com.daltetra.dip.server.services;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

import com.daltetra.dip.security.Privileges.ProjectFolderLevelPrivilegeType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * The folders projects are sorted in, stored as {@code config/project-folders/<id>.json}; the root
 * folder has no file. Read in the thread's transaction.
 */
@Service
public class ProjectFoldersService {
    public static final String ROOT_ID = "ROOT";

    public static class ProjectFolder {
        public String id;
        public String name;
        public String owner;
        public List<PermissionItem> permissions = new ArrayList<>();

        public static class PermissionItem {
            public String user;
            public String group;
            public List<ProjectFolderLevelPrivilegeType> privileges = new ArrayList<>();

            public boolean grants(ProjectFolderLevelPrivilegeType type) {
                if (privileges.contains(ProjectFolderLevelPrivilegeType.ADMIN) || privileges.contains(type)) return true;
                return type == ProjectFolderLevelPrivilegeType.READ && privileges.contains(ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);
            }
        }
    }

    /** The root folder's id for a blank id, else the id of an existing folder. */
    public String getProjectFolderIdOrRoot(String folderId) {
        if (StringUtils.isBlank(folderId) || ROOT_ID.equals(folderId)) return ROOT_ID;
        return getMandatory(folderId).id;
    }

    public ProjectFolder getMandatory(String folderId) {
        ProjectFolder folder = null;
        if (folderId.matches("[A-Za-z0-9_-]+")) {
            folder = TransactionContext.retrieve().readObjectUnsafe("project-folders/" + folderId + ".json", ProjectFolder.class);
        }
        if (folder == null) throw new NotFoundException("Project folder does not exist: " + folderId);
        folder.id = folderId;
        return folder;
    }
}
