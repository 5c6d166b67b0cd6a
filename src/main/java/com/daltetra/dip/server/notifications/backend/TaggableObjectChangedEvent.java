/*
 * Describes one change to a taggable object, which is located by project key, type and id,
 * together with who made the change and what was done. The two full constructors name the event
 * object-change; one takes an authentication context and the other a bare login. The one-argument
 * constructor lets subclasses choose their own name. Optional extras are public fields set after
 * construction: details, the new id, the project edit subtype, the metadata diff and the related
 * projects. withDetails returns the event so calls can be chained.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A change to a taggable object (a project, a dataset, ...).
 */
public class TaggableObjectChangedEvent extends BackendEvent {
    /** Which part of a project's settings a save changes. */
    public enum ProjectEditSubtype {
        UNKNOWN, SUMMARY_ONLY, PERMISSIONS_ONLY, LOCAL_SETTINGS_ONLY, LOCAL_SETTINGS_AND_EXPOSED_ONLY
    }

    /** What was done to the object. */
    public enum ActionType {
        JUPYTER_NOTEBOOK_EDIT,
        LAMBDA_SERVICE_CREATE,
        LAMBDA_SERVICE_EDIT,
        LAMBDA_SERVICE_DELETE,
        LAMBDA_SERVICE_PACKAGE,
        CREATE,
        EDIT,
        RENAME,
        DELETE,
        EDIT_COLLABORATIVE_METADATA,
        PROJECT_CREATE,
        PROJECT_EDIT,
        PROJECT_DELETE;

        /**
         * Creation covers the generic, project and lambda service kinds. Edits, renames, packaging
         * and notebook edits count as neither creation nor deletion.
         */
        public boolean isCreation() {
            return this == CREATE || this == PROJECT_CREATE || this == LAMBDA_SERVICE_CREATE;
        }

        public boolean isDeletion() {
            return this == DELETE || this == PROJECT_DELETE || this == LAMBDA_SERVICE_DELETE;
        }

        public boolean isRenaming() {
            return this == RENAME;
        }
    }

    /** What a metadata edit changed. */
    public static class MetadataDiff {
        public boolean renamed;
    }

    public ITaggingService.TaggableType objectType;
    public String projectKey;
    public String objectId;
    public AuthCtx authCtx;
    public ActionType action;
    /** Who made the change, when it is known by login only (a background task's owner). */
    public String user;
    /** What else the change is about (e.g. the package that was built). */
    public JsonObject details;
    /** The new id of a renamed object. */
    public String newObjectId;
    public ProjectEditSubtype projectEditSubtype;
    /**
     * Starts as a diff whose renamed flag is false, so listeners can read it without a null check.
     */
    public MetadataDiff metadataDiff = new MetadataDiff();
    /** Projects linked to the changed one (exposed objects) before and after the change. */
    public List<String> relatedProjectsBeforeAndAfter = new ArrayList<>();

    /**
     * Sets only the name. objectType, projectKey, objectId and action stay null until the caller
     * assigns them.
     */
    public TaggableObjectChangedEvent(String name) {
        super(name);
    }

    public TaggableObjectChangedEvent(ITaggingService.TaggableType objectType, String projectKey, String objectId, AuthCtx authCtx, ActionType action) {
        super("object-change");
        this.objectType = objectType;
        this.projectKey = projectKey;
        this.objectId = objectId;
        this.authCtx = authCtx;
        this.action = action;
    }

    /**
     * Same as the authCtx constructor, except that authCtx stays null and user carries the login
     * instead.
     */
    public TaggableObjectChangedEvent(ITaggingService.TaggableType objectType, String projectKey, String objectId, String user, ActionType action) {
        super("object-change");
        this.objectType = objectType;
        this.projectKey = projectKey;
        this.objectId = objectId;
        this.user = user;
        this.action = action;
    }

    public TaggableObjectsService.TaggableObjectRef getTaggableObjectRef() {
        // Built from the current field values on every call, so it reflects later changes to
        // projectKey, objectType or objectId.
        return new TaggableObjectsService.TaggableObjectRef(projectKey, objectType, objectId);
    }

    public TaggableObjectChangedEvent withDetails(JsonObject details) {
        this.details = details;
        return this;
    }
}
