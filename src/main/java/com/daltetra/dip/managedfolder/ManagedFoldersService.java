/*
 * Creates, renames, saves and deletes managed folders and their directories. Reads and saves go
 * through ManagedFolderDAO. save checks the id and, for a new folder, that the id is still free
 * before writing; it can also drop the project's cached flow graph. create saves and then makes
 * the directory through a handler. performDeletion removes the folder from what the project
 * shares, deletes the settings and, if asked, the files. rename reads and writes the JSON file
 * directly in the thread's transaction.
 */
package com.daltetra.dip.managedfolder;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionOptions;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * The managed folders of projects, changed in the thread's write transaction.
 */
@Service
public class ManagedFoldersService {
    static DKULogger logger = DKULogger.getLogger("dku.managedfolders");

    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private ProjectsService projectsService;

    static String dir(String projectKey) {
        // The same layout as the DAO's storage, relative to the config directory.
        return "projects/" + projectKey + "/managed_folders";
    }

    /** Gives the folder a new display name, unique in the project; its id, and so the flow, stay. */
    public void rename(String projectKey, String id, String newName) {
        if (StringUtils.isBlank(newName)) throw new IllegalArgumentException("The new name of the managed folder is empty");
        // The id becomes part of a file path here, so ids holding '/' or '..' are refused; for
        // example "../x" is refused.
        if (id == null || id.contains("/") || id.contains("..")) throw new IllegalArgumentException("Invalid managed folder id: " + id);
        Transaction t = TransactionContext.retrieve();
        String path = dir(projectKey) + "/" + id + ".json";
        ManagedFolder mf = t.readObjectUnsafe(path, ManagedFolder.class);
        if (mf == null) throw new NotFoundException("Managed folder does not exist: " + projectKey + "." + id);
        // Every other folder of the project is read to check the name is unused. The folder's own
        // entry is skipped, so renaming it to its current name succeeds.
        for (String n : t.listJsonNames(dir(projectKey))) {
            ManagedFolder other = n.equals(id) ? null : t.readObjectUnsafe(dir(projectKey) + "/" + n + ".json", ManagedFolder.class);
            if (other != null && newName.equals(other.name)) throw new IllegalArgumentException("Managed folder name already used: " + newName);
        }
        mf.name = newName;
        // The folder is read through retrieve and written through retrieveWrite. Only its name
        // changes; all other settings are written back as they were read.
        TransactionContext.retrieveWrite().writeObject(path, mf);
    }

    public ManagedFolder getOrNull(String projectKey, String id) {
        return managedFolderDAO.getOrNullUnsafe(projectKey, id);
    }

    public ManagedFolder getMandatoryUnsafe(String projectKey, String id) {
        return managedFolderDAO.getMandatoryUnsafe(projectKey, id);
    }

    /** The folder, for an update in the thread's write transaction. */
    public ManagedFolder getMandatory(String projectKey, String id) {
        return managedFolderDAO.getMandatory(projectKey, id);
    }

    /** Stores the folder's settings; a new one must not exist yet; the flow is rebuilt when asked. */
    public void save(ManagedFolder mf, boolean isNew, boolean invalidateFlow) {
        // Examples: "my-folder_1" passes, while "my folder" and "a.b" are refused. The check runs
        // on every save, updates included.
        if (mf.id == null || !mf.id.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Invalid managed folder id: " + mf.id);
        // Only new folders are checked for an existing id; a save with isNew false writes over the
        // stored folder.
        if (isNew && managedFolderDAO.exists(mf.projectKey, mf.id)) {
            throw new IllegalArgumentException("The managed folder '" + mf.id + "' already exists in project " + mf.projectKey);
        }
        managedFolderDAO.save(mf);
        if (invalidateFlow) flowGraphService.invalidateCache(mf.projectKey);
    }

    /** Adds the folder to its project, as the caller, and makes its directory. */
    public void create(ManagedFolder mf, AuthCtx authCtx) throws Exception {
        // The settings are stored before the directory is made, so if building the handler fails
        // (for example, the caller may not use the connection), the settings remain.
        save(mf, true, true);
        try (ManagedFolderHandler h = mf.buildHandler(authCtx)) {
            // forceMkdir also makes missing parent folders and does nothing if the directory
            // already exists.
            FileUtils.forceMkdir(h.getRoot());
        }
    }

    /**
     * Removes the folder from its project and from what the project shares; its files go too when the
     * options (null: none) ask to drop the data.
     */
    public void performDeletion(AuthCtx authCtx, String projectKey, String id, DeletionOptions options) throws Exception {
        // The folder is loaded before its settings are deleted, so its params are still at hand to
        // find its files.
        ManagedFolder mf = getMandatory(projectKey, id);
        SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
        // Only shared entries of type MANAGED_FOLDER with this id are removed, so another kind of
        // object with the same local name stays shared. The project is saved only when something
        // was removed.
        if (project.exposedObjects.objects.removeIf(eo -> eo.type == ITaggingService.TaggableType.MANAGED_FOLDER && id.equals(eo.localName))) {
            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY);
        }
        // The settings are gone before any file is deleted, so a failure while dropping the files
        // leaves the files without settings.
        managedFolderDAO.delete(projectKey, id);
        if (options != null && options.dropData) {
            try (ManagedFolderHandler h = mf.buildHandler(authCtx)) {
                // Unlike clear, this removes the root directory itself along with everything in
                // it.
                FileUtils.deleteDirectory(h.getRoot());
            }
            logger.info("Dropped the files of managed folder " + mf.getFullId());
        }
    }
}
