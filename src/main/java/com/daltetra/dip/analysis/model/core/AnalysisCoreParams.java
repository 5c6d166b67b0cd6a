package com.daltetra.dip.analysis.model.core;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;

/**
 * The core settings of a visual analysis, stored as {@code config/projects/<KEY>/analysis/<id>/core_params.json}.
 */
public class AnalysisCoreParams {
    public String projectKey;
    public String id;
    public String name;
    /** The analysed dataset, as the analysis's project writes it. */
    public String inputDatasetSmartName;

    /** An analysis, as analysis lists show it. */
    public static class AnalysisListItem {
        public String projectKey;
        public String id;
        public String name;
        public String inputDatasetSmartName;
        public List<AnalysisCRUDService.MLTaskHead> mlTasks = new ArrayList<>();

        public AnalysisListItem(AnalysisCoreParams p) {
            projectKey = p.projectKey;
            id = p.id;
            name = p.name;
            inputDatasetSmartName = p.inputDatasetSmartName;
        }
    }
}
