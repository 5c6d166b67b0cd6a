/*
 * Records how a plugin was installed and who installed it, with the repository, checkout and path
 * to clone again when the plugin came from git.
 */
package com.daltetra.dip.plugins.model;

/**
 * Where an installed plugin came from, kept as {@code state.json} in its folder.
 */
public class InstalledPluginState {
    public enum InstallationSource { ZIP, STORE, GIT }

    public InstallationSource source;
    public String installedBy;
    public long installedOn;
    /** For a plugin installed from git: what to clone again to update it. */
    public GitState gitState;

    public static class GitState {
        public String repository;
        public String checkout;
        /** The plugin's folder in the repository; blank for its root. */
        public String path;
    }
}
