/*
 * Data holders for the per-project status that a deployer reads from an automation node, plus
 * scenario monitoring that tallies run outcomes. The maps are LinkedHashMaps, so their entries
 * keep the order in which they were put.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.actual;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.webapps.WebAppsService;
import com.google.gson.JsonObject;

/**
 * The heavy status of projects deployed on a node: what a deployer shows or monitors of each.
 */
public abstract class AbstractProjectDeploymentHeavyStatus {
    /** The heavy status of each project, by key. */
    public static class InfoMap {
        /**
         * Keyed by project key. Insertion order is kept, and putting the same key twice replaces
         * the earlier info.
         */
        public Map<String, Info> heavyStatusByProjectKey = new LinkedHashMap<>();

        public void putHeavyStatusInfo(String projectKey, Info info) {
            heavyStatusByProjectKey.put(projectKey, info);
        }
    }

    public static class Info {
        public boolean projectExists;
        public String name;
        public boolean isProjectAdmin;
        public String activeBundleId;
        public boolean disabledAutomaticTriggers;
        public String codeEnvsBehavior;
        public List<BundleContainerSettings.Mapping> connectionRemappings;
        public List<BundleContainerSettings.Mapping> containerExecRemappings;
        public JsonObject localVariables;
        public ProjectDeployerScenarioMonitoring monitoring;
        /**
         * Starts empty rather than null, as webappBackendInfoList does, so an Info built without
         * any scenario data still has an empty map and list.
         */
        public Map<String, Boolean> scenarioActiveState = new LinkedHashMap<>();
        public List<WebAppsService.WebAppBackendInfo> webappBackendInfoList = new ArrayList<>();
        public String errorMessage;
    }

    /** The scenarios of a project and the outcomes of their latest finished runs. */
    public static class ProjectDeployerScenarioMonitoring {
        public boolean hasScenarios;
        public boolean hasActiveScenarios;
        /**
         * Counts finished runs per outcome string. A run with a null outcome is counted under
         * UNKNOWN.
         */
        public Map<String, Integer> outcomeCounts = new LinkedHashMap<>();
        public long lastRunEnd;

        public void addScenarioOutcome(ScenarioRun run) {
            // merge adds 1 to an existing count or starts it at 1. For outcomes SUCCESS, null,
            // SUCCESS the map becomes SUCCESS=2, UNKNOWN=1.
            outcomeCounts.merge(run.outcome == null ? "UNKNOWN" : run.outcome, 1, Integer::sum);
            // Keeps the latest end seen, whatever order the runs are added in. It stays 0 until a
            // run is added.
            lastRunEnd = Math.max(lastRunEnd, run.getEnd());
        }
    }
}
