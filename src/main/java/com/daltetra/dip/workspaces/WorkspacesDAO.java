/*
 * Stores workspaces and data-story documents as JSON through the thread's transaction. The
 * workspace key is not relied on from inside the file; it is restored from the file name on every
 * read. save strips the per-caller fields so they never reach storage.
 */
package com.daltetra.dip.workspaces;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * The workspaces, stored as {@code config/workspaces/<key>.json}, and their data stories, as
 * {@code config/datastories/<id>.json}; read and written in the thread's transaction, with no
 * permission check.
 */
@Service
public class WorkspacesDAO {
    static String path(String workspaceKey) {
        // For example, key sales maps to workspaces/sales.json.
        return "workspaces/" + workspaceKey + ".json";
    }

    static String storyPath(String storyId) {
        return "datastories/" + storyId + ".json";
    }

    public List<Workspace> listUnsafe() {
        // Reads each JSON name under workspaces; any name whose file reads back as null is
        // skipped.
        return TransactionContext.retrieve().listJsonNames("workspaces").stream()
                .map(this::getOrNull).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The workspace; null if there is none with this key. */
    public Workspace getOrNull(String workspaceKey) {
        Workspace w = TransactionContext.retrieve().readObjectUnsafe(path(workspaceKey), Workspace.class);
        // The key comes from the file name and overrides any stored value.
        if (w != null) w.workspaceKey = workspaceKey;
        return w;
    }

    public Workspace getMandatory(String workspaceKey) {
        Workspace w = getOrNull(workspaceKey);
        if (w == null) throw new NotFoundException("Workspace does not exist: " + workspaceKey);
        return w;
    }

    public void save(Workspace workspace) {
        // The per-caller fields are cleared on the passed object itself, so a caller still holding
        // it loses them after saving.
        workspace.currentUserPermissions = null;
        workspace.workspaceObjects.forEach(o -> o.interest = null);
        // The path comes from workspaceKey, so a changed key writes a new file and leaves the old
        // one in place.
        TransactionContext.retrieveWrite().writeObject(path(workspace.workspaceKey), workspace);
    }

    public void delete(String workspaceKey) {
        // Deletes only the workspace file; its story documents are not removed here.
        TransactionContext.retrieveWrite().delete(path(workspaceKey));
    }

    public Datastory getStoryOrNull(String storyId) {
        // Returns null when no document exists; unlike getOrNull, the id is not restored from the
        // path.
        return TransactionContext.retrieve().readObjectUnsafe(storyPath(storyId), Datastory.class);
    }

    public void saveStory(Datastory story) {
        // The path comes from story.id, which must be set before saving.
        TransactionContext.retrieveWrite().writeObject(storyPath(story.id), story);
    }

    public void deleteStory(String storyId) {
        // Checked first, so deleting a story that does not exist does nothing.
        if (TransactionContext.retrieve().exists(storyPath(storyId))) {
            TransactionContext.retrieveWrite().delete(storyPath(storyId));
        }
    }

    /** The document of a data story of a workspace. */
    public static class Datastory {
        public String id;
        public String workspaceKey;
        public String title;
        public List<TaggableObjectsService.TaggableObjectRef> references;
        public String createdBy;
        public long createdOn;
        public long lastModifiedOn;
    }
}
