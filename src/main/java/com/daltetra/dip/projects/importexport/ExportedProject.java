/*
 * Defines the manifest serialized as JSON at the root of a bundle archive. ProjectBundleExporter
 * writes it first in the archive, and CommonBundleUtils.readManifest reads it and checks it back.
 */
package com.daltetra.dip.projects.importexport;

/**
 * The manifest of a project bundle ({@code export-manifest.json} at the root of the archive): which
 * project it holds, from where, by whom and when.
 */
public class ExportedProject {
    public static final int FORMAT_VERSION = 1;

    /**
     * Every new manifest carries the current version, and readManifest refuses any manifest whose
     * version is higher than FORMAT_VERSION.
     */
    public int formatVersion = FORMAT_VERSION;
    public String bundleId;
    public String projectKey;
    public String projectName;
    public long exportedOn;
    public String exportedBy;
    public String originInstallId;
    public String originNodeId;
    public String originNodeUrl;
    public ExportUserInfo userInfo;
    /** Whether the maker of the bundle asked for the project standards checks to be evaluated. */
    public boolean projectStandardsChecksEvaluated;

    /** What the maker of the bundle says about it. */
    public static class ExportUserInfo {
        public String releaseNotes;
    }
}
