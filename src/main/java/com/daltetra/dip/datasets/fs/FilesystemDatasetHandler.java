/*
 * Finds a Filesystem-connection dataset's folder: the connection root with ${projectKey}
 * substituted, joined with the configured path through resolve, which rejects any path that leaves
 * that root.
 */
package com.daltetra.dip.datasets.fs;

import java.io.File;

import com.daltetra.dip.connections.FilesystemConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

/**
 * A dataset of files in a folder of a Filesystem connection.
 */
public class FilesystemDatasetHandler extends AbstractFSDatasetHandler {
    private final FilesystemConnection connection;
    private final AbstractFSConfig config;

    public FilesystemDatasetHandler(AuthCtx authCtx, Dataset dataset, FilesystemConnection connection) {
        super(authCtx, dataset);
        this.connection = connection;
        // The config is parsed once here, so later changes to dataset.params do not reach this
        // handler.
        this.config = JSON.parse(dataset.params, AbstractFSConfig.class);
    }

    @Override
    public File getFolder() {
        String root = connection.params.root.replace("${projectKey}", dataset.projectKey);
        return resolve(new File(root), config.path, dataset.projectKey);
    }
}
