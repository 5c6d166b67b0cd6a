package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.google.gson.JsonObject;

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
        LAMBDA_SERVICE_PACKAGE
    }

    public ITaggingService.TaggableType objectType;
    public String projectKey;
    public String objectId;
    public AuthCtx authCtx;
    public ActionType action;
    /** What else the change is about (e.g. the package that was built). */
    public JsonObject details;

    public TaggableObjectChangedEvent(String name) {
        super(name);
    }

    public TaggableObjectChangedEvent(ITaggingService.TaggableType objectType, String projectKey, String objectId, AuthCtx authCtx, ActionType action) {
        super("taggable-object-changed");
        this.objectType = objectType;
        this.projectKey = projectKey;
        this.objectId = objectId;
        this.authCtx = authCtx;
        this.action = action;
    }

    public TaggableObjectChangedEvent withDetails(JsonObject details) {
        this.details = details;
        return this;
    }
}
