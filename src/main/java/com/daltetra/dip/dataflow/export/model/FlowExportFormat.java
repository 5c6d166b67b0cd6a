package com.daltetra.dip.dataflow.export.model;

import com.daltetra.dip.graphicsexport.model.ExportFormat;

/**
 * The format of a flow export.
 */
public class FlowExportFormat extends ExportFormat {
}
