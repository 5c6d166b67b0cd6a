/*
 * Event server settings: enabled switches it on, and each entry in targets holds the settings of
 * one destination.
 */
package com.daltetra.dip.eventserver.dssmodel;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.processors.ConnectionPathTargetProcessorSettings;

/**
 * The event server of this instance (general settings): whether it runs, and the targets its events go to.
 */
public class EventServerSettings {
    public boolean enabled;
    public List<ConnectionPathTargetProcessorSettings> targets = new ArrayList<>();
}
