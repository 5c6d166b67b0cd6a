/*
 * Identifies an item of a data collection; DatasetRef, the only kind, compares by project key and
 * id so refs can be matched and used as map keys. registerJSON maps the type value DATASET to the
 * concrete ref and item classes, and must run before such JSON is read.
 */
package com.daltetra.dip.datacollections;

import java.util.Map;
import java.util.Objects;

import com.daltetra.dip.utils.JSON;

/**
 * Names an item of a data collection; in JSON by its {@code type} field ({@code DATASET}).
 */
public abstract class AbstractDataCollectionItemRef {
    public String type;

    private static boolean registered;

    /** Teaches JSON the types of items and refs; done once. */
    public static synchronized void registerJSON() {
        // The synchronized method and the flag together make repeat calls, as from each service
        // instance, register only once.
        if (registered) return;
        registered = true;
        JSON.registerPolymorphic(AbstractDataCollectionItemRef.class, Map.of(DatasetRef.TYPE, DatasetRef.class), IllegalArgumentException::new);
        JSON.registerPolymorphic(AbstractDataCollectionItem.class, Map.of(DatasetRef.TYPE, DataCollectionDataset.class), IllegalArgumentException::new);
    }

    public static class DatasetRef extends AbstractDataCollectionItemRef {
        public static final String TYPE = "DATASET";

        public String projectKey;
        public String id;

        public DatasetRef() {
            type = TYPE;
        }

        public DatasetRef(String projectKey, String id) {
            this();
            this.projectKey = projectKey;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            // Equality ignores type: two refs with the same project key and id are equal, and
            // hashCode agrees, so refs work as HashMap keys.
            return o instanceof DatasetRef r && Objects.equals(projectKey, r.projectKey) && Objects.equals(id, r.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(projectKey, id);
        }

        @Override
        public String toString() {
            return "dataset " + projectKey + "." + id;
        }

        public String getProjectKey() {
            return projectKey;
        }

        public String getId() {
            return id;
        }
    }
}
