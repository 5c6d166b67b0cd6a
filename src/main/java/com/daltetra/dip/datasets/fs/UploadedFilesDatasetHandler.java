/*
 * Puts an uploaded-files dataset's folder in the application's uploads area, one folder per
 * project key and dataset name; reading, writing and partitions all come from
 * AbstractFSDatasetHandler.
 */
package com.daltetra.dip.datasets.fs;

import java.io.File;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.security.AuthCtx;

/**
 * A dataset of files uploaded to the platform, kept in the project's uploads folder
 * ({@code uploads/<KEY>/<dataset>}).
 */
public class UploadedFilesDatasetHandler extends AbstractFSDatasetHandler {
    public static final String TYPE = "UploadedFiles";

    public UploadedFilesDatasetHandler(AuthCtx authCtx, Dataset dataset) {
        super(authCtx, dataset);
    }

    @Override
    public File getFolder() {
        return ApplicationConfigurator.getFile("uploads", dataset.projectKey, dataset.name);
    }
}
