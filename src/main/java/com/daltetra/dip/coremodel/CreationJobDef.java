/*
 * Plain request data naming what to build and how, with no logic. outputs has no default and stays
 * null until filled, while stopAtComputableRefs starts as an empty list.
 */
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.dataflow.graph.FlowComputable;

/**
 * A request to start a job: the outputs to build and the job type.
 */
public class CreationJobDef {
    /**
     * One output to build, keyed by project and id, with a partition and the kind of computable it
     * is.
     */
    public static class Output {
        public String id;
        public String projectKey;
        public String partition;
        public FlowComputable.FCType type;
    }

    public List<Output> outputs;
    public JobDef.JobType type;
    public boolean refreshHiveMetastore;
    public boolean autoUpdateSchemaBeforeEachRecipeRun;
    public List<String> stopAtComputableRefs = new ArrayList<>();
    public boolean stopAtFlowZoneBoundary;
}
