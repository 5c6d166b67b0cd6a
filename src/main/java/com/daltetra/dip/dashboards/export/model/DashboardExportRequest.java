/*
 * Adds the dashboard-specific fields to the base export request; a null slideIndex asks for every
 * slide.
 */
package com.daltetra.dip.dashboards.export.model;

import java.util.List;

import com.daltetra.dip.graphicsexport.model.ExportRequest;

/**
 * An export of a dashboard: all its slides (pages), or the one at slideIndex, with the filters
 * applied to each slide.
 */
public class DashboardExportRequest extends ExportRequest {
    public List<String> filtersBySlide;
    public Integer slideIndex;
}
