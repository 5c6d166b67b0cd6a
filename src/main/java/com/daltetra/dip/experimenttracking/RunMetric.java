/*
 * One metric observation; toMLflowMetric copies its four fields into the protobuf Metric that
 * Run.toMLflowRun adds to the run data.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;

/**
 * One logged value of a metric, at a step and a time (milliseconds).
 */
public class RunMetric {
    public String key;
    public double value;
    public long timestamp;
    public long step;

    public RunMetric() {
    }

    public RunMetric(String key, double value, long timestamp, long step) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
        this.step = step;
    }

    /**
     * key must be non-null, since the protobuf setter rejects null.
     */
    public Service.Metric toMLflowMetric() {
        return Service.Metric.newBuilder().setKey(key).setValue(value).setTimestamp(timestamp).setStep(step).build();
    }
}
