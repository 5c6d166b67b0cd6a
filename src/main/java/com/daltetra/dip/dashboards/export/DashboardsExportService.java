/*
 * Turns an export request into an HTML document for one dashboard. enrich checks rights and loads
 * the dashboard with its insights expanded. It then writes a section for each slide, or only for
 * the slide asked for, with a heading and text for each tile. The title and HTML go to the base
 * export service along with the format from getFormat.
 */
package com.daltetra.dip.dashboards.export;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.export.model.DashboardExport;
import com.daltetra.dip.dashboards.insights.InsightsRegistry;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;

/**
 * Exports a dashboard: one section per slide, with its filters and what each tile shows.
 */
@Service
public class DashboardsExportService extends BaseExportService<DashboardExport, ExportFormat, EnrichedExport> {
    @Autowired private IPermissionsService permissionsService;
    @Autowired private DashboardsService dashboardsService;

    @Override
    protected EnrichedExport enrich(AuthCtx authCtx, DashboardExport export) throws Exception {
        // The checks run in turn: project read rights on dashboards here, then dashboard
        // visibility inside getDashboardWithExpandedContent.
        permissionsService.checkProjectPrivileges(authCtx, export.projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        DashboardExport.Target target = export.target;
        Dashboard dashboard = dashboardsService.getDashboardWithExpandedContent(export.projectKey, target.dashboardId, authCtx);
        Integer only = target.slideIndex;
        // slideIndex is zero-based: for a two-slide dashboard, 2 is refused with a message saying
        // it has 2, while null exports every slide.
        if (only != null && (only < 0 || only >= dashboard.pages.size())) {
            throw new IllegalArgumentException("Dashboard " + dashboard.id + " has no slide " + only + " (it has " + dashboard.pages.size() + ")");
        }
        String title = StringUtils.defaultIfBlank(dashboard.name, dashboard.id);
        StringBuilder html = startPage(title);
        for (int i = 0; i < dashboard.pages.size(); i++) {
            if (only != null && only != i) continue;
            DashboardPage page = dashboard.pages.get(i);
            // Headings count from 1, so slideIndex 0 renders as "Slide 1", followed by the page
            // title when there is one.
            html.append("<section>\n<h2>").append(esc("Slide " + (i + 1) + (StringUtils.isBlank(page.title) ? "" : ": " + page.title))).append("</h2>\n");
            // filtersBySlide is matched by slide position; a shorter list or a blank entry just
            // leaves out the filters line.
            String filters = i < target.filtersBySlide.size() ? target.filtersBySlide.get(i) : null;
            if (StringUtils.isNotBlank(filters)) html.append("<p>").append(esc("Filters: " + filters)).append("</p>\n");
            for (Tile tile : page.getFlattenedTileList()) {
                // Group tiles get no heading or text of their own.
                if (tile.tileType == Tile.TileType.GROUP) continue;
                // The heading falls back from the tile title to the insight's name, and then to
                // "Text" when no insight is attached, which also covers insight tiles whose
                // insight is missing.
                html.append("<h3>").append(esc(StringUtils.defaultIfBlank(tile.title, tile.insight != null ? tile.insight.name : "Text"))).append("</h3>\n<p>");
                if (tile.tileType == Tile.TileType.TEXT) {
                    html.append(esc(tile.text));
                } else if (tile.insight == null) {
                    html.append(esc("Missing insight " + tile.insightId));
                } else {
                    html.append(esc(InsightsRegistry.getMeta(tile.insight).describe(tile.insight)));
                }
                html.append("</p>\n");
            }
            html.append("</section>\n");
        }
        // The closing tags are appended here; startPage supplies the start of the page.
        return new EnrichedExport(title, html.append("</body></html>\n").toString());
    }

    @Override
    protected ExportFormat getFormat(DashboardExport export) {
        return export.target.format;
    }
}
