package com.daltetra.dip.server.notifications.backend;

/**
 * A change to a taggable object (a project, a dataset, ...).
 */
public class TaggableObjectChangedEvent extends BackendEvent {
    /** Which part of a project's settings a save changes. */
    public enum ProjectEditSubtype {
        UNKNOWN, SUMMARY_ONLY, PERMISSIONS_ONLY, LOCAL_SETTINGS_ONLY, LOCAL_SETTINGS_AND_EXPOSED_ONLY
    }

    public TaggableObjectChangedEvent(String name) {
        super(name);
    }
}
