/*
 * Immutable value naming one ML task by project key, analysis id and task id, usable as a map or
 * set key.
 */
package com.daltetra.dip.analysis.ml;

import java.util.Objects;

/**
 * Where an ML task is: its project, its analysis and its id in the analysis.
 */
public class MLTaskLoc {
    public final String analysisProjectKey;
    public final String analysisId;
    public final String mlTaskId;

    public MLTaskLoc(String analysisProjectKey, String analysisId, String mlTaskId) {
        this.analysisProjectKey = analysisProjectKey;
        this.analysisId = analysisId;
        this.mlTaskId = mlTaskId;
    }

    @Override
    public boolean equals(Object o) {
        // Compares field by field with Objects.equals, so null parts equal null. It matches
        // hashCode, which hashes the same three fields.
        return o instanceof MLTaskLoc l && Objects.equals(analysisProjectKey, l.analysisProjectKey)
                && Objects.equals(analysisId, l.analysisId) && Objects.equals(mlTaskId, l.mlTaskId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(analysisProjectKey, analysisId, mlTaskId);
    }

    @Override
    public String toString() {
        // Dot-joined, for example PROJ.a1.t2 for those three parts.
        return analysisProjectKey + "." + analysisId + "." + mlTaskId;
    }
}
