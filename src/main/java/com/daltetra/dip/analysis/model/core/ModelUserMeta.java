/*
 * Holds the same three fields as BaseUserMeta without inheriting them, plus per-cluster names and
 * descriptions.
 */
package com.daltetra.dip.analysis.model.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What users write about a trained model: its name, description and labels, and the names of its clusters.
 */
public class ModelUserMeta {
    public String name;
    public String description;
    public List<String> labels = new ArrayList<>();
    /**
     * Null by default, so models without named clusters carry no map; entries are keyed by string.
     */
    public Map<String, ClusterMeta> clusterMetas;

    public static class ClusterMeta {
        public String name;
        public String description;
    }
}
