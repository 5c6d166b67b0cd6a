/*
 * Holds the optional names and path for a model's monitoring objects; blank values make
 * setupExternalModelMonitoring fall back to names derived from the saved model and version.
 */
package com.daltetra.dip.unifiedmonitoring.wizard;

/**
 * What the monitoring of a proxy model is made of: the dataset its endpoint's logs land in, on the connection given
 * with it, and the evaluation store that keeps the evaluations of those logs.
 */
public class MonitoringWizardSettings {
    public String logsDatasetName;
    public String logsPath;
    public String evaluationStoreName;

    /** The names the flow objects of a deployed endpoint's monitoring get (free in the project). */
    public static class FlowObjectsCreationRequestParams {
        /**
         * Used as given by createMonitoringElements, which reuses an existing dataset of this
         * name.
         */
        public String inputDatasetName;
        public String mesName;
    }
}
