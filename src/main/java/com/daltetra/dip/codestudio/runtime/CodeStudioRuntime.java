/*
 * Defines a code studio pod's lifecycle states and the snapshot of its state sent to the UI. It
 * also holds the rule that derives the pod's name and the mapping from a Kubernetes pod phase to a
 * state.
 */
package com.daltetra.dip.codestudio.runtime;

import java.util.Locale;

import com.daltetra.dip.codestudio.object.CodeStudioObject;

/**
 * A code studio's runtime: one Kubernetes pod, running the template's image with the studio's
 * workspace mounted.
 */
public class CodeStudioRuntime {
    public enum State { STOPPED, STARTING, RUNNING, FAILED }

    /** The runtime as the UI shows it. */
    public static class CodeStudioUIState {
        public String projectKey;
        public String codeStudioId;
        public State state = State.STOPPED;
        public String podName;
        public String namespace;
        public String image;
        /** The pod's phase as Kubernetes reports it. */
        public String phase;
    }

    /** The pod's name: Kubernetes names are lower case. */
    public static String podName(CodeStudioObject cs) {
        // Every character other than a lower-case letter, digit or dash becomes a dash, e.g.
        // project SALES_2 and id ab12 give dip-cs-sales-2-ab12.
        return ("dip-cs-" + cs.projectKey + "-" + cs.id).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "-");
    }

    /**
     * Any other phase, such as Succeeded, and a null phase map to STOPPED.
     */
    static State fromPhase(String phase) {
        if ("Running".equals(phase)) return State.RUNNING;
        if ("Pending".equals(phase)) return State.STARTING;
        if ("Failed".equals(phase) || "Unknown".equals(phase)) return State.FAILED;
        return State.STOPPED;
    }
}
