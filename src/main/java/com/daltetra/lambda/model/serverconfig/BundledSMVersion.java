/*
 * Records which saved model version from which project was copied into a package. id names its
 * models folder, and the original fields point back to the source.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.analysis.model.MLTask;

/**
 * A saved model version copied into a package, under {@code models/<id>/}.
 */
public class BundledSMVersion {
    public String id;
    public String originalProjectKey;
    public String originalSavedModelId;
    public String originalSavedModelName;
    public String originalSavedModelVersion;
    public String originalSavedModelVersionName;
    public MLTask.MLTaskType modelType;
}
