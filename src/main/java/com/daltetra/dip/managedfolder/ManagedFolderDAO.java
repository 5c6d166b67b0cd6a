/*
 * Binds the generic project-object store to managed folders kept under "managed_folders". locate
 * writes the project key and id of a folder's storage location onto the loaded object. getLoc
 * gives that location back from the object.
 */
package com.daltetra.dip.managedfolder;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.util.AnyLoc;

/**
 * The managed folders of projects, stored as {@code config/projects/<KEY>/managed_folders/<id>.json}.
 */
@Service
public class ManagedFolderDAO extends ProjectObjectsDAO<ManagedFolder> {
    public ManagedFolderDAO() {
        super("managed_folders", "Managed folder", ManagedFolder.class);
    }

    @Override
    protected void locate(ManagedFolder mf, String projectKey, String id) {
        mf.projectKey = projectKey;
        mf.id = id;
    }

    @Override
    protected AnyLoc getLoc(ManagedFolder mf) {
        return new AnyLoc(mf.projectKey, mf.id);
    }
}
