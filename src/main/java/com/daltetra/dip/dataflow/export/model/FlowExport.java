/*
 * An export of one project's flow: the project key goes to the base export, and the chosen format
 * is kept beside it.
 */
package com.daltetra.dip.dataflow.export.model;

import com.daltetra.dip.graphicsexport.model.BaseExport;

/**
 * The export of a project's flow.
 */
public class FlowExport extends BaseExport {
    public final FlowExportFormat format;

    public FlowExport(String projectKey, FlowExportFormat format) {
        super(projectKey);
        this.format = format;
    }
}
