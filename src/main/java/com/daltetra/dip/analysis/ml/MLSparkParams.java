/*
 * Plain mutable holder with public fields and no behavior of its own.
 */
package com.daltetra.dip.analysis.ml;

/**
 * How an ML task runs on Spark: the named Spark configuration and whether the global metastore is used.
 */
public class MLSparkParams {
    public String sparkConf;
    public boolean useGlobalMetastore;
}
