/*
 * Workspace model persisted as JSON. Some of its fields are filled for one caller, and
 * WorkspacesDAO.save clears them before writing. Each WorkspaceObject says what it holds through
 * one of reference, appId, story or htmlLink.
 */
package com.daltetra.dip.workspaces;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;

/**
 * A workspace: objects of projects (by reference), apps, data stories and HTML links shared with its
 * members. Stored as {@code config/workspaces/<key>.json}.
 */
public class Workspace {
    public String workspaceKey;
    public String displayName;
    public String color;
    public String description;
    public List<BasePermissions.PermissionItem> permissions = new ArrayList<>();
    public List<WorkspaceObject> workspaceObjects = new ArrayList<>();

    /** The caller's rights; filled when the workspace is read for a caller, never stored. */
    public BasePermissions.Permissions currentUserPermissions;

    /** One of: a reference to an object of a project, an app, a data story, an HTML link. */
    public static class WorkspaceObject {
        public String id;
        /**
         * Set when the entry points to a project object; the other kinds of entry use appId, story
         * or htmlLink instead.
         */
        public TaggableObjectsService.TaggableObjectRef reference;
        public String appId;
        public Story story;
        public HtmlLink htmlLink;
        public String displayText;
        public String addedBy;
        public long addedOn;

        /** Users' interest in the referenced object; filled for a caller, never stored. */
        public InterestsInternalDB.Interest interest;
    }

    /** A data story: a title and the objects it tells about; its document is kept under its id. */
    public static class Story {
        /**
         * Also names its document, read and written by WorkspacesDAO as datastories/<id>.json.
         */
        public String id;
        public String title;
        public List<TaggableObjectsService.TaggableObjectRef> references = new ArrayList<>();
    }

    public static class HtmlLink {
        public String name;
        public String url;
        public String description;
    }

    /** The workspace as the owner of its discussions: no project, its key as id and workspace. */
    public TaggableObjectsService.TaggableObjectRef getRef() {
        // For example, key sales gives a ref with a null project, type WORKSPACE, and sales in
        // both the id and the workspace position.
        return new TaggableObjectsService.TaggableObjectRef(null, ITaggingService.TaggableType.WORKSPACE, workspaceKey, workspaceKey);
    }
}
