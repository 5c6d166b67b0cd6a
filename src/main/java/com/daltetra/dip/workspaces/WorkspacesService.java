/*
 * Keeps workspaces in WorkspacesDAO and the story documents that story objects point to by id.
 * Lookups attach the caller's rights, computed by the workspace permissions service, to each
 * workspace they return. Every object edit reloads the stored workspace with getMandatory, changes
 * its object list and saves the whole workspace back, so the caller's copy is read only for its
 * key. Story documents are written inside a write transaction opened as the logged-in user and
 * committed once every write is done. createDatastories and updateDatastory set story ids on the
 * objects they are given, so those objects must be saved afterwards for the ids to be kept.
 */
package com.daltetra.dip.workspaces;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.IWorkspacePermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;

/**
 * Workspaces and their objects. Reads and writes run in the thread's transaction, except the data
 * stories' ones (suffix {@code _NT} or named so), which open their own.
 */
@Service
public class WorkspacesService {
    static DKULogger logger = DKULogger.getLogger("dku.workspaces");

    @Autowired private WorkspacesDAO workspacesDAO;
    @Autowired private IWorkspacePermissionsService workspacePermissionsService;
    @Autowired private InterestsService interestsService;
    @Autowired private TransactionService transactionService;

    /**
     * matches needs the whole string to match, so only non-empty keys of ASCII letters, digits and
     * underscores pass: "my_ws2" passes, while "my-ws" and "" fail. A null key is rejected before
     * matches is called.
     */
    public static boolean isValidWorkspaceKey(String workspaceKey) {
        return workspaceKey != null && workspaceKey.matches("[A-Za-z0-9_]+");
    }

    /**
     * Uses getOrNull, so an unknown key gives false rather than the failure getMandatory gives.
     */
    public boolean hasWorkspace(String workspaceKey) {
        return workspacesDAO.getOrNull(workspaceKey) != null;
    }

    /** The workspaces the caller may read, with the caller's rights on each. */
    public List<Workspace> listAccessibleWorkspacesUnsafe(AuthCtx authCtx) {
        // Rights are computed once per workspace and written to currentUserPermissions before the
        // filter reads that field. Workspaces without read rights are dropped, so an empty result
        // can mean that none is readable or that none is stored.
        return workspacesDAO.listUnsafe().stream().peek(w -> w.currentUserPermissions = workspacePermissionsService.getCurrentUserPermissions(authCtx, w))
                .filter(w -> w.currentUserPermissions.mayRead()).collect(Collectors.toList());
    }

    /** Stores the new workspace; a user that creates it becomes one of its admins. */
    public void createWorkspace(AuthCtx authCtx, Workspace workspace) {
        // A caller with no associated user adds no admin entry.
        String login = authCtx.getAssociatedDSSUser();
        // An admin entry is added only when no entry already makes this login admin, so an entry
        // given as admin is never doubled. A non-admin entry for the same user stays, and the
        // admin entry is added beside it. Null entries are skipped in this check.
        if (login != null && workspace.permissions.stream().noneMatch(p -> p != null && login.equals(p.user) && p.admin)) {
            workspace.permissions.add(BasePermissions.userAdmin(login));
        }
        workspacesDAO.save(workspace);
        logger.info("Created workspace " + workspace.workspaceKey);
    }

    /** Deletes the workspace and the documents of its data stories. */
    public void deleteWorkspace(String workspaceKey) {
        // An unknown key fails here, before anything is deleted.
        Workspace workspace = workspacesDAO.getMandatory(workspaceKey);
        for (Workspace.WorkspaceObject o : workspace.workspaceObjects) {
            // Story documents are stored apart from the workspace, so they are deleted first, one
            // per object. Objects with no story, or with a story that has no id, are skipped.
            if (o.story != null && o.story.id != null) workspacesDAO.deleteStory(o.story.id);
        }
        workspacesDAO.delete(workspaceKey);
    }

