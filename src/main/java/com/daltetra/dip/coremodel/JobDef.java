/*
 * Plain job data plus one helper that expands variables in the outputs' target partitions. A
 * JobDef is filled field by field: outputs and stopAtComputableRefs start empty, while type and
 * triggeredFrom stay null until set.
 */
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.variables.VariablesContext;

/**
 * What a job builds, and how: its outputs, and which recipes run to make them (the job type).
 */
public class JobDef {
    /**
     * Which recipes run. The named outputs' recipes always run; upstream recipes run never
     * (non-recursive), all of them (forced), those whose outputs were never built (missing only), or
     * those whose outputs are older than their inputs, never built, or fed by a recipe that runs.
     */
    public enum JobType {
        NON_RECURSIVE_FORCED_BUILD,
        RECURSIVE_BUILD,
        RECURSIVE_FORCED_BUILD,
        RECURSIVE_MISSING_ONLY_BUILD
    }

    public enum JobTriggerType {
        API,
        SCENARIO,
        USER
    }

    public static class JobOutput {
        public String targetDatasetProjectKey;
        public String targetDataset;
        public String targetPartition;
        public FlowComputable.FCType type;

        /**
         * The computable type is not set here and stays null until assigned.
         */
        public JobOutput(String targetDatasetProjectKey, String targetDataset, String targetPartition) {
            this.targetDatasetProjectKey = targetDatasetProjectKey;
            this.targetDataset = targetDataset;
            this.targetPartition = targetPartition;
        }
    }

    public String id;
    public String projectKey;
    public JobType type;
    public List<JobOutput> outputs = new ArrayList<>();
    public long initiationTimestamp;
    public JobTriggerType triggeredFrom;
    public String initiator;
    public boolean refreshHiveMetastore;
    public boolean autoUpdateSchemaBeforeEachRecipeRun;
    /** Computables ({@code KEY.id} or a plain id of the project) where the walk upstream stops. */
    public List<String> stopAtComputableRefs = new ArrayList<>();
    public boolean stopAtFlowZoneBoundary;

    /** Replaces the variables in the outputs' target partitions by their values. */
    public void expandInPlaceOutputsTargetPartition(VariablesContext vc) {
        // Each output is updated in place: the expanded string replaces targetPartition, so a
        // second call expands the already expanded text again. With no outputs, nothing happens.
        for (JobOutput o : outputs) o.targetPartition = vc.expandAllowUnresolved(o.targetPartition);
    }
}
