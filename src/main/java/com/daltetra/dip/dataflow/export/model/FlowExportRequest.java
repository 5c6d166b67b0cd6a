package com.daltetra.dip.dataflow.export.model;

import com.daltetra.dip.graphicsexport.model.ExportRequest;

/**
 * An export of a project's flow.
 */
public class FlowExportRequest extends ExportRequest {
}