    /** The workspace with the caller's rights on it; null if there is none with this key. */
    public Workspace getWorkspace(AuthCtx authCtx, String workspaceKey) {
        // Unlike the four-argument overload, an unknown key gives null rather than a failure. When
        // the workspace is found, rights are always attached.
        Workspace workspace = workspacesDAO.getOrNull(workspaceKey);
        if (workspace != null) workspace.currentUserPermissions = workspacePermissionsService.getCurrentUserPermissions(authCtx, workspace);
        return workspace;
    }

    /**
     * The workspace (404 if none), with the caller's rights on it if withPermissions, and with each
     * object's display text (the referenced object's id, the story's title, the link's name) if
     * withObjectDisplay.
     */
    public Workspace getWorkspace(AuthCtx authCtx, String workspaceKey, boolean withPermissions, boolean withObjectDisplay) {
        Workspace workspace = workspacesDAO.getMandatory(workspaceKey);
        if (withPermissions) workspace.currentUserPermissions = workspacePermissionsService.getCurrentUserPermissions(authCtx, workspace);
        if (withObjectDisplay) {
            for (Workspace.WorkspaceObject o : workspace.workspaceObjects) {
                // A display text that is already set is kept. Otherwise the first present of
                // reference, story and link is used, and the appId is used when none is present.
                // Example: a link whose name is null shows its url.
                if (o.displayText != null) continue;
                if (o.reference != null) o.displayText = o.reference.id;
                else if (o.story != null) o.displayText = o.story.title;
                else if (o.htmlLink != null) o.displayText = o.htmlLink.name != null ? o.htmlLink.name : o.htmlLink.url;
                else o.displayText = o.appId;
            }
        }
        return workspace;
    }

    /** The stored workspace, 404 if none; no permission check. */
    public Workspace getRawWorkspaceUnsafe(String workspaceKey) {
        return workspacesDAO.getMandatory(workspaceKey);
    }

    public void updateWorkspace(AuthCtx authCtx, Workspace workspace) {
        workspacesDAO.save(workspace);
        logger.info(authCtx + " updated workspace " + workspace.workspaceKey);
    }

    public void checkPerm(AuthCtx authCtx, String workspaceKey, Privileges.WorkspaceLevelPrivilegeType[] types) throws DKUSecurityException {
        // Delegates the check; a missing privilege surfaces as DKUSecurityException.
        workspacePermissionsService.checkWorkspacePrivileges(authCtx, workspaceKey, types);
    }

    public void enrichWithInterest_NT(AuthCtx authCtx, Workspace workspace) {
        // Applies the list form to all of the workspace's objects.
        enrichWithInterest_NT(authCtx, workspace.workspaceKey, workspace.workspaceObjects);
    }

