/*
 * Plain holder with no logic; exportOptions starts as fresh default options and both lists start
 * empty, so none is null unless it is set so.
 */
package com.daltetra.dip.projects.importexport.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What bundles made of a project carry besides its configuration.
 */
public class BundleExporterSettings {
    public ProjectExportOptions exportOptions = new ProjectExportOptions();
    /** Datasets whose data goes in the bundle. */
    public List<String> includedDatasetsData = new ArrayList<>();
    public List<String> includedManagedFolders = new ArrayList<>();
}
