/*
 * Reports the references and store name that createMonitoringElements produces, built after its
 * transaction commits.
 */
package com.daltetra.dip.unifiedmonitoring.wizard;

import com.daltetra.dip.SmartObjectRef;

/**
 * The flow objects the monitoring wizard made: the logs dataset, the evaluation store, the recipe evaluating the
 * logs into it.
 */
public class MonitoringWizardCreatedSummary {
    public SmartObjectRef inputDatasetRef;
    public SmartObjectRef mesRef;
    /**
     * Always equals the store's id, since both are set from the requested name.
     */
    public String mesName;
    public SmartObjectRef recipeRef;
}
