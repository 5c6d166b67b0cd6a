/*
 * Holds a run's info and data as public mutable fields and turns them into the protobuf
 * Service.Run of MLflow's API. toMLflowRun fills the info, takes the run name from the tags
 * through getTagValue, and copies tags, params and metrics in list order. toMLflowRuns does the
 * same for each run of a list.
 */
package com.daltetra.dip.experimenttracking;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;

/**
 * A run of an experiment: its info, and its data (tags, params, the latest value of each metric).
 */
public class Run {
    public RunInfo info = new RunInfo();
    public RunData data = new RunData();

    public static class RunInfo {
        public String runId;
        public String experimentId;
        public String userId;
        public String status;
        public long startTime;
        public long endTime;
        public String artifactUri;
        public String lifecycleStage;
    }

    public static class RunData {
        public List<RunTag> runTags = new ArrayList<>();
        public List<RunParam> runParams = new ArrayList<>();
        public List<RunMetric> runMetrics = new ArrayList<>();
    }

    /** The run name is the value of the {@code mlflow.runName} tag. */
    public String getRunName() {
        return getTagValue("mlflow.runName");
    }

    /**
     * Returns the value of the first tag whose key equals the given one, so later duplicates are
     * ignored; null when no tag matches.
     */
    public String getTagValue(String key) {
        return data.runTags.stream().filter(t -> t.key.equals(key)).map(t -> t.value).findFirst().orElse(null);
    }

    public Service.Run toMLflowRun() {
        // runId fills both run id and run uuid. info.status must be the exact name of a RunStatus
        // constant, or valueOf throws. The protobuf setters here reject a null runId, experimentId
        // or lifecycleStage.
        Service.RunInfo.Builder ib = Service.RunInfo.newBuilder().setRunId(info.runId).setRunUuid(info.runId).setExperimentId(info.experimentId)
                .setStatus(Service.RunStatus.valueOf(info.status)).setStartTime(info.startTime).setLifecycleStage(info.lifecycleStage);
        if (info.userId != null) ib.setUserId(info.userId);
        // An endTime of 0 or less is treated as absent and leaves the field unset.
        if (info.endTime > 0) ib.setEndTime(info.endTime);
        if (info.artifactUri != null) ib.setArtifactUri(info.artifactUri);
        if (getRunName() != null) ib.setRunName(getRunName());
        Service.RunData.Builder db = Service.RunData.newBuilder();
        // Protobuf setters reject null, so null tag and param values go out as empty strings.
        for (RunTag t : data.runTags) db.addTags(Service.RunTag.newBuilder().setKey(t.key).setValue(t.value == null ? "" : t.value));
        for (RunParam p : data.runParams) db.addParams(Service.Param.newBuilder().setKey(p.key).setValue(p.value == null ? "" : p.value));
        for (RunMetric m : data.runMetrics) db.addMetrics(m.toMLflowMetric());
        return Service.Run.newBuilder().setInfo(ib).setData(db).build();
    }

    public static List<Service.Run> toMLflowRuns(List<Run> runs) {
        return runs.stream().map(Run::toMLflowRun).collect(Collectors.toList());
    }
}
