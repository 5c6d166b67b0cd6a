/*
 * Publishes under meaning-change the id of a user-defined meaning, and whether it was saved or
 * deleted as MEANING_SAVE or MEANING_DELETE.
 */
package com.daltetra.dip.server.notifications.backend;

/**
 * A user-defined meaning was saved or deleted.
 */
public class MeaningChangedEvent extends BackendEvent {
    public enum MeaningActionType {
        MEANING_SAVE, MEANING_DELETE
    }

    public String id;
    public MeaningActionType action;

    public MeaningChangedEvent(String id, MeaningActionType action) {
        super("meaning-change");
        this.id = id;
        this.action = action;
    }
}
