/*
 * Carries what a dashboard export needs: the project key, kept by the base export, and a Target
 * that names the dashboard, the filters of each slide, the one slide or all of them, and the
 * output format. All fields are final and set only through the two constructors.
 */
package com.daltetra.dip.dashboards.export.model;

import java.util.List;

import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;

/**
 * The export of a dashboard of a project.
 */
public class DashboardExport extends BaseExport {
    public final Target target;

    public DashboardExport(String projectKey, Target target) {
        super(projectKey);
        this.target = target;
    }

    public static class Target {
        public final String dashboardId;
        public final List<String> filtersBySlide;
        /** The one slide to export; all of them when null. */
        public final Integer slideIndex;
        public final ExportFormat format;

        public Target(String dashboardId, List<String> filtersBySlide, Integer slideIndex, ExportFormat format) {
            this.dashboardId = dashboardId;
            this.filtersBySlide = filtersBySlide;
            this.slideIndex = slideIndex;
            this.format = format;
        }
    }
}
