/*
 * Stores project flow zones and supplies a default zone even when no file backs it.
 * getOrNullUnsafe falls back to a fresh default for the default id, and listUnsafe builds on that
 * to put exactly one default zone first.
 */
package com.daltetra.dip.dao;

import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.util.AnyLoc;

/**
 * The flow zones of projects, stored as {@code config/projects/<KEY>/zones/<id>.json}. The default zone
 * is there even with no file (it gets one once an object is shared to it).
 */
@Service
public class ZonesDAO extends ProjectObjectsDAO<Zone> {
    public ZonesDAO() {
        super("zones", "Zone", Zone.class);
    }

    @Override
    protected void locate(Zone zone, String projectKey, String id) {
        zone.setProjectKey(projectKey);
        zone.setId(id);
    }

    @Override
    protected AnyLoc getLoc(Zone zone) {
        return new AnyLoc(zone.getProjectKey(), zone.getId());
    }

    @Override
    public Zone getOrNullUnsafe(String projectKey, String id) {
        Zone z = super.getOrNullUnsafe(projectKey, id);
        // Only the default id gets a fallback; any other missing id still yields null.
        return z == null && Zone.DEFAULT_ZONE.getId().equals(id) ? Zone.newDefault(projectKey) : z;
    }

    /** The zones, the default one first. */
    @Override
    public List<Zone> listUnsafe(String projectKey) {
        List<Zone> zones = super.listUnsafe(projectKey);
        // Drops any stored default before inserting the one from getOrNullUnsafe, which is the
        // stored zone when there is one, so the default never appears twice. The list from super
        // must accept changes.
        zones.removeIf(Zone::isDefault);
        zones.add(0, getOrNullUnsafe(projectKey, Zone.DEFAULT_ZONE.getId()));
        return zones;
    }

    /** Zones are read with this in read transactions too. */
    @Override
    public Zone getMandatory(String projectKey, String id) {
        return getMandatoryUnsafe(projectKey, id);
    }
}
