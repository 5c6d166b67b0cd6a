/*
 * Plain holder filled by callers; the list starts empty and the count at zero, so an object shared
 * nowhere yields both.
 */
package com.daltetra.dip.featurestore;

import java.util.ArrayList;
import java.util.List;

/**
 * The projects an object is shared to: those the caller has access to, and how many others.
 */
public class Usages {
    public static class ProjectUsage {
        public String projectKey;
        public String projectName;

        public ProjectUsage(String projectKey, String projectName) {
            this.projectKey = projectKey;
            this.projectName = projectName;
        }
    }

    public List<ProjectUsage> projectsWithAccess = new ArrayList<>();
    /**
     * Only a number: nothing names the projects the caller cannot access.
     */
    public int projectsWithoutAccessCount;
}
