/*
 * Holds an analysis's core settings and exposes them to tagging through the TaggableObject
 * overrides, both reporting the ANALYSIS type. AnalysisListItem summarises one for lists by
 * counting its charts and preparation steps. Its mlTasks list starts empty and nbMLTasks stays 0
 * in the constructor, so callers fill them afterwards.
 */
package com.daltetra.dip.analysis.model.core;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The core settings of a visual analysis, stored as {@code config/projects/<KEY>/analysis/<id>/core_params.json}.
 */
public class AnalysisCoreParams extends TaggableObjectsService.TaggableObject {
    public String projectKey;
    public String id;
    public String name;
    /** The analysed dataset, as the analysis's project writes it. */
    public String inputDatasetSmartName;
    /** The preparation script of the analysis: its {@code steps}. */
    public JsonObject script;
    public List<AnalysisChart> charts = new ArrayList<>();

    /** A chart drawn on the analysis's prepared data. */
    public static class AnalysisChart {
        public ChartDef def;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.ANALYSIS;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /** An analysis, as analysis lists show it. */
    public static class AnalysisListItem extends TaggableObjectsService.TaggableListItem {
        public String inputDatasetSmartName;
        public List<AnalysisCRUDService.MLTaskHead> mlTasks = new ArrayList<>();
        public int nbCharts;
        public int nbMLTasks;
        public int nbSteps;

        public AnalysisListItem(AnalysisCoreParams p) {
            super(p);
            inputDatasetSmartName = p.inputDatasetSmartName;
            // Null charts count as 0.
            nbCharts = p.charts == null ? 0 : p.charts.size();
            // Steps come from the script's steps entry. A missing script, a missing entry or a
            // non-array value counts as 0; an array of three steps gives 3.
            JsonElement steps = p.script == null ? null : p.script.get("steps");
            nbSteps = steps != null && steps.isJsonArray() ? steps.getAsJsonArray().size() : 0;
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.ANALYSIS;
        }
    }
}
