/*
 * Describes one job run: its definition, overall state, timing and abort flag, plus one status per
 * activity listing what it depends on and what it builds. The job and each activity start as
 * NOT_STARTED and use the same JobState values.
 */
package com.daltetra.dip.dataflow.jobrunner.status;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.coremodel.JobDef;

/**
 * The state of a job and of its activities (one per recipe run), in the order they run.
 */
public class EnhancedSerializedJobStatus {
    /** SKIPPED: not run, because an activity it depends on did not succeed or the job was aborted. */
    public enum JobState {
        NOT_STARTED,
        RUNNING,
        DONE,
        FAILED,
        ABORTED,
        SKIPPED
    }

    public static class ActivityStatus {
        public String activityId;
        public String recipeName;
        public String recipeType;
        /** The activities whose outputs this one reads. */
        public List<String> dependsOn = new ArrayList<>();
        /** What it builds, as {@code KEY.id}. */
        public List<String> outputs = new ArrayList<>();
        public JobState state = JobState.NOT_STARTED;
        public long startTime;
        public long endTime;
        public String failureMessage;
    }

    public JobDef def;
    public JobState state = JobState.NOT_STARTED;
    public long startTime;
    public long endTime;
    /**
     * A flag kept apart from state, so asking for an abort does not by itself change the job's
     * state.
     */
    public boolean abortRequested;
    public List<ActivityStatus> activities = new ArrayList<>();
    /** The initiator's display name, added when the status is read. */
    public String initiatorDisplayName;
}
