/*
 * Builds the Spark settings of an ML task from a named Spark configuration and a metastore flag.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.security.AuthCtx;

/**
 * Settings that new recipes and ML tasks start with.
 */
public class RecipeCreationUtils {
    /** The Spark settings of an ML task running with that named configuration. */
    public static MLSparkParams setupMLSparkParams(AuthCtx authCtx, String projectKey, String sparkConfig, Boolean useGlobalMetastore) {
        MLSparkParams p = new MLSparkParams();
        p.sparkConf = sparkConfig;
        // A null flag counts as false.
        p.useGlobalMetastore = Boolean.TRUE.equals(useGlobalMetastore);
        return p;
    }
}
