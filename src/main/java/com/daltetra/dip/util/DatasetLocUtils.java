/*
 * Turns dataset references into project key and name pairs. resolveFull requires a project in the
 * text, while resolveSmart falls back to the context project when the reference has none.
 */
package com.daltetra.dip.util;

/**
 * Where a dataset is: its project and name. A reference {@code OTHERKEY.name} names a dataset of
 * another project; a plain name, one of the current project.
 */
public class DatasetLocUtils {
    public static class DatasetLoc {
        private final String projectKey;
        private final String name;

        public DatasetLoc(String projectKey, String name) {
            this.projectKey = projectKey;
            this.name = name;
        }

        public String getProjectKey() {
            return projectKey;
        }

        public String getName() {
            return name;
        }

        public String getFullName() {
            // Same text as toString, the form that resolveFull parses back.
            return projectKey + "." + name;
        }

        @Override
        public String toString() {
            return projectKey + "." + name;
        }

        /** The dataset a smart name designates from the context project. */
        public static AnyLoc resolveSmart(String contextProjectKey, String smartName) {
            return AnyLoc.resolveSmart(contextProjectKey, smartName);
        }
    }

    /** The dataset of a full name {@code PROJECTKEY.name}; 400 when the name has no project. */
    public static DatasetLoc resolveFull(String fullName) {
        // Splits at the first dot, so P.a.b gives project P and name a.b. A name with no dot, or
        // one starting or ending with a dot, is rejected.
        int dot = fullName.indexOf('.');
        if (dot <= 0 || dot == fullName.length() - 1) throw new IllegalArgumentException("Expected a dataset full name PROJECTKEY.name, got: " + fullName);
        return new DatasetLoc(fullName.substring(0, dot), fullName.substring(dot + 1));
    }

    public static DatasetLoc resolveSmart(String contextProjectKey, String ref) {
        int dot = ref.indexOf('.');
        // Only a dot after the first character counts. OTHER.ds gives project OTHER and name ds,
        // while ds or .ds stays in the context project with the whole reference as its name.
        if (dot > 0) return new DatasetLoc(ref.substring(0, dot), ref.substring(dot + 1));
        return new DatasetLoc(contextProjectKey, ref);
    }
}
