/*
 * Reads datasets through the DAO, turning a missing one into a NotFoundException.
 */
package com.daltetra.dip.server.datasets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.util.DatasetLocUtils;

/**
 * Access to datasets in the thread's transaction.
 */
@Service
public class DatasetAccessService {
    @Autowired private DatasetsDAO datasetsDAO;

    /**
     * Uses the DAO's nullable lookup and maps a null result to NotFoundException.
     */
    public Dataset getMandatory(String projectKey, String name) {
        Dataset d = datasetsDAO.getOrNullUnsafe(projectKey, name);
        if (d == null) throw new NotFoundException("Dataset does not exist: " + projectKey + "." + name);
        return d;
    }

    /** The same read, for callers that already checked the caller's rights. */
    public Dataset getMandatoryUnsafe(String projectKey, String name) {
        // Whatever the DAO's mandatory read does for a missing dataset applies here; no
        // NotFoundException is added.
        return datasetsDAO.getMandatoryUnsafe(projectKey, name);
    }

    public Dataset getMandatory(DatasetLocUtils.DatasetLoc loc) {
        // Splits the location into project key and name and applies the first read.
        return getMandatory(loc.getProjectKey(), loc.getName());
    }
}
