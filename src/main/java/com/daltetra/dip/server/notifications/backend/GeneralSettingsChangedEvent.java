/*
 * Publishes a general settings save under general-settings-changed, with both the old and the new
 * version. Listeners can then skip saves that changed nothing.
 */
package com.daltetra.dip.server.notifications.backend;

import java.util.Objects;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.utils.JSON;

/**
 * The general settings were saved: what they were and what they are.
 */
public class GeneralSettingsChangedEvent extends BackendEvent {
    public final GeneralSettingsDAO.GeneralSettings before;
    public final GeneralSettingsDAO.GeneralSettings after;

    public GeneralSettingsChangedEvent(GeneralSettingsDAO.GeneralSettings before, GeneralSettingsDAO.GeneralSettings after) {
        super("general-settings-changed");
        this.before = before;
        this.after = after;
    }

    /** Whether the saved settings differ from those they replaced. */
    public boolean hasChanged() {
        // Compares the JSON serializations rather than calling equals on the settings objects. Two
        // distinct objects with identical content therefore count as unchanged.
        return !Objects.equals(JSON.json(before), JSON.json(after));
    }
}
