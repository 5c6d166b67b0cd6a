/*
 * Holds the plain settings that ExperimentsDBDatasetHandler reads: which runs to fetch
 * (experiments, view type, filter, order) and whether rows come out in the LONG or JSON layout.
 */
package com.daltetra.dip.datasets.experimentsdb;

import java.util.List;

import com.daltetra.dip.experimenttracking.ViewType;

/**
 * Settings of a dataset that shows the runs of experiment tracking: which runs, and in which layout.
 */
public class ExperimentsDBDatasetParams {
    /** The runs of the dataset's project. */
    public enum RetrievalScope { PROJECT }

    /** LONG: one row per param, tag and metric value of a run; JSON: one row per run, its data as JSON objects. */
    public enum Format { LONG, JSON }

    public RetrievalScope scope = RetrievalScope.PROJECT;
    /** None: every experiment of the project. */
    public List<String> experimentIds;
    public ViewType viewType = ViewType.ACTIVE_ONLY;
    public String filter;
    public List<String> orderBy;
    public Format format = Format.LONG;
}