    /** Sets on each object that references a project's object the users' interest in that object. */
    public void enrichWithInterest_NT(AuthCtx authCtx, String workspaceKey, List<Workspace.WorkspaceObject> objects) {
        for (Workspace.WorkspaceObject o : objects) {
            // Objects without a reference, or whose reference has a null type, keep whatever
            // interest they had.
            if (o.reference != null && o.reference.type != null) {
                o.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, o.reference.type, o.reference.projectKey, o.reference.id);
            }
        }
    }

    public static Workspace.WorkspaceObject findObjectWithId(Workspace workspace, String objectId) {
        // Scans the objects in list order and returns the first match, or null when none matches.
        // Because it uses Objects.equals, a null objectId matches an object whose id is null.
        return workspace.workspaceObjects.stream().filter(o -> Objects.equals(o.id, objectId)).findFirst().orElse(null);
    }

    /** The object with this id if it references a dataset; null otherwise. */
    public static Workspace.WorkspaceObject findDatasetWithId(Workspace workspace, String objectId) {
        Workspace.WorkspaceObject o = findObjectWithId(workspace, objectId);
        // The type is an enum, so comparing with == is exact.
        return o != null && o.reference != null && o.reference.type == ITaggingService.TaggableType.DATASET ? o : null;
    }

    /** Everything but an HTML link shares what a project holds. */
    public static boolean needsShareToWorkspaceRights(Workspace.WorkspaceObject object) {
        return object.htmlLink == null;
    }

    /** Adds the object to the stored workspace and returns its new id. */
    public String addObject(AuthCtx authCtx, String workspaceKey, Workspace.WorkspaceObject object) {
        Workspace workspace = workspacesDAO.getMandatory(workspaceKey);
        // Draws 7-character alphanumeric ids until one is unused in this workspace, so an id is
        // unique only within its workspace. Any id the caller set on the object is overwritten.
        do {
            object.id = RandomStringUtils.randomAlphanumeric(7);
        } while (findObjectWithId(workspace, object.id) != null);
        // addedBy and addedOn overwrite whatever the caller set. updateWorkspaceObject copies them
        // forward, so they keep the values set by this add.
        object.addedBy = authCtx.getAssociatedDSSUserOrIdentifier();
        object.addedOn = System.currentTimeMillis();
        workspace.workspaceObjects.add(object);
        workspacesDAO.save(workspace);
        return object.id;
    }

    /** Removes the objects (by id) from the stored workspace; whether any was there. */
    public boolean removeObjects(AuthCtx authCtx, Workspace workspace, List<Workspace.WorkspaceObject> objects) {
        Workspace stored = workspacesDAO.getMandatory(workspace.workspaceKey);
        // Only ids count, so the given objects may be partial copies. Null objects are skipped. A
        // non-null object with a null id removes stored objects whose id is also null.
        List<String> ids = objects.stream().filter(Objects::nonNull).map(o -> o.id).collect(Collectors.toList());
        // Example: with stored ids [a, b, c], giving [b, x] leaves [a, c] and returns true. Giving
        // [x] alone saves nothing and returns false.
        boolean removed = stored.workspaceObjects.removeIf(o -> ids.contains(o.id));
        if (removed) workspacesDAO.save(stored);
        return removed;
    }

    /** Replaces the stored object of the same id with the new data, which keeps the object's story document. */
    public void updateWorkspaceObject(AuthCtx authCtx, Workspace workspace, Workspace.WorkspaceObject newData) {
        Workspace stored = workspacesDAO.getMandatory(workspace.workspaceKey);
        Workspace.WorkspaceObject old = findObjectWithId(stored, newData.id);
        if (old == null) throw new NotFoundException("Workspace object " + newData.id + " cannot be found in workspace " + workspace.workspaceKey);
        // The original add metadata is kept, whatever newData carries.
        newData.addedBy = old.addedBy;
        newData.addedOn = old.addedOn;
        // old was taken from this same list, so its slot is replaced and the object keeps its
        // position in the list.
        stored.workspaceObjects.set(stored.workspaceObjects.indexOf(old), newData);
        workspacesDAO.save(stored);
    }

    // ---------------------------------------------------------
    // Data stories
    // ---------------------------------------------------------

    /** Writes a document for each story among the objects and gives the story its id. */
    public void createDatastories(AuthCtx authCtx, Workspace workspace, List<Workspace.WorkspaceObject> objects) throws DKUSecurityException {
        List<Workspace.WorkspaceObject> stories = objects.stream().filter(o -> o != null && o.story != null).collect(Collectors.toList());
        // No transaction is opened when there is nothing to write.
        if (stories.isEmpty()) return;
        // try-with-resources closes the transaction even when a write throws. The commit is
        // reached only after every story has been written.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            for (Workspace.WorkspaceObject o : stories) {
                // Each story gets a fresh 10-character id, which replaces any id it had. The same
                // id is put on the object and on its document, which is how the object finds its
                // document later.
                o.story.id = RandomStringUtils.randomAlphanumeric(10);
                WorkspacesDAO.Datastory doc = new WorkspacesDAO.Datastory();
                doc.id = o.story.id;
                doc.workspaceKey = workspace.workspaceKey;
                doc.createdBy = authCtx.getAssociatedDSSUserOrIdentifier();
                doc.createdOn = System.currentTimeMillis();
                writeStory(doc, o.story);
            }
            t.commit("Created data stories in workspace " + workspace.workspaceKey);
        }
    }

    /** Deletes the documents of the stories among the objects (null objects are skipped). */
    public void deleteDatastories(AuthCtx authCtx, Workspace workspace, List<Workspace.WorkspaceObject> objects) throws DKUSecurityException {
        List<String> ids = objects.stream().filter(o -> o != null && o.story != null && o.story.id != null)
                .map(o -> o.story.id).collect(Collectors.toList());
        // Opens no transaction when no object has a story id.
        if (ids.isEmpty()) return;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            ids.forEach(workspacesDAO::deleteStory);
            t.commit("Deleted data stories of workspace " + workspace.workspaceKey);
        }
    }

    /** Writes the new title and references of the object's story in its document (404 if the object is not in the workspace). */
    public void updateDatastory(AuthCtx authCtx, Workspace workspace, Workspace.WorkspaceObject newData) throws DKUSecurityException {
        // Unlike updateWorkspaceObject, the old object comes from the caller's workspace, not from
        // a reload through the DAO.
        Workspace.WorkspaceObject old = findObjectWithId(workspace, newData.id);
        if (old == null) throw new NotFoundException("Workspace object " + newData.id + " cannot be found in workspace " + workspace.workspaceKey);
        // When neither the old nor the new object has a story, there is nothing to write and no
        // transaction is opened.
        if (newData.story == null && old.story == null) return;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // If the new data drops the story, its document is deleted. If the old story has no id
            // and the new data has none, only the commit runs.
            if (old.story != null && old.story.id != null && newData.story == null) {
                workspacesDAO.deleteStory(old.story.id);
            } else if (newData.story != null) {
                // Example: an old story with id "s1" makes the new story's id "s1", whatever id
                // newData carried. When the old object has no story, a new random id is drawn.
                newData.story.id = old.story != null && old.story.id != null ? old.story.id : RandomStringUtils.randomAlphanumeric(10);
                // The stored document is read back so its creation fields survive. Only a missing
                // document gets fresh creation data.
                WorkspacesDAO.Datastory doc = workspacesDAO.getStoryOrNull(newData.story.id);
                if (doc == null) {
                    doc = new WorkspacesDAO.Datastory();
                    doc.id = newData.story.id;
                    doc.workspaceKey = workspace.workspaceKey;
                    doc.createdBy = authCtx.getAssociatedDSSUserOrIdentifier();
                    doc.createdOn = System.currentTimeMillis();
                }
                writeStory(doc, newData.story);
            }
            t.commit("Updated data story in workspace " + workspace.workspaceKey);
        }
    }

    /**
     * Copies only the title and references onto the document and stamps lastModifiedOn before
     * saving. The id, workspace and creation fields stay as the caller set them, and the caller
     * opens the transaction.
     */
    private void writeStory(WorkspacesDAO.Datastory doc, Workspace.Story story) {
        doc.title = story.title;
        doc.references = story.references;
        doc.lastModifiedOn = System.currentTimeMillis();
        workspacesDAO.saveStory(doc);
    }

    /** All the workspaces, with no permission check. */
    public List<Workspace> listWorkspacesUnsafe() {
        return workspacesDAO.listUnsafe();
    }

    /** The keys of the workspaces that hold a reference to the object. */
    public List<String> listAllWorkspacesContainingObject(String projectKey, ITaggingService.TaggableType type, String id) {
        // Scans every stored workspace and its objects. The type is compared by identity, and
        // projectKey and id with Objects.equals, so nulls match nulls. Each workspace key appears
        // once, even when the workspace holds several matching objects.
        return workspacesDAO.listUnsafe().stream()
                .filter(w -> w.workspaceObjects.stream().anyMatch(o -> o.reference != null && o.reference.type == type
                        && Objects.equals(o.reference.projectKey, projectKey) && Objects.equals(o.reference.id, id)))
                .map(w -> w.workspaceKey).collect(Collectors.toList());
    }
}
