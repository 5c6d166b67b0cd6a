/*
 * Describes a task for display: an action, a label and targets, whose first non-null project key
 * stands for the task's project.
 */
package com.daltetra.dip.futures;

import java.util.ArrayList;
import java.util.List;

/**
 * What a background task works on: an action name, a display name and the objects it targets.
 */
public class FuturePayload {
    public String action;
    public String displayName;
    public List<FuturePayloadTarget> targets = new ArrayList<>();

    public static class FuturePayloadTarget {
        public String projectKey;
        public String id;
        public String displayName;
        public String objectType;

        public FuturePayloadTarget(String projectKey, String id, String displayName, String objectType) {
            this.projectKey = projectKey;
            this.id = id;
            this.displayName = displayName;
            this.objectType = objectType;
        }

        public FuturePayloadTarget(String projectKey, String objectType) {
            // A project-only target reuses the project key as its id and has no display name:
            // ("P1", type) gives id "P1".
            this(projectKey, projectKey, null, objectType);
        }
    }

    /**
     * Leaves targets empty, so getProjectKey answers null until targets are added.
     */
    public static FuturePayload newSimple(String action, String displayName) {
        FuturePayload fp = new FuturePayload();
        fp.action = action;
        fp.displayName = displayName;
        return fp;
    }

    /** The project of the first target that has one; null if none. */
    public String getProjectKey() {
        // Targets without a project are skipped, so a first target without one does not hide a
        // later one.
        return targets.stream().map(t -> t.projectKey).filter(pk -> pk != null).findFirst().orElse(null);
    }
}
