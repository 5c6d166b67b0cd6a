/*
 * Gives dashboard exports the base format building and overrides only the default orientation
 * hook.
 */
package com.daltetra.dip.dashboards.export;

import com.daltetra.dip.dashboards.export.model.DashboardExportRequest;
import com.daltetra.dip.graphicsexport.ExportFormatBuilder;

/**
 * The format of a dashboard export: landscape unless asked otherwise, as slides are.
 */
public class DashboardExportFormatBuilder extends ExportFormatBuilder<DashboardExportRequest> {
    public DashboardExportFormatBuilder(DashboardExportRequest request) {
        super(request);
    }

    @Override
    protected boolean isLandscapeByDefault() {
        return true;
    }
}
