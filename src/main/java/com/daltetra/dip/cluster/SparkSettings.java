package com.daltetra.dip.cluster;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.utils.ErrorContext;

/**
 * The named Spark configurations work may run with, as the general setting {@code sparkSettings} lists them; the
 * first is the default.
 */
public class SparkSettings {
    public static class NamedSparkConfig {
        public String name;
        public Map<String, String> conf = new LinkedHashMap<>();
    }

    public List<NamedSparkConfig> executionConfigs = new ArrayList<>();
    public boolean sparkEnabled;
    /** The engine interactive Spark SQL runs on; none when unset. */
    public String interactiveExecutionEngine;

    public NamedSparkConfig getDefault() {
        if (executionConfigs.isEmpty()) throw ErrorContext.iae("No Spark configuration is set up (general setting sparkSettings)");
        return executionConfigs.get(0);
    }

    public NamedSparkConfig getByName(String name) {
        return executionConfigs.stream().filter(c -> c.name.equals(name)).findFirst()
                .orElseThrow(() -> ErrorContext.iae("No Spark configuration named '" + name + "'"));
    }
}
