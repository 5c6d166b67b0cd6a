/*
 * Supplies the flow-specific parts of the export format builder. Orientation defaults to
 * landscape, and the format object created is a FlowExportFormat, the same type
 * FlowExportService.getFormat returns for a flow export.
 */
package com.daltetra.dip.dataflow.export;

import com.daltetra.dip.dataflow.export.model.FlowExportFormat;
import com.daltetra.dip.dataflow.export.model.FlowExportRequest;
import com.daltetra.dip.graphicsexport.ExportFormatBuilder;
import com.daltetra.dip.graphicsexport.model.ExportFormat;

/**
 * The format of a flow export: landscape unless asked otherwise, as the flow runs left to right.
 */
public class FlowExportFormatBuilder extends ExportFormatBuilder<FlowExportRequest> {
    public FlowExportFormatBuilder(FlowExportRequest request) {
        super(request);
    }

    @Override
    protected boolean isLandscapeByDefault() {
        return true;
    }

    @Override
    protected ExportFormat newFormat() {
        return new FlowExportFormat();
    }
}
