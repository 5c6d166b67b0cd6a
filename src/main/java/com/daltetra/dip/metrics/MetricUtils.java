/*
 * Cuts a set of metric probes down to those needed for a chosen list of metric ids. It relies on
 * MetricsComputationService.metricsOf to know which ids each probe yields. Probes are deep-copied,
 * so the caller's set is never changed, and every kept probe is forced to enabled.
 */
package com.daltetra.dip.metrics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class MetricUtils {
    /** Metrics named by their ids. */
    public static class CustomMetricsSet {
        public List<String> metricIds = new ArrayList<>();
    }

    /**
     * The probes of the set (the default ones if it has none) cut down to what gives the metrics of the
     * ids; an id that no probe gives is refused.
     */
    public static ProbesSet probesSetFromMetricIds(ProbesSet probes, List<String> metricIds) {
        if (metricIds == null || metricIds.isEmpty()) throw ErrorContext.iae("No metric id given");
        ProbesSet source = probes == null || probes.probes.isEmpty() ? MetricsComputationService.defaultProbes() : probes;
        // Duplicate ids collapse here, and the ids keep their first-seen order.
        Set<String> wanted = new LinkedHashSet<>(metricIds);
        ProbesSet ret = new ProbesSet();
        ret.engineConfig = source.engineConfig;
        // Example with the default probes and ids [records:COUNT_RECORDS]: the records probe
        // yields that id and is kept; the basic probe yields only basic:COUNT_COLUMNS and is
        // dropped.
        for (JsonObject probe : source.probes) {
            JsonObject kept = probe.deepCopy();
            if (kept.has("configuration") && kept.getAsJsonObject("configuration").has("aggregates")) {
                JsonArray aggs = new JsonArray();
                for (JsonElement a : kept.getAsJsonObject("configuration").getAsJsonArray("aggregates")) {
                    // Each aggregate is tested alone, by wrapping it in a one-aggregate copy of
                    // the probe, so only the aggregates whose own metric id is wanted survive; a
                    // probe left with none is dropped.
                    if (wanted.contains(MetricsComputationService.metricsOf(singleAggregate(kept, a)).get(0).id)) aggs.add(a);
                }
                if (aggs.isEmpty()) continue;
                kept.getAsJsonObject("configuration").add("aggregates", aggs);
            } else if ("model_perf".equals(kept.get("type").getAsString())) {
                // An evaluation's metrics are known only when computed: keep the wanted ones.
                JsonArray codes = new JsonArray();
                wanted.stream().filter(id -> id.startsWith("model_perf:")).forEach(id -> codes.add(id.substring("model_perf:".length())));
                if (codes.isEmpty()) continue;
                JsonObject conf = new JsonObject();
                conf.add("metrics", codes);
                // The probe's whole configuration is replaced by the wanted codes, which are the
                // ids with the model_perf: prefix cut off.
                kept.add("configuration", conf);
            } else if (MetricsComputationService.metricsOf(kept).stream().noneMatch(m -> wanted.contains(m.id))) {
                continue;
            }
            kept.addProperty("enabled", true);
            ret.probes.add(kept);
        }
        // In the final pass, every wanted id must come out of some kept probe; otherwise the whole
        // call fails rather than return a partial set.
        for (String id : wanted) {
            if (ret.probes.stream().flatMap(p -> MetricsComputationService.metricsOf(p).stream()).noneMatch(m -> m.id.equals(id))) {
                throw ErrorContext.iaef("Metric %s is not among the dataset's probes", id);
            }
        }
        return ret;
    }

    private static JsonObject singleAggregate(JsonObject probe, JsonElement aggregate) {
        JsonObject p = probe.deepCopy();
        JsonArray one = new JsonArray();
        one.add(aggregate);
        p.getAsJsonObject("configuration").add("aggregates", one);
        return p;
    }
}
