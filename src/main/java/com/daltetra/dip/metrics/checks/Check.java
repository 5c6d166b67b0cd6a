/*
 * Describes one check as a type name, a display label and free-form JSON parameters whose meaning
 * depends on the type.
 */
package com.daltetra.dip.metrics.checks;

import com.google.gson.JsonObject;

/**
 * A check on the metrics of an object. Type {@code MetricValueInRangeRule}: params {@code metricId} (a metric's id
 * or name), ranges by {@code minimum}/{@code maximum} (ERROR outside) and {@code softMinimum}/{@code softMaximum}
 * (WARNING outside), each optional.
 */
public class Check {
    public static class CheckMeta {
        public String label;

        public String getLabel() {
            return label;
        }
    }

    public String type;
    public CheckMeta meta = new CheckMeta();
    /**
     * The params stay raw JSON so that each check type reads its own keys.
     */
    public JsonObject params = new JsonObject();

    public CheckMeta getMeta() {
        return meta;
    }
}
