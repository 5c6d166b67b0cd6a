/*
 * Plain data holder for one tracking experiment. The database loader fills it, appending to a tags
 * list that starts empty, and it is then turned into the MLflow protobuf message used in API
 * answers.
 */
package com.daltetra.dip.experimenttracking;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;

/**
 * An experiment of a project: a named group of runs whose artifacts go under its artifact location.
 */
public class Experiment {
    public String experimentId;
    public String projectKey;
    public String name;
    public String artifactLocation;
    public String lifecycleStage;
    public long creationTime;
    public long lastUpdateTime;
    public List<ExperimentTag> tags = new ArrayList<>();

    /**
     * Fields are set only when they are present, because protobuf builders throw on null, and a
     * null tag value is sent as the empty string. projectKey has no place in the message.
     */
    public Service.Experiment toMLflowExperiment() {
        Service.Experiment.Builder b = Service.Experiment.newBuilder().setExperimentId(experimentId).setName(name)
                .setLifecycleStage(lifecycleStage).setCreationTime(creationTime).setLastUpdateTime(lastUpdateTime);
        if (artifactLocation != null) b.setArtifactLocation(artifactLocation);
        for (ExperimentTag t : tags) {
            b.addTags(Service.ExperimentTag.newBuilder().setKey(t.key).setValue(t.value == null ? "" : t.value));
        }
        return b.build();
    }

    public static List<Service.Experiment> toMLflowExperiments(List<Experiment> experiments) {
        return experiments.stream().map(Experiment::toMLflowExperiment).collect(Collectors.toList());
    }
}
