/*
 * Names the code zones of a project and maps each zone to its folder under the project's config
 * folder.
 */
package com.daltetra.dip.server.controllers.admin;

import com.daltetra.dip.transactions.fs.RelFile;

/**
 * Code that the admin edits for the instance or a project.
 */
public class AdminEditionController {
    /** The code zones of a project. */
    public enum GlobalCodeZone {
        /** The project's library folder. */
        LIB("lib");

        private final String folder;

        GlobalCodeZone(String folder) {
            this.folder = folder;
        }

        /** The zone's folder in the project's config folder, relative to the data directory. */
        public RelFile getPath(String projectKey) {
            // Example: project KEY and zone LIB give config/projects/KEY/lib; the key is inserted
            // as given.
            return RelFile.fromPath("config/projects/" + projectKey + "/" + folder);
        }
    }
}
