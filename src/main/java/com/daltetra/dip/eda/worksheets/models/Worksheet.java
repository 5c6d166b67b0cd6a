/*
 * A worksheet as stored in JSON and exposed to tagging. projectKey and id are filled from the
 * storage location when the worksheet is read, and the overridden getters give the tagging service
 * its type, key, id and display name.
 */
package com.daltetra.dip.eda.worksheets.models;

import com.daltetra.dip.eda.compute.sampling.DataSpec;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.util.AnyLoc;

/**
 * A statistics worksheet of a project, on one dataset (its data spec).
 */
public class Worksheet extends TaggableObject {
    public String projectKey;
    public String id;
    public String name;
    public DataSpec dataSpec = new DataSpec();

    /** {@code KEY.id}. */
    public String getFullId() {
        return projectKey + "." + id;
    }

    /** The worksheet's dataset. */
    public AnyLoc getDatasetLoc() {
        // Resolves the smart name relative to projectKey, so projectKey must be set first;
        // listWorksheets filters by comparing these locations.
        return AnyLoc.resolveSmart(projectKey, dataSpec.inputDatasetSmartName);
    }

    public DataSpec getDataSpec() {
        return dataSpec;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.STATISTICS_WORKSHEET;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }
}
