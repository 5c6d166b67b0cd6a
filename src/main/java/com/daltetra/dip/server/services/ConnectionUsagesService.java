/*
 * Groups the connection names used by a project's datasets and managed folders, one entry per
 * name, and then looks each name up among all defined connections to fill in its type. Entries
 * naming a connection that is not defined are dropped unless asked for. The result is sorted by
 * connection name.
 */
package com.daltetra.dip.server.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.security.AuthCtx;

/**
 * Which connections a project's datasets and managed folders are on; in the thread's transaction.
 */
@Service
public class ConnectionUsagesService {
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private ConnectionsDAO connectionsDAO;

    public static class ConnectionUsage {
        public String connectionName;
        /** Null when no connection of that name exists (any more). */
        public String connectionType;
        public List<String> datasets = new ArrayList<>();
        public List<String> managedFolders = new ArrayList<>();
    }

    /** The usages by connection name; with {@code withUnknown}, also those of connections that do not exist. */
    public Map<String, ConnectionUsage> listUsages(AuthCtx authCtx, String projectKey, boolean withUnknown) {
        // A TreeMap, so the entries come out sorted by connection name.
        Map<String, ConnectionUsage> ret = new TreeMap<>();
        for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
            // Datasets with no connection are not counted.
            String c = sd.getParams().getConnection();
            if (c != null) usage(ret, c).datasets.add(sd.name);
        }
        for (ManagedFolder mf : managedFolderDAO.listUnsafe(projectKey)) {
            // Managed folders keep the connection in their raw params, so one without a
            // "connection" key is not counted.
            if (mf.params != null && mf.params.has("connection")) usage(ret, mf.params.get("connection").getAsString()).managedFolders.add(mf.id);
        }
        Map<String, DSSConnection> all = connectionsDAO.listUnsafe();
        // Removing through the values view also removes the map entries, and the type is filled on
        // every entry, whether it is kept or not.
        ret.values().removeIf(u -> {
            DSSConnection c = all.get(u.connectionName);
            u.connectionType = c == null ? null : c.getType();
            // A dataset on an existing connection "pg" keeps its entry with pg's type; one on a
            // missing connection "old" is removed, or kept with a null type when withUnknown is
            // set.
            return c == null && !withUnknown;
        });
        return ret;
    }

    private static ConnectionUsage usage(Map<String, ConnectionUsage> map, String connectionName) {
        // One entry per name, so every dataset and folder on the same connection is collected into
        // the same usage.
        return map.computeIfAbsent(connectionName, n -> {
            ConnectionUsage u = new ConnectionUsage();
            u.connectionName = n;
            return u;
        });
    }
}
