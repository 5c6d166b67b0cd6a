/*
 * Builds the list of usable datasets from a FlowGraph. Local datasets come first, then foreign
 * ones when withForeign is set. Each gets a reference relative to the context project and is
 * dropped when that reference is excluded. The order follows the graph's lists.
 */
package com.daltetra.dip.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.security.AuthCtx;

/**
 * Lists what a project may use: its own datasets and, when asked, those other projects share to it.
 */
public class UsabilityComputer {
    /** What to list. */
    public static class ListSettings {
        public boolean datasetsOnly;
    }

    /** One usable object: its reference in the project ({@code KEY.name} when foreign). */
    public static class UsableComputable {
        public String ref;
        public boolean foreign;
        public SerializedDataset dataset;
    }

    private final AuthCtx authCtx;
    private final FlowGraph graph;
    private final ListSettings settings;
    private final boolean withForeign;
    private final String contextProjectKey;

    public UsabilityComputer(AuthCtx authCtx, FlowGraph graph, ListSettings settings, boolean withForeign, String contextProjectKey) {
        this.authCtx = authCtx;
        this.graph = graph;
        this.settings = settings;
        this.withForeign = withForeign;
        this.contextProjectKey = contextProjectKey;
    }

    /** No permission check; the references in excludedRefs (or none when null) are left out. */
    public List<UsableComputable> computeUnsafe(Set<String> excludedRefs) {
        List<UsableComputable> ret = new ArrayList<>();
        for (SerializedDataset sd : graph.localDatasets) add(ret, sd, false, excludedRefs);
        if (withForeign) {
            for (SerializedDataset sd : graph.foreignDatasets) add(ret, sd, true, excludedRefs);
        }
        return ret;
    }

    private void add(List<UsableComputable> ret, SerializedDataset sd, boolean foreign, Set<String> excludedRefs) {
        UsableComputable uc = new UsableComputable();
        // Foreign when it comes from the foreign list or belongs to another project, so a
        // local-list dataset of project B seen from project A is still foreign. contextProjectKey
        // must not be null, since equals is called on it for every dataset.
        uc.foreign = foreign || !contextProjectKey.equals(sd.projectKey);
        // E.g. dataset sales of project P is referenced as sales from P and as P.sales from any
        // other project.
        uc.ref = uc.foreign ? sd.projectKey + "." + sd.name : sd.name;
        uc.dataset = sd;
        // Exclusion compares the final reference, so excluding a foreign dataset takes its
        // KEY.name form.
        if (excludedRefs == null || !excludedRefs.contains(uc.ref)) ret.add(uc);
    }
}
