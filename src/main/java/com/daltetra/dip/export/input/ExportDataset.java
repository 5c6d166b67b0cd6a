/*
 * Export input of type DATASET that names its dataset by project key and name, copied at
 * construction, and keeps the caller's AuthCtx.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.security.AuthCtx;

/**
 * An export of a dataset's rows, read as the given caller.
 */
public class ExportDataset extends ExportInput {
    /**
     * transient, so Java serialization leaves it out.
     */
    public final transient AuthCtx authCtx;
    public final String projectKey;
    public final String datasetName;

    public ExportDataset(AuthCtx authCtx, SerializedDataset dataset) {
        super("DATASET");
        this.authCtx = authCtx;
        this.projectKey = dataset.projectKey;
        this.datasetName = dataset.name;
    }
}
