/*
 * Maps MLflow's view type onto this enum, with null and unmatched values giving ACTIVE_ONLY, and
 * tests a lifecycle stage against it.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;

/**
 * Which lifecycle stages a search returns.
 */
public enum ViewType {
    ACTIVE_ONLY,
    DELETED_ONLY,
    ALL;

    public static ViewType fromMLflowViewType(Service.ViewType viewType) {
        if (viewType == null) return ACTIVE_ONLY;
        switch (viewType) {
            case DELETED_ONLY: return DELETED_ONLY;
            case ALL: return ALL;
            default: return ACTIVE_ONLY;
        }
    }

    public boolean accepts(String lifecycleStage) {
        // Only the stage "deleted" counts as deleted. ACTIVE_ONLY accepts every other stage, null
        // included, and DELETED_ONLY accepts only "deleted".
        return this == ALL || (this == DELETED_ONLY) == "deleted".equals(lifecycleStage);
    }
}
