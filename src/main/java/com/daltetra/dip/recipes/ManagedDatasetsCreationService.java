/*
 * Builds the SerializedDataset of a new managed dataset and hands it to DatasetSaveService to
 * store. An inline dataset gets the uploaded-files type and no connection params. Otherwise the
 * connection's type and name go into the dataset, plus a path for a filesystem connection or a
 * table for a SQL one. Any other connection kind is refused before anything is saved.
 */
package com.daltetra.dip.recipes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FilesystemConnection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.fs.UploadedFilesDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.datasets.DatasetSaveService.DatasetCreationContext;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonObject;

/**
 * Creates managed datasets: the platform chooses where their data goes, in a connection (a folder
 * per dataset, or a table per dataset) or, for inline datasets, in the project's uploads folder.
 * Runs in the thread's write transaction.
 */
@Service
public class ManagedDatasetsCreationService {
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private DatasetSaveService saveService;

    public static class ManagedDatasetCreationSettings {
        public String connectionId;
        /** The data is held by the platform itself, with no connection. */
        public boolean inlineDataset;
    }

    public SerializedDataset create(AuthCtx authCtx, String projectKey, String name, ManagedDatasetCreationSettings settings) throws DKUSecurityException {
        // The name is checked first, so a bad name fails before a connection is looked up or
        // anything is saved.
        DatasetUtils.checkName(name);
        SerializedDataset sd = new SerializedDataset();
        sd.projectKey = projectKey;
        sd.name = name;
        sd.managed = true;
        sd.params = new JsonObject();
        // When inlineDataset is set, connectionId is ignored and params stay an empty object.
        if (settings.inlineDataset) {
            sd.type = UploadedFilesDatasetHandler.TYPE;
        } else {
            DSSConnection c = connectionsDAO.getMandatoryConnection(authCtx, settings.connectionId);
            sd.type = c.getType();
            sd.params.addProperty("connection", c.name);
            if (c instanceof FilesystemConnection) {
                // The placeholder is a literal string, not expanded here: name "orders" gives the
                // path "/${projectKey}/orders".
                sd.params.addProperty("path", "/${projectKey}/" + name);
            } else if (c instanceof AbstractSQLConnection) {
                sd.params.addProperty("mode", "table");
                // The placeholder is likewise literal: name "orders" gives the table
                // "${projectKey}_orders".
                sd.params.addProperty("table", "${projectKey}_" + name);
            } else {
                throw ErrorContext.iaef("Connection %s of type %s cannot hold managed datasets", c.name, c.getType());
            }
        }
        // The same object that was saved is returned, so the caller sees exactly the type and
        // params that were stored.
        saveService.create(projectKey, sd, DatasetCreationContext.buildDefault(), authCtx);
        return sd;
    }
}
